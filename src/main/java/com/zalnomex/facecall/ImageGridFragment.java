/*
 * Displays contacts from a cursor loader as a grid of square tiles: photo tiles are filled through
 * an image fetcher taken from the host activity, and name or number tiles are drawn as text. The
 * host must implement MainActivityCallBack. onAttach captures it, onActivityCreated takes the
 * fetcher from it and starts the loader, and onLoadFinished swaps each new cursor into the
 * adapter. Entries passed to notifyAdapterDataSetChanged are keyed by the cursor ID they replace,
 * and they decide both which tile class is built and what it shows. Taps pass the tile's screen
 * rectangle and contact data to the activity, and long presses resolve a number and start a call.
 */
package com.zalnomex.facecall;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnomex.facecall.bitmap.util.HTTPContactEntry;
import com.zalnomex.facecall.bitmap.util.ImageFetcher;
import com.zalnomex.facecall.bitmap.util.ImageInfo;
import com.zalnomex.facecall.bitmap.util.RecyclingImageView;
import com.zalnomex.facecall.bitmap.util.Utils;
import com.zalnomex.facecall.controller.ContactsQuery;
import com.zalnomex.facecall.controller.MainActivityCallBack;
import com.zalnomex.facecall.model.PhoneNumberUtils;
import com.zalnomex.facecall.model.PhotoContactLoader;
import com.zalnomex.facecall.model.ReplaceableContactEntry;
import com.melnykov.fab.FloatingActionButton;

import java.util.HashMap;
import java.util.List;

/**
 * Shows contacts as a three-column grid of photo or text tiles fed by one cursor loader.
 * Taps open a contact, and long presses place a call.
 */
