package com.zalnomex.facecall.facemap;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnomex.facecall.R;
import com.zalnomex.facecall.bitmap.util.ImageCache;
import com.zalnomex.facecall.bitmap.util.ImageFetcher;
import com.zalnomex.facecall.bitmap.util.ImageInfo;
import com.zalnomex.facecall.controller.LMListQuery;
import com.zalnomex.facecall.model.LMListLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Lists the stored location messages, newest first: the sender's contact name and photo (the
 * number when the sender is no contact), the sent date and the description. A tap hands the
 * message to the host, which must implement OnSocialPersonSelectedListener.
 */
public class LMListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Called with the tapped message's row id, sender number, sent time, coordinates and
     * description.
     */
    public interface OnSocialPersonSelectedListener {
        void onPersonSelected(long id, String number, long sentDate, String lat, String lon,
                String desc);
    }

    private OnSocialPersonSelectedListener mListener;
    private LMListAdapter mAdapter;
    private ImageFetcher mImageLoader;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (OnSocialPersonSelectedListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context appContext = getActivity().getApplicationContext();
        // Sender photos are decoded in the background at 96 px and cached in THUMBS_CACHE_DIR.
        mImageLoader = new ImageFetcher(appContext, 96);
        mImageLoader.setLoadingImage(R.drawable.empty_photo);
        mImageLoader.addImageCache(getFragmentManager(),
                new ImageCache.ImageCacheParams(appContext, LMListActivity.THUMBS_CACHE_DIR));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new LMListAdapter(getActivity());
        setListAdapter(mAdapter);
        setEmptyText(getString(R.string.lm_list_empty));
        getLoaderManager().initLoader(LMListQuery.QUERY_ID, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageLoader.closeCache();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final Cursor cursor = mAdapter.getCursor();
        cursor.moveToPosition(position);
        mListener.onPersonSelected(cursor.getLong(LMListQuery._ID),
                cursor.getString(LMListQuery.SENDER_PHONE),
                cursor.getLong(LMListQuery.DATE),
                cursor.getString(LMListQuery.LATITUDE),
                cursor.getString(LMListQuery.LONGITUDE),
                cursor.getString(LMListQuery.LOCATION_DESC));
    }

    /**
     * Queries the messages again; the loader does not watch the provider, so the host calls this
     * after a message is stored or deleted.
     */
    public void onRestartListLoader() {
        getLoaderManager().restartLoader(LMListQuery.QUERY_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new LMListLoader(getActivity(), LMListQuery.CONTENT_URI, LMListQuery.PROJECTION,
                null, null, LMListQuery.SORT_ORDER);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader gives null when there are no messages, which empties the list.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    private class LMListAdapter extends CursorAdapter {

        private final LayoutInflater mInflater;
        private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

        LMListAdapter(Context context) {
            super(context, null, 0);
            mInflater = LayoutInflater.from(context);
        }

        private class ViewHolder {
            ImageView photo;
            TextView name;
            TextView date;
            TextView desc;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = mInflater.inflate(R.layout.lm_list_item, parent, false);
            final ViewHolder holder = new ViewHolder();
            holder.photo = (ImageView) view.findViewById(R.id.lm_item_photo);
            holder.name = (TextView) view.findViewById(R.id.lm_item_name);
            holder.date = (TextView) view.findViewById(R.id.lm_item_date);
            holder.desc = (TextView) view.findViewById(R.id.lm_item_desc);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            String name = cursor.getString(LMListQuery.DISPLAY_NAME_PRIMARY);
            if (TextUtils.isEmpty(name)) {
                name = cursor.getString(LMListQuery.SENDER_PHONE);
            }
            holder.name.setText(name);
            holder.date.setText(mDateFormat.format(new Date(cursor.getLong(LMListQuery.DATE))));
            holder.desc.setText(cursor.getString(LMListQuery.LOCATION_DESC));

            final String photoUri = cursor.getString(LMListQuery.PHOTO_URI);
            if (TextUtils.isEmpty(photoUri)) {
                holder.photo.setImageResource(R.drawable.empty_photo);
            } else {
                mImageLoader.loadImage(new ImageInfo(ImageInfo.CONTACT_PROVIDER, photoUri, name),
                        holder.photo);
            }
        }
    }
}
