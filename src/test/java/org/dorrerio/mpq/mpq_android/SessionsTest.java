/*
 * Drives the sessions list and the Detail tab of a Robolectric main activity backed by the app's
 * content provider. Sessions are inserted straight through the ContentResolver with addSession,
 * which returns the new row id parsed from the insert URI, and row reads a row back to check what
 * the screen saved. Tests act through the Ui helpers, menus and dialogs, usually followed by
 * host.deliver() before their checks. They cover the list texts and totals, opening a session on
 * the Detail tab, stepping between sessions, editing with save or discard, and adding goals and
 * instruments.
 */
package org.dorrerio.mpq.mpq_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.Spinner;

import org.dorrerio.mpq.mpq_android.SessionsDBProvider.SessionsDB;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SessionsTest {

    /**
     * One host per test instance; its app field supplies the ContentResolver the helpers use.
     */
    private final MPQHost host = new MPQHost();

    /**
     * Durations are in milliseconds; goal id 1 and instrument id 2 are fixed, and the audio path
     * is built from the date, so date 1000 gives /mpq/s1000.wav.
     */
    private long addSession(long date, long total, long noise, String notes) {
        ContentValues val = new ContentValues();
        val.put("practice_date_stamp", date);
        val.put("practice_length_total", total);
        val.put("practice_length_noise", noise);
        val.put("practice_audio_file", "/mpq/s" + date + ".wav");
        val.put("practice_goal_id", 1);
        val.put("practice_notes", notes);
        val.put("practice_instrument_id", 2);
        return ContentUris.parseId(host.app.getContentResolver().insert(SessionsDB.CONTENT_PRACTICES_URI, val));
    }

    /**
     * Selects one practice by appending its id to the practices URI; callers close the cursor.
     */
    private Cursor row(long id) {
        return host.app.getContentResolver().query(ContentUris.withAppendedId(SessionsDB.CONTENT_PRACTICES_URI, id),
                null, null, null, null);
    }

    /**
     * Opens the add dialog from an options menu item, fills name and description, then confirms
     * with the positive button; host.deliver() follows both the menu click and the confirm, so the
     * dialog is found and the insert is reflected before the caller goes on.
     */
    private void addFromDialog(MPQMainTabActivity act, int menuItem, String name, String desc) {
        shadowOf(act).clickMenuItem(menuItem);
        host.deliver();
        // The latest AlertDialog is the one the menu item just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.add_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.add_desc)).setText(desc);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.deliver();
    }

    @Test
    public void listShowsEachPracticeAndTheTotals() {
        // 3725000 ms is 3725 s, that is 1 h 2 min 5 s, shown as 01:02:05; 60000 ms is 00:01:00.
        long a = addSession(SessionsDB.strDateLong("2024-03-01 10:00:00"), 3725000, 60000, "");
        long b = addSession(SessionsDB.strDateLong("2024-03-02 18:30:00"), 600000, 5000, "");
        ActivityController<MPQMainTabActivity> screen = Robolectric.buildActivity(MPQMainTabActivity.class).setup();
        MPQMainTabActivity act = screen.get();
        host.deliver();
        assertEquals("2024-03-01 10:00:00 | Len: 01:02:05 | Noise: 00:01:00", Ui.row(act, a));
        assertEquals("2024-03-02 18:30:00 | Len: 00:10:00 | Noise: 00:00:05", Ui.row(act, b));
        // Totals add both rows: 3725000 + 600000 = 4325000 ms = 01:12:05, and 60000 + 5000 = 65000
        // ms = 00:01:05.
        assertEquals("Total Len: 01:12:05", Ui.text(act, R.id.sessions_list_title_total_length));
        assertEquals("Total Noise: 00:01:05", Ui.text(act, R.id.sessions_list_title_total_noise));

        // Back from another screen, the totals already loaded are shown again.
        screen.pause().resume();
        host.deliver();
        assertEquals("Total Len: 01:12:05", Ui.text(act, R.id.sessions_list_title_total_length));
    }

    @Test
    public void rowClickAndContextOpenShowTheSessionOnTheDetailTab() {
        addSession(SessionsDB.strDateLong("2024-03-01 10:00:00"), 3725000, 60000, "scales");
        long b = addSession(SessionsDB.strDateLong("2024-03-02 18:30:00"), 600000, 5000, "blues in E");
        ActivityController<MPQMainTabActivity> screen = Robolectric.buildActivity(MPQMainTabActivity.class).setup();
        host.deliver();
        Ui.clickRow(screen.get(), b);
        host.deliver();
        // Turning the device makes a new screen, whose detail gets the loaded row before onResume.
        MPQMainTabActivity act = screen.recreate().get();
        host.deliver();
        assertEquals("Detail", act.mTabHost.getCurrentTabTag());
        assertEquals("2024-03-02 18:30:00", Ui.text(act, R.id.detail_text_datetime));
        assertEquals("00:10:00", Ui.text(act, R.id.detail_text_length));
        assertEquals("00:00:05", Ui.text(act, R.id.detail_text_noiselength));
        assertTrue(Ui.text(act, R.id.label_audio_file).startsWith("audio file: /mpq/s"));
        assertEquals("blues in E", Ui.text(act, R.id.detail_text_notes));
        Spinner goal = (Spinner) act.findViewById(R.id.detail_spinner_goal);
        Spinner instrument = (Spinner) act.findViewById(R.id.detail_spinner_instrument);
        // Spinner item ids are the goal and instrument ids stored by addSession, 1 and 2.
        assertEquals(1, goal.getSelectedItemId());
        assertEquals(2, instrument.getSelectedItemId());
        // Detail fields start locked, so notes stay disabled until the edit button is pressed.
        assertFalse(act.findViewById(R.id.detail_text_notes).isEnabled());

        act.mTabHost.setCurrentTabByTag("Sessions");
        host.deliver();
        // Long-presses the row with id 1, the first session added, and picks Open; the context
        // menu's title is that session's date.
        assertEquals("2024-03-01 10:00:00", Ui.contextItem(act, R.id.slcontext_open, 1));
        host.deliver();
        assertEquals("Detail", act.mTabHost.getCurrentTabTag());
        assertEquals("scales", Ui.text(act, R.id.detail_text_notes));
    }

    @Test
    public void prevAndNextSkipDeletedSessionsAndSayWhenAtEitherEnd() {
        long a = addSession(1000, 1000, 0, "a");
        long b = addSession(2000, 1000, 0, "b");
        long c = addSession(3000, 1000, 0, "c");
        // Deleting b leaves a and c with a gap between them, which prev and next must step over.
        host.app.getContentResolver().delete(ContentUris.withAppendedId(SessionsDB.CONTENT_PRACTICES_URI, b), null, null);
        host.deliver();
        MPQMainTabActivity act = Ui.start(host);
        Ui.clickRow(act, a);
        host.deliver();
        // a is the oldest session, so prev is disabled; performClick still runs the click
        // listener, which answers with a toast.
        assertFalse(act.findViewById(R.id.buttonDetailScrollPrev).isEnabled());
        Ui.click(act, R.id.buttonDetailScrollPrev);
        assertEquals("No previous session", ShadowToast.getTextOfLatestToast());

        Ui.click(act, R.id.buttonDetailScrollNext);
        host.deliver();
        assertEquals("c", Ui.text(act, R.id.detail_text_notes));
        // The audio label carries the row id, showing the step landed on c and not on the deleted
        // b.
        assertTrue(Ui.text(act, R.id.label_audio_file).contains("_ID:" + c));
        assertFalse(act.findViewById(R.id.buttonDetailScrollNext).isEnabled());
        Ui.click(act, R.id.buttonDetailScrollNext);
        assertEquals("No next session", ShadowToast.getTextOfLatestToast());

        Ui.click(act, R.id.buttonDetailScrollPrev);
        host.deliver();
        assertEquals("a", Ui.text(act, R.id.detail_text_notes));
    }

    @Test
    public void editSaveWritesTheRowAndDiscardReloadsIt() {
        long a = addSession(SessionsDB.strDateLong("2024-03-01 10:00:00"), 3725000, 60000, "scales");
        MPQMainTabActivity act = Ui.start(host);
        // A second goal is added so that goal spinner position 1 exists to pick later.
        addFromDialog(act, R.id.menu_goal_add, "arpeggios", "");
        Ui.clickRow(act, a);
        host.deliver();

        Ui.click(act, R.id.buttonDetailEditLock);
        assertTrue(act.findViewById(R.id.detail_text_notes).isEnabled());
        // While editing, the tab widget is disabled and the lock button reads Save.
        assertFalse(act.mTabHost.getTabWidget().isEnabled());
        assertEquals("Save", Ui.text(act, R.id.buttonDetailEditLock));
        ((EditText) act.findViewById(R.id.detail_text_datetime)).setText("2024-04-05 06:07:08");
        ((EditText) act.findViewById(R.id.detail_text_length)).setText("00:30:00");
        ((EditText) act.findViewById(R.id.detail_text_noiselength)).setText("00:02:00");
        ((EditText) act.findViewById(R.id.detail_text_notes)).setText("changed");
        ((Spinner) act.findViewById(R.id.detail_spinner_goal)).setSelection(1);
        ((Spinner) act.findViewById(R.id.detail_spinner_instrument)).setSelection(0);
        // Pressing Save opens a confirm dialog; its positive button writes the row.
        Ui.click(act, R.id.buttonDetailEditLock);
        host.deliver();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.deliver();

        Cursor c = row(a);
        // Saved values come back converted: 00:30:00 is 1800000 ms and 00:02:00 is 120000 ms; goal
        // position 1 is id 2 and instrument position 0 is id 1.
        assertEquals(SessionsDB.strDateLong("2024-04-05 06:07:08"), c.getLong(c.getColumnIndex("practice_date_stamp")));
        assertEquals(1800000, c.getLong(c.getColumnIndex("practice_length_total")));
        assertEquals(120000, c.getLong(c.getColumnIndex("practice_length_noise")));
        assertEquals("changed", c.getString(c.getColumnIndex("practice_notes")));
        assertEquals(2, c.getLong(c.getColumnIndex("practice_goal_id")));
        assertEquals(1, c.getLong(c.getColumnIndex("practice_instrument_id")));
        c.close();
        assertFalse(act.findViewById(R.id.detail_text_notes).isEnabled());
        assertTrue(act.mTabHost.getTabWidget().isEnabled());

        Ui.click(act, R.id.buttonDetailEditLock);
        ((EditText) act.findViewById(R.id.detail_text_notes)).setText("not kept");
        Ui.click(act, R.id.buttonDetailEditLock);
        host.deliver();
        // The negative button discards: the field is reloaded from the row, which still holds the
        // text saved before.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.deliver();
        assertEquals("changed", Ui.text(act, R.id.detail_text_notes));
        c = row(a);
        assertEquals("changed", c.getString(c.getColumnIndex("practice_notes")));
        c.close();
    }

    @Test
    public void addedGoalAndInstrumentAreOfferedOnTheDetailTab() {
        // The assertions below show the database starts with one goal and two instruments, so
        // after one add each the spinners hold 2 and 3 items; the first session added has id 1.
        addSession(1000, 1000, 0, "");
        MPQMainTabActivity act = Ui.start(host);
        addFromDialog(act, R.id.menu_goal_add, "arpeggios", "all keys");
        // An instrument with empty name and description is still added, as the third spinner item
        // shows.
        addFromDialog(act, R.id.menu_instrument_add, "", "");
        Ui.clickRow(act, 1);
        host.deliver();
        Spinner goal = (Spinner) act.findViewById(R.id.detail_spinner_goal);
        Spinner instrument = (Spinner) act.findViewById(R.id.detail_spinner_instrument);
        assertEquals(2, goal.getCount());
        assertEquals("arpeggios", ((Cursor) goal.getItemAtPosition(1)).getString(1));
        assertEquals(3, instrument.getCount());
        assertEquals("", ((Cursor) instrument.getItemAtPosition(2)).getString(1));
        // The new goal is row 2, keeps its description and gets a positive goal_data_ver.
        Cursor g = host.app.getContentResolver().query(SessionsDB.CONTENT_GOALS_URI,
                new String[] {"goal_desc", "goal_data_ver"}, "_id = 2", null, null);
        assertEquals("all keys", g.getString(0));
        assertTrue(g.getLong(1) > 0);
        g.close();
        // Selecting by name finds exactly one arpeggios row, so the add wrote it once.
        g = host.app.getContentResolver().query(SessionsDB.CONTENT_GOALS_URI,
                new String[] {"goal_desc"}, "goal_name = ?", new String[] {"arpeggios"}, null);
        assertEquals(1, g.getCount());
        assertEquals("all keys", g.getString(0));
        g.close();
    }
}