public class ImageGridFragment extends Fragment implements AdapterView.OnItemClickListener
        ,AdapterView.OnItemLongClickListener,LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = "ImageGridFragment";
    private GridView mGridView;
    private ImageGridAdapter mAdapter;
    /**
     * Tile side in pixels from getGridViewItemHeight; it fixes the adapter's row height and is
     * also the size requested from the image fetcher.
     */
    private int mImageViewSize;
    /**
     * Null until onActivityCreated, yet the scroll listener, onResume, onPause and bindView all
     * dereference it, so those paths rely on onActivityCreated having run first.
     */
    private ImageFetcher mImageFetcher  = null;
    /**
     * Null or empty selects the general contact loader in onCreateLoader; any other value selects
     * a filtered search loader.
     */
    private String mSearchTerm;
    private FloatingActionButton fab;
    /**
     * Cached general loader that onCreateLoader hands back on later restarts instead of building a
     * new one.
     */
    private PhotoContactLoader mGeneralPhotoContact = null;
    /**
     * Set only by onRestartLoader(null) and cleared when the next general loader is built; its
     * value is also passed to the PhotoContactLoader constructor.
     */
    private boolean isResetLoader = false;
    private MainActivityCallBack mListener;
    /**
     * Maps a cursor row ID (the entry's old ID) to the entry that replaces that row; getView,
     * newView, bindView and onItemClick all read it.
     */
    private HashMap<Long,ReplaceableContactEntry> replaceableCEMap = new HashMap<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Computed before the adapter is built because the adapter fixes its row layout params at
        // construction; getGridViewItemHeight needs the attached activity, which onAttach has
        // already provided.
        mImageViewSize = getGridViewItemHeight();
        mAdapter = new ImageGridAdapter(getActivity(),mImageViewSize);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Depends on mListener from onAttach; the fetcher comes from the activity's photo contact
        // manager rather than being created here.
        mImageFetcher = mListener.getPhotoContactManager().getImageFetcher();
        mImageFetcher.setImageSize(mImageViewSize, mImageViewSize);
        // initLoader reuses an existing loader with this ID when there is one, for example after a
        // configuration change, and only otherwise calls onCreateLoader.
        getLoaderManager().initLoader(ContactsQuery.QUERY_ID, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_image_grid, container, false);
        mGridView = (GridView)rootView.findViewById(R.id.gridView);
        // The adapter has no cursor yet, so the grid shows nothing until onLoadFinished swaps one
        // in.
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // First visible position at the previous state change; starting at 0 means the first
            // downward scroll hides the button.
            int mLastFirstVisibleItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Image loading is paused only while flinging and resumes on idle or touch
                // scrolling, so decoding does not run for tiles that fly past.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    mImageFetcher.setPauseWork(true);
                } else {
                    mImageFetcher.setPauseWork(false);
                }
                if (absListView.getId() == mGridView.getId()) {
                    final int currentFirstVisibleItem = mGridView.getFirstVisiblePosition();
                    // Direction is judged only at scroll-state changes, not per frame. For
                    // example, going from position 0 to 6 hides the button and reports false, and
                    // coming back to 3 shows it and reports true; an unchanged position does
                    // nothing.
                    if (currentFirstVisibleItem > mLastFirstVisibleItem) {
                        hideFAB();
                        mListener.onDetectGridScrolling(false);
                    } else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
                        showFAB();
                        mListener.onDetectGridScrolling(true);
                    }
                    mLastFirstVisibleItem = currentFirstVisibleItem;
                }
            }

            // Left empty because direction tracking happens only in onScrollStateChanged.
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

        });
        // Applies the thumbnail size once the grid has been laid out, then stops listening.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mImageFetcher.setImageSize(mImageViewSize,mImageViewSize);
                        mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    }
                });
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityOptions opts = ActivityOptions.makeScaleUpAnimation(view, 0, 0,
                        view.getWidth(), view.getHeight());
                // Started on the activity, scaling up from the button's bounds.
                getActivity().startActivityForResult(new Intent(getActivity()
                        , DialerActivity.class),PictureZoomActivity.PICTURE_ZOOM_REQUEST,opts.toBundle());
            }
        });
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the work that onPause stopped, and notifyDataSetChanged rebinds the visible
        // tiles so images cut off while paused are requested again.
        mImageFetcher.setExitTasksEarly(false);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears any fling pause first so the fetcher is not left paused while the fragment is
        // away, then stops tasks and flushes the cache.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        PhotoContactLoader loader;
        switch (id) {
            case ContactsQuery.QUERY_ID:
                // TextUtils.isEmpty treats null and an empty string alike, so onRestartLoader("")
                // also uses the general loader, but only a null term sets isResetLoader.
                if(TextUtils.isEmpty(mSearchTerm)) { // General Pictures
                    final Uri contentUri = ContactsQuery.CONTENT_URI;
                    // The general loader is kept in the field and handed back on later restarts; a
                    // new one is built only on first use or after a null search term set
                    // isResetLoader.
                    if (this.mGeneralPhotoContact == null || isResetLoader){
                        // Both branches use the same selection, which keeps rows that have a
                        // non-empty display name and a phone number, and the same sort, which
                        // orders by photo_uri descending and then by localized sort key.
                        this.mGeneralPhotoContact = new PhotoContactLoader(mListener.getPhotoContactManager(),
                                PhotoContactLoader.IMAGE_GRID_LOADER,isResetLoader,getActivity(),contentUri,
                                "display_name<>'' AND has_phone_number=1", null,
                                "photo_uri DESC,sort_key COLLATE LOCALIZED ASC");
                        // Cleared after the flag has been passed to the constructor, so the next
                        // restart with an empty term reuses this loader.
                        isResetLoader = false;
                        loader = this.mGeneralPhotoContact;

                    }else {
                        loader = this.mGeneralPhotoContact;
                    }

                }else{// Result Search Pictures
                    // The term is URI-encoded and appended as one path segment of the filter URI;
                    // for example, "Ann Lee" becomes "Ann%20Lee".
                    final Uri contentUri = Uri.withAppendedPath(ContactsQuery.FILTER_URI,
                            Uri.encode(mSearchTerm));
                    // A fresh search loader is built on every call and is not cached, unlike the
                    // general one.
                    loader = new PhotoContactLoader(mListener.getPhotoContactManager()
                            ,PhotoContactLoader.IMAGE_GRID_LOADER,getActivity(),mSearchTerm,contentUri
                            ,"display_name<>'' AND has_phone_number=1",null,"photo_uri DESC,sort_key COLLATE LOCALIZED ASC");

                }
                break;
            default:
                // Any other ID gets a null loader.
                loader = null;
                break;
        }

        return loader;
    }
    /**
     * A null term marks the general loader for rebuilding before the restart. restartLoader then
     * replaces the loader with this ID through onCreateLoader, so it needs the fragment to be
     * attached.
     */
    public void onRestartLoader(String SearchTerm){
        if (SearchTerm == null ){
            isResetLoader = true;
        }
        mSearchTerm = SearchTerm;
        getLoaderManager().restartLoader(ContactsQuery.QUERY_ID,null,ImageGridFragment.this);
    }


    /**
     * fab is assigned in onCreateView, so this and hideFAB require the view to have been created.
     */
    public void showFAB(){
        fab.show();
    }

    public void hideFAB(){
        fab.hide();
    }




    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final int loaderId = loader.getId();

        switch (loaderId){
            case ContactsQuery.QUERY_ID:
                // swapCursor hands back the old cursor without closing it, which leaves closing to
                // the loader that owns it.
                mAdapter.swapCursor(data);
                break;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if(loader.getId() == ContactsQuery.QUERY_ID){
            // Drops the adapter's reference so the grid stops reading a cursor the loader is about
            // to release.
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            // The cast fails at attach time if the activity does not implement the callback, and
            // it is rethrown with a message naming the context.
            mListener = (MainActivityCallBack) context;
        }catch (ClassCastException e){
            throw new ClassCastException(context.toString()
                    + " must implement MainActivityCallBack");
        }
    }

    /**
     * CursorAdapter that builds a RecyclingImageView or a TextView per row, depending on the row's
     * contact type and on whether replaceableCEMap holds a replacement for its ID.
     */
    private class ImageGridAdapter extends CursorAdapter {

        private Context mContext;
        private AbsListView.LayoutParams mImageViewLayoutParams;
        private Drawable backgroundImageView;
        private Drawable backgroundTextView;
        @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
        public ImageGridAdapter(Context context,int size) {
            // Starts with no cursor and flags 0, so there is no auto-requery; data arrives only
            // through swapCursor.
            super(context,null,0);
            mContext = context;
            // Width fills the grid column and height is fixed at the computed tile size.
            mImageViewLayoutParams = new AbsListView.LayoutParams
                    (AbsListView.LayoutParams.MATCH_PARENT, size);
            // Uses the theme-aware getDrawable overload on Lollipop and later and the older
            // overload otherwise; each drawable is then set on every tile of its kind.
            if (Utils.hasLOLLIPOP()) {
                backgroundImageView = context.getResources().getDrawable(R.drawable.gridview_image_frame, context.getTheme());
                backgroundTextView = context.getResources().getDrawable(R.drawable.gridview_text_frame, context.getTheme());
            }else{
                backgroundImageView = context.getResources().getDrawable(R.drawable.gridview_image_frame);
                backgroundTextView = context.getResources().getDrawable(R.drawable.gridview_text_frame);
            }

        }

        @Override
        public int getItemViewType(int position) {
            // Moves the shared cursor to the position; the three placeholder and number types give
            // 1, and every other type, or no cursor at all, gives 0.
            Cursor cursor = getCursor();
            if(cursor != null){
                cursor.moveToPosition(position);
                final int contactType = cursor.getInt(ContactsQuery.CONTACT_TYPE);
                if(contactType == ImageInfo.CONTACT_PLACEHOLDER ||
                        contactType == ImageInfo.CALL_LOGS_CONTACT_PLACEHOLDER ||
                        contactType == ImageInfo.CALL_LOGS_NUMBER){
                    return 1;
                }else{
                    return 0;
                }
            }else {
                return 0;
            }

        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only if its class matches what newView would build for
            // this row. Otherwise a new one is built. For example, a CONTACT_PLACEHOLDER row whose
            // ID is in replaceableCEMap needs an ImageView, so a recycled TextView is dropped.
            final Cursor cursor = getCursor();
            View result;
            if (cursor.moveToPosition(position)) {
                if (convertView == null){
                    result = newView(mContext ,cursor,parent);
                } else {
                    final int contactType = cursor.getInt(ContactsQuery.CONTACT_TYPE);
                    switch (contactType){
                        case ImageInfo.CALL_LOGS_NUMBER:
                            if (convertView instanceof TextView){
                                result = convertView;
                            }else{
                                result = newView(mContext,cursor,parent);
                            }
                            break;
                        case ImageInfo.CONTACT_PLACEHOLDER:
                        case ImageInfo.CALL_LOGS_CONTACT_PLACEHOLDER:
                            // Same replacement test as newView, so the reuse decision agrees with
                            // the view newView would create.
                            if(replaceableCEMap.containsKey(cursor.getLong(ContactsQuery.ID))){
                                if (convertView instanceof ImageView){
                                    result = convertView;
                                }else{
                                    result = newView(mContext,cursor,parent);
                                }

                            }else{
                                if(convertView instanceof TextView){
                                    result = convertView;
                                }else{
                                    result = newView(mContext,cursor,parent);
                                }
                            }
                            break;
                        default:
                            if (convertView instanceof ImageView){
                                result = convertView;
                            }else{
                                result = newView(mContext,cursor,parent);
                            }
                            break;
                    }

                }
                // Binding runs on every row, whether its view is new or recycled.
                bindView(result, mContext, cursor);

            } else {
                // Reached when the position lies past the cursor's end.
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
            return result;
        }

        @Override
        public long getItemId(int position) {
            // Returns the position, not a row ID, so the id argument received by the click
            // handlers is the position as well.
            return position;
        }


        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View result;
            // Placeholder types with a replacement and all unlisted types get an image tile;
            // unreplaced placeholders and call-log numbers get a text tile.
            final int contactType = cursor.getInt(ContactsQuery.CONTACT_TYPE);
            switch (contactType){
                case ImageInfo.CONTACT_PLACEHOLDER:
                case ImageInfo.CALL_LOGS_CONTACT_PLACEHOLDER:
                    if(replaceableCEMap.containsKey(cursor.getLong(ContactsQuery.ID))){
                        ImageView imageView = new RecyclingImageView(context);
                        imageView.setLayoutParams(mImageViewLayoutParams);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setBackground(backgroundImageView);
                        result = imageView;
                        break;
                    }
                    // Entries without a replacement are shown as text
                case ImageInfo.CALL_LOGS_NUMBER:
                    TextView textView = new TextView(context);
                    textView
                            .setLayoutParams(mImageViewLayoutParams);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextAppearance(context,R.style.imageGridText);
                    textView.setBackground(backgroundTextView);
                    result = textView;
                    break;
                default:
                    ImageView imageView = new RecyclingImageView(context);
                    imageView.setLayoutParams(mImageViewLayoutParams);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setBackground(backgroundImageView);
                    result = imageView;
                    break;
            }
            return result;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Text tiles show only the display name column; image tiles hand an ImageInfo to the
            // fetcher, which loads into the view asynchronously.
            if(view instanceof TextView){
                final TextView textView = (TextView)view;
                final String text =  cursor.getString(ContactsQuery.DISPLAY_NAME_PRIMARY);
                textView.setText(text);
            }else if (view instanceof ImageView){
                // A replacement supplies its own photo URI and name with type 0 in place of the
                // cursor's columns 4, 3 and 2. Only contact rows (types 1 and 3) have one: the
                // other rows carry a counter in column 0.
                final int contactType = cursor.getInt(ContactsQuery.CONTACT_TYPE);
                if((contactType == ImageInfo.CONTACT_PLACEHOLDER || contactType == ImageInfo.CALL_LOGS_CONTACT_PLACEHOLDER) && replaceableCEMap.containsKey(cursor.getLong(ContactsQuery.ID))){
                    ReplaceableContactEntry rce = replaceableCEMap.get(cursor.getLong(ContactsQuery.ID));
                    mImageFetcher.loadImage(new ImageInfo(ImageInfo.CONTACT_PROVIDER,rce.getPhotoUri(),rce.getDisplayNamePrimary()),(ImageView) view);
                }else{
                    // Rows without a replacement pass the cursor's own type, photo URI and display
                    // name to the fetcher.
                    mImageFetcher.loadImage(new ImageInfo(cursor.getInt(ContactsQuery.CONTACT_TYPE),cursor.getString(ContactsQuery.PHOTO_URI),
                            cursor.getString(ContactsQuery.DISPLAY_NAME_PRIMARY)), (ImageView) view);
                }
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The grid position indexes the cursor directly because the adapter adds no header rows.
        final Cursor cursor = mAdapter.getCursor();
        if(cursor != null){
            cursor.moveToPosition(position);
            ImageInfo ii = new ImageInfo(cursor.getInt(ContactsQuery.CONTACT_TYPE),cursor.getString(ContactsQuery.PHOTO_URI),
                    cursor.getString(ContactsQuery.DISPLAY_NAME_PRIMARY));
            final int contactType = ii.getContactType();
            // Holds the tapped tile's on-screen x, y, width and height, which go to the activity
            // with each selection.
            final int [] rectParam = new int[4];
            final int [] location = new int[2];
            view.getLocationOnScreen(location);
            rectParam[0] = location[0];
            rectParam[1] = location[1];
            rectParam[2] = view.getWidth();
            rectParam[3] = view.getHeight();
            // HTTP rows, call-log number rows and replaced call-log placeholders return early;
            // every other type, including an unreplaced call-log placeholder that breaks out,
            // falls through to the generic selection below.
            switch (contactType){
                case ImageInfo.HTTP:
                    // HTTP rows are looked up by photo URL. A match is reported as a call-log
                    // contact with the entry's own ID, lookup key, name and photo. With no match,
                    // the display name is treated as a phone number and is reported only if it is
                    // dialable; otherwise the tap is ignored.
                    final HTTPContactEntry hce = mImageFetcher.getHTTPContactEntryFromDBMap(ii.photoUrl);
                    if(hce != null){
                        mListener.onContactSelected(rectParam,ImageInfo.CALL_LOGS_CONTACT_PROVIDER,hce.id,hce.lookup_key,hce.displayName,null,hce.photoURI);
                        return;
                    }else{
                        final String phoneNumber = ii.getdisplayName();
                        if(phoneNumber != null && PhoneNumberUtils.isDialable(phoneNumber)){
                            mListener.onContactSelected(rectParam,ImageInfo.HTTP_PLACEHOLDER
                                    ,0L,null,null,phoneNumber,ii.photoUrl);
                        }
                        return;
                    }
                case ImageInfo.CALL_LOGS_NUMBER:
                    // A call-log number is dialled straight away, and the activity finishes even
                    // when startCall places no call because CALL_PHONE is missing.
                    mListener.beforeFinish();
                    startCall(cursor.getString(ContactsQuery.CALLS_PHONE));
                    getActivity().finish();
                    return;
                case ImageInfo.CALL_LOGS_CONTACT_PLACEHOLDER:
                    if(replaceableCEMap.containsKey(cursor.getLong(ContactsQuery.ID))){
                        ReplaceableContactEntry rce = replaceableCEMap.get(cursor.getLong(ContactsQuery.ID));
                        // The replacement supplies the ID, lookup key, name and photo, while the
                        // number still comes from the cursor's CALLS_PHONE column.
                        mListener.onContactSelected(rectParam,ii.getContactType(),rce.getId(),rce.getLookupKey(),rce.getDisplayNamePrimary()
                                ,cursor.getString(ContactsQuery.CALLS_PHONE),rce.getPhotoUri());
                        return;
                    }else{
                        break;
                    }
            }
            // Generic path: every contact field comes from the cursor row, and the photo comes
            // from the ImageInfo built from it.
            mListener.onContactSelected(rectParam,contactType,cursor.getLong(ContactsQuery.ID),cursor.getString(ContactsQuery.LOOKUP_KEY),
                    cursor.getString(ContactsQuery.DISPLAY_NAME_PRIMARY),cursor.getString(ContactsQuery.CALLS_PHONE),ii.photoUrl);
        }
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        final Cursor cursor = mAdapter.getCursor();
        if(cursor != null){
            cursor.moveToPosition(position);
            ImageInfo ii = new ImageInfo(cursor.getInt(ContactsQuery.CONTACT_TYPE),cursor.getString(ContactsQuery.PHOTO_URI),
                    cursor.getString(ContactsQuery.DISPLAY_NAME_PRIMARY));
            final int contactType = ii.getContactType();
            final int [] rectParam = new int[4];
            final int [] location = new int[2];
            view.getLocationOnScreen(location);
            rectParam[0] = location[0];
            rectParam[1] = location[1];
            rectParam[2] = view.getWidth();
            rectParam[3] = view.getHeight();
            // Call-log types dial CALLS_PHONE and finish the activity; HTTP dials the display name
            // and WEB_SEARCH dials CALLS_PHONE, each only if dialable; provider and placeholder
            // contacts resolve a number with fastDialResolve and call without finishing; other
            // types do nothing.
            switch (contactType){
                case ImageInfo.CALL_LOGS_CONTACT_PROVIDER:
                case ImageInfo.CALL_LOGS_CONTACT_PLACEHOLDER:
                case ImageInfo.CALL_LOGS_NUMBER:{
                    mListener.beforeFinish();
                    startCall(cursor.getString(ContactsQuery.CALLS_PHONE));
                    getActivity().finish();
                    return true;
                }
                case ImageInfo.HTTP:{
                    final String phoneNumber = ii.getdisplayName();
                    if(phoneNumber != null && PhoneNumberUtils.isDialable(phoneNumber)){
                        mListener.beforeFinish();
                        startCall(phoneNumber);
                        getActivity().finish();

                    }else{
                        // With no usable number, the long press is only logged.
                        Log.d(TAG,"couldn't find phone for HTTP contact , photoUri=" + ii.photoUrl);
                    }
                    break;
                }
                case ImageInfo.WEB_SEARCH:{
                    final String phoneNumber = cursor.getString(ContactsQuery.CALLS_PHONE);
                    if(phoneNumber != null && PhoneNumberUtils.isDialable(phoneNumber)){
                        mListener.beforeFinish();
                        startCall(phoneNumber);
                        getActivity().finish();
                    }else{
                        Log.d(TAG,"couldn't find phone for web contact , photoUri=" + ii.photoUrl);
                    }
                    break;
                }
                case ImageInfo.CONTACT_PROVIDER:
                case ImageInfo.CONTACT_PLACEHOLDER:{
                    // The ID column is read as a string to serve as the query argument. Unlike the
                    // other branches, this one neither notifies beforeFinish nor finishes the
                    // activity.
                    final String phoneNumber = fastDialResolve(cursor.getString(ContactsQuery.ID));
                    if(!TextUtils.isEmpty(phoneNumber)){
                        startCall(phoneNumber);
                    }
                }
            }

            // Returns true whenever a cursor exists, so the long press is consumed even when no
            // call was placed.
            return true;
        }else{
            return false;
        }
    }

    private void startCall(String phoneNumber){
        // Calls only when CALL_PHONE is granted; otherwise it returns silently without asking for
        // the permission.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
        }
    }
    // This method resolves a number to dial without showing UI,
    // preferring mobile, other, home, main, then work numbers
    private String fastDialResolve(String contactID) {

        // Maps each phone type to the first number the query returns for it, so later numbers of
        // the same type are ignored; the query gives no sort order, so "first" follows the
        // provider's order.
        final HashMap<Integer, String> phonesQueryResult = new HashMap<>();
        final Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null
                , ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactID}, null);
        String result = null;
        // A null cursor, or a contact whose only numbers are of types outside the priority list,
        // leaves the result null; the caller checks this with TextUtils.isEmpty.
        if (phones != null) {
            try {
                while (phones.moveToNext()) {
                    int key = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    if (!phonesQueryResult.containsKey(key)) {
                        phonesQueryResult.put(key, phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                    }

                }
            } finally {
                // The cursor is closed in finally before the map is consulted, even if reading a
                // row throws.
                phones.close();

            }
            // get 2,7,1,12,3 number type in priority
            if (phonesQueryResult.containsKey(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)){
                result = phonesQueryResult.get(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            }else if(phonesQueryResult.containsKey(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)){
                result =  phonesQueryResult.get(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
            }else if(phonesQueryResult.containsKey(ContactsContract.CommonDataKinds.Phone.TYPE_HOME)){
                result =  phonesQueryResult.get(ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
            }else if(phonesQueryResult.containsKey(ContactsContract.CommonDataKinds.Phone.TYPE_MAIN)){
                result =  phonesQueryResult.get(ContactsContract.CommonDataKinds.Phone.TYPE_MAIN);
            }else if (phonesQueryResult.containsKey(ContactsContract.CommonDataKinds.Phone.TYPE_WORK)){
                result =  phonesQueryResult.get(ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
            }
        }

        return result;
    }


    private int getGridViewItemHeight(){
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        // Uses the full display width rather than the grid's measured width, so the result holds
        // only when the grid spans the screen.
        int GridWidth = displayMetrics.widthPixels;
        final int imageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        final int mainActivityPadding = getResources().getDimensionPixelSize(R.dimen.main_activity_padding);
        // Example: a width of 1080, a spacing of 8 and a padding of 16 give 1080 - (16 + 32) =
        // 1032, and the integer division by 3 yields 344.
        final int WorkingSpace = GridWidth - ((imageThumbSpacing * 2) + (mainActivityPadding * 2));
        return (int) Math.floor(WorkingSpace/3);

    }

    public void notifyAdapterDataSetChanged(List<ReplaceableContactEntry> replaceableEntries){
        // A non-empty list replaces the whole map, while an empty list leaves the existing entries
        // in place; entries sharing an old ID keep the last one.
        if(replaceableEntries.size() > 0){
            if(replaceableCEMap.size() > 0){
                replaceableCEMap.clear();
            }
            for(ReplaceableContactEntry rce : replaceableEntries){
                replaceableCEMap.put(rce.getOldID(),rce);
            }
        }
        // Rebuilds the visible tiles so that getView can switch rows between text and image views
        // for the new replacements; mGridView must already exist.
        mGridView.invalidateViews();


    }


}
