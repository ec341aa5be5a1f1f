package com.zalnomex.facecall;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnomex.facecall.bitmap.util.ImageFetcher;
import com.zalnomex.facecall.bitmap.util.ImageInfo;
import com.zalnomex.facecall.bitmap.util.RecyclingImageView;
import com.zalnomex.facecall.controller.ContactsQuery;
import com.zalnomex.facecall.controller.DialerActivityCallBack;
import com.zalnomex.facecall.controller.FastDialResolverCallBack;
import com.zalnomex.facecall.model.PhotoContactLoader;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Dial pad under a number field formatted as you type, with the photo tiles of PhotoContactLoader's
 * dialer mode: the recently called contacts while the field is empty, the contacts matching the
 * typed digits otherwise. A tap on a tile dials its contact's fast-dial number.
 */
public class DialerFragment extends Fragment implements FastDialResolverCallBack,
        LoaderManager.LoaderCallbacks<Cursor> {
    private static final int[] DIAL_KEYS = {R.id.dialer_key_0, R.id.dialer_key_1, R.id.dialer_key_2,
            R.id.dialer_key_3, R.id.dialer_key_4, R.id.dialer_key_5, R.id.dialer_key_6, R.id.dialer_key_7,
            R.id.dialer_key_8, R.id.dialer_key_9, R.id.dialer_key_star, R.id.dialer_key_pound};

    private DialerActivityCallBack mListener;
    private ImageFetcher mImageFetcher;
    private AsYouTypeFormatter mAYFormatter;
    private final StringBuilder mDigits = new StringBuilder();
    private TextView mNumberView;
    private TilesAdapter mAdapter;

    public static DialerFragment newInstance() {
        return new DialerFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement DialerActivityCallBack.
        mListener = (DialerActivityCallBack) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_dialer, container, false);
        mNumberView = (TextView) rootView.findViewById(R.id.dialer_number);
        mAdapter = new TilesAdapter(getActivity());

        // Each key appends its own label to the typed number.
        View.OnClickListener keyListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDigits.append(((Button) view).getText());
                onDigitsChanged();
            }
        };
        for (int id : DIAL_KEYS) {
            rootView.findViewById(id).setOnClickListener(keyListener);
        }
        rootView.findViewById(R.id.dialer_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDigits.length() > 0) {
                    mDigits.deleteCharAt(mDigits.length() - 1);
                    onDigitsChanged();
                }
            }
        });
        rootView.findViewById(R.id.dialer_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDigits.length() > 0) {
                    startCall(mDigits.toString());
                }
            }
        });
        rootView.findViewById(R.id.dialer_call_log).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.openCLDrawer();
            }
        });

        GridView tiles = (GridView) rootView.findViewById(R.id.dialer_tiles);
        tiles.setAdapter(mAdapter);
        tiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                final Cursor cursor = mAdapter.getCursor();
                cursor.moveToPosition(position);
                // Column 5 of the dialer rows holds the number to dial.
                onFastDialResult(cursor.getString(ContactsQuery.LOOKUP_KEY), cursor,
                        new int[]{ContactsQuery.CALLS_PHONE});
            }
        });

        // A downward swipe over the number field or the free space closes the dialer. Keys and tiles
        // take their own touches.
        final GestureDetector detector = new GestureDetector(getActivity(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        if (velocityY > Math.abs(velocityX)) {
                            mListener.onDetectGesture();
                            return true;
                        }
                        return false;
                    }
                });
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fetcher is the one the grid uses; its image size is left as the grid set it.
        mImageFetcher = mListener.getPhotoContactManager().getImageFetcher();
        mAYFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(
                mListener.getPhotoContactManager().getUserCountryIso());
        getLoaderManager().initLoader(ContactsQuery.QUERY_ID, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The grid beneath paused the shared fetcher with an early exit; tiles load only once it
        // is lifted.
        mImageFetcher.setExitTasksEarly(false);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    /** Reloads the tiles, e.g. after a call that may change the recently called contacts. */
    public void onRestartLoader() {
        getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, this);
    }

    /** Puts the number of a call-log row in the field. */
    public void onCallLogClick(String number) {
        mDigits.setLength(0);
        mDigits.append(number);
        onDigitsChanged();
    }

    /** Dials the number found in column contactContentColumns[0] of data's current row. */
    @Override
    public void onFastDialResult(String lookup, Cursor data, int[] contactContentColumns) {
        final String number = data.getString(contactContentColumns[0]);
        if (!TextUtils.isEmpty(number)) {
            startCall(number);
        }
    }

    /** Shows the digits formatted as you type and reloads the tiles for them. */
    private void onDigitsChanged() {
        String formatted = "";
        mAYFormatter.clear();
        for (int i = 0; i < mDigits.length(); i++) {
            formatted = mAYFormatter.inputDigit(mDigits.charAt(i));
        }
        mNumberView.setText(formatted);
        onRestartLoader();
    }

    /**
     * The call is started from the activity, so that DialerActivity gets REQUEST_START_CALL back.
     * Without CALL_PHONE nothing is dialled.
     */
    private void startCall(String phoneNumber) {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            getActivity().startActivityForResult(new Intent(Intent.ACTION_CALL,
                    Uri.fromParts("tel", phoneNumber, null)), DialerActivity.REQUEST_START_CALL);
        }
    }

    /**
     * An empty field gives the recently called contacts with a photo; the loader tells this mode
     * by the Contacts.CONTENT_URI object itself. Digits give the contacts matching them.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (mDigits.length() == 0) {
            return new PhotoContactLoader(mListener.getPhotoContactManager(), PhotoContactLoader.DIALER_LOADER,
                    false, getActivity(), ContactsQuery.CONTENT_URI, null, null, null);
        }
        final String term = mDigits.toString();
        return new PhotoContactLoader(mListener.getPhotoContactManager(), PhotoContactLoader.DIALER_LOADER,
                getActivity(), term, Uri.withAppendedPath(ContactsQuery.FILTER_URI, Uri.encode(term)),
                ContactsQuery.SELECTION, null, ContactsQuery.SORT_ORDER_NAMES);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    /** Square photo tiles filled by the shared ImageFetcher, as in the contact grid. */
    private class TilesAdapter extends CursorAdapter {
        private final AbsListView.LayoutParams mTileLayoutParams;

        public TilesAdapter(Context context) {
            super(context, null, 0);
            mTileLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    context.getResources().getDimensionPixelSize(R.dimen.dialer_tile_size));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            ImageView imageView = new RecyclingImageView(context);
            imageView.setLayoutParams(mTileLayoutParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return imageView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            mImageFetcher.loadImage(new ImageInfo(cursor.getInt(ContactsQuery.CONTACT_TYPE),
                    cursor.getString(ContactsQuery.PHOTO_URI), cursor.getString(ContactsQuery.DISPLAY_NAME_PRIMARY)),
                    (ImageView) view);
        }
    }
}
