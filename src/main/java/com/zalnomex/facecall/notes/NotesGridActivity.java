/*
 * Shows saved notes as a three-column grid of tiles, loaded through a CursorLoader from the notes
 * provider with the most recently modified first. Tapping a tile calls its phone number. The menu
 * opens NewNoteActivity to add a note, and a RESULT_NOTE_CREATED reply to request 240 restarts the
 * loader. The grid uses modal multi-choice mode: a long press on a tile ends that mode and opens
 * the note for editing, while the delete menu item sets mInitByMenu and starts a selection mode
 * whose action bar deletes the checked notes. Tile height is computed once from the screen width
 * and shared by every tile through the adapter.
 */
package com.zalnomex.facecall.notes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.zalnomex.facecall.R;

public class NotesGridActivity extends Activity implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = "NotesGridActivity";

    GridView mGrid;
    private NoteAdapter mAdapter;
    /**
     * True while a selection mode started from the delete menu item is open. It decides whether a
     * newly checked tile is recorded for deletion or treated as a long press that means edit.
     */
    private boolean mInitByMenu = false;
    /**
     * Tile height in pixels, from getGridViewItemHeight.
     */
    private int mNoteViewSize;

    /**
     * Result codes that NewNoteActivity returns and onActivityResult checks.
     */
    public final static int RESULT_NOTE_CREATED = 0xf1;
    public final static int RESULT_NOTE_CANCELED = 142;

    /**
     * Column indexes into PROJECTION, plus the loader id. QUERY_ID and TITLE share the value 1 but
     * serve different roles. The indexes follow the order of PROJECTION, so changing one requires
     * changing the other.
     */
    public interface NotesQuery {
        int ID = 0;
        int QUERY_ID = 1;
        int TITLE = 1;
        int PHONE_NUMBER = 2;
        int CREATE_DATE = 3;
        int MODIFICATION_DATE = 4;
        Uri CONTENT_URI = NotesProvider.CONTENT_URI;
        @SuppressLint("InlinedApi")
        final String SORT_ORDER = "modified DESC";
        @SuppressLint("InlinedApi")
        final String[] PROJECTION = new String[]{
                "_id",
                "title",
                "phone",
                "created",
                "modified",
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes_grid);
        mGrid = (GridView) findViewById(R.id.notesGridView);

        // Computed before the adapter is built, because the adapter fixes every tile to this
        // height.
        mNoteViewSize = getGridViewItemHeight();
        mAdapter = new NoteAdapter(this, mNoteViewSize);
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(this);

        // In modal mode a long press checks the tile and opens an action mode, and each check is
        // reported to the MultiChoiceModeListener.
        mGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        mGrid.setMultiChoiceModeListener(new MultiChoiceModeListener());

        getLoaderManager().initLoader(NotesQuery.QUERY_ID, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notes_grid, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.action_note_delete:
                // Nothing is started on an empty grid. Checking INVALID_POSITION opens the modal
                // action mode without selecting any real tile; the listener sees that position and
                // only sets the title.
                if (mGrid.getCount() != 0) {
                    mInitByMenu = true;
                    mGrid.setItemChecked(AdapterView.INVALID_POSITION, true);
                }
                break;
            case R.id.action_new_note:
                final Intent notesIntent = new Intent(this, NewNoteActivity.class);
                notesIntent.setAction(Intent.ACTION_INSERT);
                // Request code 240 is also used by editNote and matched in onActivityResult.
                startActivityForResult(notesIntent,240);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        // For any other id the error is logged and null is returned.
        if (id == NotesQuery.QUERY_ID) {
            cursorLoader = new CursorLoader(this,
                    NotesQuery.CONTENT_URI,
                    NotesQuery.PROJECTION,
                    null,
                    null,
                    NotesQuery.SORT_ORDER);
        } else {
            Log.e(TAG, "onCreateLoader - incorrect ID provided (" + id + ")");
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == NotesQuery.QUERY_ID) {
            // swapCursor, unlike changeCursor, leaves the old cursor open so the loader can close
            // it.
            mAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == NotesQuery.QUERY_ID) {
            // Releases the cursor before the loader closes it; getCount then reports zero.
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Cursor c = mAdapter.getCursor();
        if (c != null) {
            // Cursor rows follow grid positions, so the tapped position selects the matching note.
            c.moveToPosition(position);
            String phone = c.getString(NotesQuery.PHONE_NUMBER);
            if (!TextUtils.isEmpty(phone))
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The grid is reloaded only after a save reports success, whether from a new note or an
        // edit. A cancel leaves it unchanged.
        if (requestCode == 240 && resultCode == RESULT_NOTE_CREATED) {
            getLoaderManager().restartLoader(NotesQuery.QUERY_ID, null, NotesGridActivity.this);
        }
    }

    /**
     * Records which grid positions are checked for deletion in sbChecked, keyed by position.
     * Outside delete mode, it turns a long press into an edit.
     */
    public class MultiChoiceModeListener implements GridView.MultiChoiceModeListener {
        private SparseBooleanArray sbChecked = new SparseBooleanArray();
        /**
         * Set while the mode is being torn down, so the unchecking done in onDestroyActionMode is
         * not recorded or acted on.
         */
        private boolean stateDestroy;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            stateDestroy = false;
            // The delete action menu is inflated only for modes opened from the menu. A long-press
            // mode is finished at once when its first item is checked.
            if (mInitByMenu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_notes_cab, menu);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean ret = true;
            switch (item.getItemId()) {
                case R.id.action_note_delete_selected:
                    deleteSelectedItems();
                    mode.finish();
                    break;
                default:
                    ret = false;
            }
            return ret;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            stateDestroy = true;
            // Unchecks every tile and clears the recorded selection. Because stateDestroy is
            // already set, these unchecks do not reach the selection logic.
            if (mInitByMenu) {
                for (int i = 0; i < mGrid.getCount(); i++) {
                    mGrid.setItemChecked(i, false);
                }
                sbChecked.clear();
                mInitByMenu = false;
            }
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            if (!stateDestroy) {
                // A change is recorded when in delete mode or when a tile is unchecked. A newly
                // checked tile outside delete mode is taken as a long press: the mode is finished
                // and the note is opened for editing.
                if (mInitByMenu || !checked) {
                    if (position != AdapterView.INVALID_POSITION) {
                        sbChecked.put(position, checked);
                        // One is subtracted for the check at INVALID_POSITION that opened the
                        // mode. For example, with two tiles checked the count is 3, giving 2 and
                        // the "many" subtitle.
                        int selectCount = mGrid.getCheckedItemCount() - 1;
                        switch (selectCount) {
                            case 0:
                                mode.setSubtitle("");
                                break;
                            case 1:
                                mode.setSubtitle("  " + getString(R.string.note_cab_one_title) + "  ");
                                break;
                            default:
                                mode.setSubtitle("  " + selectCount + " " + getString(R.string.note_cab_many_title) + "  ");
                                break;
                        }
                    } else {
                        // The initial INVALID_POSITION check only sets the title and clears the
                        // subtitle.
                        mode.setTitle("  " + getString(R.string.note_cab_select_title) + "  ");
                        mode.setSubtitle("");
                    }
                } else {
                    mode.finish();
                    editNote(position);
                }
            }
        }

        /**
         * Builds a where clause from the _id of each position still marked true and deletes those
         * rows, then restarts the loader. For example, positions 0 and 2 holding ids 5 and 9 give
         * "_id IN  (5,9)". Positions are looked up in the current cursor, so it must still be the
         * one shown when they were checked. An IllegalArgumentException from the delete is caught
         * with no further action.
         */
        private void deleteSelectedItems() {

            Cursor c = mAdapter.getCursor();
            String sWhere = "_id IN  ";
            StringBuilder sbFlag = new StringBuilder();
            sbFlag.append('(');
            boolean first = true;

            for (int i = 0; i < sbChecked.size(); i++) {
                int key = sbChecked.keyAt(i);
                // Positions that were unchecked stay in the array with false and are skipped here.
                if (sbChecked.get(key)) {
                    if (!first) {
                        sbFlag.append(',');
                    } else {
                        first = false;
                    }
                    c.moveToPosition(key);
                    sbFlag.append(c.getString(NotesQuery.ID));
                }
            }
            sbFlag.append(')');
            sWhere += sbFlag;

            try {
                getContentResolver().delete(NotesProvider.CONTENT_URI, sWhere, null);
                getLoaderManager().restartLoader(NotesQuery.QUERY_ID, null, NotesGridActivity.this);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * Wraps each tile so that the grid's checked state shows as the note_selected background and
     * is cleared when unchecked.
     */
    public class CheckableLayout extends FrameLayout implements Checkable {
        private boolean mChecked;

        public CheckableLayout(Context context) {
            super(context);
        }

        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        public void setChecked(boolean checked) {
            mChecked = checked;
            setBackground((checked ?
                    getResources().getDrawable(R.drawable.note_selected)
                    : null));
        }

        public boolean isChecked() {
            return mChecked;
        }

        public void toggle() {
            setChecked(!mChecked);
        }
    }

    /**
     * Divides the screen width, less two thumbnail spacings and two paddings, by three columns.
     * For example, 1080 px with 8 px spacing and 16 px padding gives (1080 - 16 - 32) / 3 = 344.
     * The result is used as the tile height.
     */
    private int getGridViewItemHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int gridWidth = displayMetrics.widthPixels;
        int imageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        int mainActivityPadding = getResources().getDimensionPixelSize(R.dimen.grid_padding);
        int availableWidth = gridWidth - (imageThumbSpacing * 2) - (mainActivityPadding * 2);
        int numColumns = 3;

        return availableWidth / numColumns;
    }

    /**
     * Opens NewNoteActivity in edit mode with the row's title, phone and _id. It does nothing if
     * there is no cursor or if the position is negative, such as INVALID_POSITION.
     */
    private void editNote(int position) {
        Cursor c = mAdapter.getCursor();
        if (c != null && position >= 0) {
            c.moveToPosition(position);
            final Intent notesIntent = new Intent(this, NewNoteActivity.class);
            notesIntent.setAction(Intent.ACTION_EDIT);
            notesIntent.putExtra("title", c.getString(NotesQuery.TITLE));
            notesIntent.putExtra("phone", c.getString(NotesQuery.PHONE_NUMBER));
            notesIntent.putExtra("_id", c.getLong(NotesQuery.ID));
            startActivityForResult(notesIntent,240);
        }
    }


    /**
     * Binds cursor rows to tiles. Each tile is a CheckableLayout that holds the inflated item
     * view, and the inner view carries a ViewHolder tag.
     */
    private class NoteAdapter extends CursorAdapter {
        private LayoutInflater mInflater;
        private Context mContext;
        private AbsListView.LayoutParams mNoteLayoutParams;


        public NoteAdapter(Context context, int size) {
            super(context, null, 0);
            mContext = context;
            mInflater = LayoutInflater.from(context);
            // A single LayoutParams instance fixes every tile to the full column width and the
            // computed height.
            mNoteLayoutParams = new GridView.LayoutParams(
                    GridView.LayoutParams.MATCH_PARENT, size);
        }

        // An overriding method
        @SuppressLint("NewApi")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            Cursor cursor = getCursor();
            // Throws rather than binding a tile to the wrong row.
            if (!cursor.moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }

            // A recycled view is already a CheckableLayout from newView, so it can be bound
            // directly.
            if (convertView == null) {
                view = newView(mContext, cursor, parent);
            } else {
                view = convertView;
            }
            bindView(view, mContext, cursor);
            return view;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            final View itemLayout = mInflater.inflate(R.layout.notes_grid_item,
                    viewGroup, false);
            itemLayout.setLayoutParams(mNoteLayoutParams);

            final ViewHolder holder = new ViewHolder();
            holder.txtTitle = (TextView) itemLayout.findViewById(R.id.txtTitle);
            holder.txtPhoneNumber = (TextView) itemLayout.findViewById(R.id.txtPhone);
            itemLayout.setTag(holder);

            // The holder is tagged on the inner item, so bindView reaches it through child 0 of
            // this wrapper.
            CheckableLayout layout = new CheckableLayout(context);
            layout.addView(itemLayout);

            return layout;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ViewHolder holder = (ViewHolder)
                    ((CheckableLayout) view).getChildAt(0).getTag();
            final String title = cursor.getString(NotesQuery.TITLE);
            final String phone = cursor.getString(NotesQuery.PHONE_NUMBER);

            // Set even when empty, so a recycled tile drops the previous note's text.
            holder.txtTitle.setText(title);
            holder.txtPhoneNumber.setText(phone);
        }

        @Override
        public int getCount() {
            // Reports zero before the first load and after a reset, when no cursor is set.
            return getCursor() == null ? 0 : super.getCount();
        }

        private class ViewHolder {
            public TextView txtTitle;
            public TextView txtPhoneNumber;
        }
    }
}
