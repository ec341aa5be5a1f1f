/*
 * Drives the notes feature through its real screens and provider under Robolectric.
 * NotesGridActivity shows rows from NotesProvider in a GridView and starts NewNoteActivity for
 * result to insert or edit a row. Each edit is checked only after the grid has reloaded, which
 * happens off the main thread. The tests cover the full create, edit, call and delete cycle, tile
 * reuse, the empty-phone check, and the provider's id URIs, defaults and scoped updates.
 */
package com.zalnomex.facecall.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.zalnomex.facecall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    /** Runs the main looper until the background work (AsyncTask, loaders) is done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, about 5 s in all. Each round idles the main looper
        // so results posted back from background work run on the test thread.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test when the condition never became true within the budget.
        assertTrue(done.getAsBoolean());
    }

    /** Fills NewNoteActivity as the user does, taps OK and hands its result back to the grid. */
    private void saveNote(NotesGridActivity grid, Intent started, String title, String phone) throws Exception {
        // The started intent is passed through, so the note screen sees the grid's action (insert
        // or edit) and any extras such as the current title.
        NewNoteActivity note = Robolectric.buildActivity(NewNoteActivity.class, started).setup().get();
        ((EditText) note.findViewById(R.id.edt_title)).setText(title);
        ((EditText) note.findViewById(R.id.edt_phone)).setText(phone);
        note.findViewById(R.id.btn_create_note_ok).performClick();
        // Saving completes asynchronously, so the test waits for the screen to finish instead of
        // checking right after the click.
        waitFor(note::isFinishing);
        assertEquals(NotesGridActivity.RESULT_NOTE_CREATED, shadowOf(note).getResultCode());
        // Feeds the result into the grid's onActivityResult with no data, as the framework would
        // after the note screen closes; the grid then reloads.
        shadowOf(grid).receiveResult(started, NotesGridActivity.RESULT_NOTE_CREATED, null);
    }

    private String tileText(GridView g, int position, int id) {
        // A null convertView makes the adapter build a fresh tile, so the text reflects the
        // current row and not a reused view.
        View tile = g.getAdapter().getView(position, null, g);
        return ((TextView) tile.findViewById(id)).getText().toString();
    }

    @Test
    public void createEditDeleteAndCallANote() throws Exception {
        NotesGridActivity grid = Robolectric.buildActivity(NotesGridActivity.class).setup().get();
        GridView g = grid.findViewById(R.id.notesGridView);
        // The grid starts empty, so position 0 is always the note created below.
        assertEquals(0, g.getCount());

        // Create through the menu.
        shadowOf(grid).clickMenuItem(R.id.action_new_note);
        // The menu item starts NewNoteActivity for result instead of writing a row itself.
        Intent insert = shadowOf(grid).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        saveNote(grid, insert, "Dentist", "5551234");
        // The new row reaches the grid only after the loader reloads.
        waitFor(() -> g.getCount() == 1);
        assertEquals("Dentist", tileText(g, 0, R.id.txtTitle));
        assertEquals("5551234", tileText(g, 0, R.id.txtPhone));

        // A long press checks the tile, which opens it for editing.
        g.setItemChecked(0, true);
        // In this grid, checking an item starts the edit screen, and the title is carried over as
        // an extra.
        Intent edit = shadowOf(grid).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("Dentist", edit.getStringExtra("title"));
        saveNote(grid, edit, "Dentist at 9", "5551234");
        // The title is polled because the reload is asynchronous; the count check after it shows
        // that an edit does not add a row.
        waitFor(() -> "Dentist at 9".equals(tileText(g, 0, R.id.txtTitle)));
        assertEquals(1, g.getCount());

        // A tap calls the note's number.
        g.performItemClick(null, 0, g.getItemIdAtPosition(0));
        Intent call = shadowOf(grid).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:5551234"), call.getData());

        // Delete through the selection bar.
        shadowOf(grid).clickMenuItem(R.id.action_note_delete);
        g.setItemChecked(0, true);
        // AbsListView keeps its choice action mode in this private field and offers no getter, so
        // reflection is used to reach the bar's menu.
        ActionMode mode = ReflectionHelpers.getField(g, "mChoiceActionMode");
        assertTrue(mode.getMenu().performIdentifierAction(R.id.action_note_delete_selected, 0));
        waitFor(() -> g.getCount() == 0);
        // When the table is empty, the provider answers a query with null rather than an empty
        // cursor, as providerIdUrisAndDefaults also checks.
        assertNull(grid.getContentResolver().query(NotesProvider.CONTENT_URI, null, null, null, null));
    }

    @Test
    public void aRecycledTileShowsAnUntitledNoteWithoutTheOldTitle() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues v = new ContentValues();
        v.put("title", "Dentist");
        v.put("phone", "5551234");
        // Rows are inserted before the grid opens, so its first load already sees both of them.
        cr.insert(NotesProvider.CONTENT_URI, v);
        v.put("title", "");
        cr.insert(NotesProvider.CONTENT_URI, v);
        NotesGridActivity grid = Robolectric.buildActivity(NotesGridActivity.class).setup().get();
        GridView g = grid.findViewById(R.id.notesGridView);
        waitFor(() -> g.getCount() == 2);
        // Row order is not assumed; the titled note is found by its text.
        int titled = "Dentist".equals(tileText(g, 0, R.id.txtTitle)) ? 0 : 1;
        // The titled tile is passed as convertView for the untitled row, so the adapter has to
        // overwrite the title with "" instead of leaving "Dentist" behind.
        View recycled = g.getAdapter().getView(1 - titled, g.getAdapter().getView(titled, null, g), g);
        assertEquals("", ((TextView) recycled.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void newNoteRefusesAnEmptyPhone() {
        Intent insert = new Intent(Intent.ACTION_INSERT);
        // Only the title is filled in below; the phone field stays empty.
        NewNoteActivity note = Robolectric.buildActivity(NewNoteActivity.class, insert).setup().get();
        ((EditText) note.findViewById(R.id.edt_title)).setText("No number");
        note.findViewById(R.id.btn_create_note_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen stays open with its input intact, which shows that no save and no result took
        // place.
        assertFalse(note.isFinishing());
        assertEquals("No number", ((EditText) note.findViewById(R.id.edt_title)).getText().toString());
    }

    @Test
    public void providerIdUrisAndDefaults() {
        // Registers the provider under its authority so the resolver below can reach it.
        Robolectric.setupContentProvider(NotesProvider.class, NotesProvider.AUTHORITY);
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        assertNull(cr.query(NotesProvider.CONTENT_URI, null, null, null, null));

        // Empty values are accepted; the asserts below show that title and phone default to "".
        Uri row = cr.insert(NotesProvider.CONTENT_URI, new ContentValues());
        long id = ContentUris.parseId(row);
        // The returned URI is built on CONTENT_FILTER_URI, not CONTENT_URI, with the row id
        // appended.
        assertEquals(ContentUris.withAppendedId(NotesProvider.CONTENT_FILTER_URI, id), row);
        assertEquals(NotesProvider.DEFINITION_MIME_TYPE, cr.getType(row));
        try (Cursor c = cr.query(NotesProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals("", c.getString(c.getColumnIndex("title")));
            assertEquals("", c.getString(c.getColumnIndex("phone")));
        }
        try {
            // Only the collection URI can be queried; an item URI is rejected with
            // IllegalArgumentException.
            cr.query(row, null, null, null, null);
            fail("an item URI cannot be queried");
        } catch (IllegalArgumentException expected) {
        }
        ContentValues v = new ContentValues();
        v.put("title", "x");
        assertEquals(1, cr.update(row, v, null, null));
        // The caller's clause is kept within the id's row.
        cr.insert(NotesProvider.CONTENT_URI, new ContentValues());
        assertEquals(1, cr.update(row, v, "title = ? OR title = ?", new String[]{"x", ""}));
        // The delete clause is scoped the same way: it finds no row with title "y" inside the id,
        // so nothing is deleted.
        assertEquals(0, cr.delete(row, "title = ?", new String[]{"y"}));
        assertEquals(1, cr.delete(row, null, null));
    }
}
