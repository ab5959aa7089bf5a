/*
 * Tests that opening the app's database upgrades an older file to version 19. oldDatabase writes
 * mpq_practices.db directly with the version 17 or 18 schema and two practices with ids 3 and 7,
 * then sets the stored version. practices() and assertVersion19WithSyncTables then read through
 * the content provider and the raw file, so the old file must be written before the first provider
 * query.
 */
package org.dorrerio.mpq.mpq_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    private final MPQHost host = new MPQHost();
    /**
     * Taken from the app's database path, so the file written here is the one opened later.
     */
    private final File dbFile = host.app.getDatabasePath("mpq_practices.db");

    // A database of an older version, with two practices whose ids leave a gap.
    private void oldDatabase(int version) {
        // Creates the databases directory, which a fresh test app may not have yet.
        dbFile.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        // Version 18 has practice_audio_file_KB and version 17 lacks it, so both the table and the
        // insert column lists depend on the version.
        String kb = version >= 18 ? ", practice_audio_file_KB INTEGER" : "";
        db.execSQL("CREATE TABLE practices (_id INTEGER PRIMARY KEY, practice_date_stamp INTEGER,"
                + " practice_length_total INTEGER, practice_length_noise INTEGER,"
                + " practice_audio_file TEXT" + kb + ", practice_goal_id INTEGER,"
                + " practice_notes TEXT, practice_instrument_id INTEGER)");
        db.execSQL("CREATE TABLE goals (_id INTEGER PRIMARY KEY, goal_name TEXT, goal_desc TEXT)");
        db.execSQL("CREATE TABLE instruments (_id INTEGER PRIMARY KEY, inst_name TEXT, inst_desc TEXT)");
        String cols = "(_id, practice_date_stamp, practice_length_total, practice_audio_file, practice_notes"
                + (version >= 18 ? ", practice_audio_file_KB)" : ")");
        // Version 18 rows get 42 KB, a value the upgrade must keep.
        String kbVal = version >= 18 ? ", 42)" : ")";
        db.execSQL("INSERT INTO practices " + cols + " VALUES (3, 1000, 60000, '/mpq/a.wav', 'first'" + kbVal);
        db.execSQL("INSERT INTO practices " + cols + " VALUES (7, 2000, 120000, '/mpq/gone.wav', 'second'" + kbVal);
        db.execSQL("INSERT INTO goals (_id, goal_name) VALUES (5, 'old goal')");
        db.execSQL("INSERT INTO instruments (_id, inst_name) VALUES (2, 'old instrument')");
        // The stored version decides which upgrade steps run when the file is next opened.
        db.setVersion(version);
        db.close();
    }

    private long[][] practices() {
        // Sorted by _id, so row 0 is id 3 and row 1 is id 7.
        Cursor c = host.app.getContentResolver().query(SessionsDBProvider.SessionsDB.CONTENT_PRACTICES_URI,
                new String[] {"_id", "practice_length_total", "practice_audio_file_KB", "practice_data_ver"},
                null, null, "_id");
        long[][] rows = new long[c.getCount()][];
        for (int i = 0; i < rows.length; i++, c.moveToNext()) {
            rows[i] = new long[] {c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3)};
        }
        c.close();
        return rows;
    }

    private void assertVersion19WithSyncTables() {
        Cursor c = host.app.getContentResolver().query(SessionsDBProvider.SessionsDB.CONTENT_SYNC_URI,
                new String[] {"sync_dbver", "sync_userid"}, null, null, null);
        // Exactly one sync row, carrying version 19 and the default user mpq_user.
        assertEquals(1, c.getCount());
        assertEquals(19, c.getInt(0));
        assertEquals("mpq_user", c.getString(1));
        c.close();
        c = host.app.getContentResolver().query(SessionsDBProvider.SessionsDB.CONTENT_GOALS_URI,
                new String[] {"_id", "goal_name", "goal_data_ver"}, null, null, null);
        // The old goal and instrument keep their ids 5 and 2 and gain positive data versions.
        assertEquals(5, c.getLong(0));
        assertEquals("old goal", c.getString(1));
        assertTrue(c.getLong(2) > 0);
        c.close();
        c = host.app.getContentResolver().query(SessionsDBProvider.SessionsDB.CONTENT_INSTRUMENTS_URI,
                new String[] {"_id", "inst_data_ver"}, null, null, null);
        assertEquals(2, c.getLong(0));
        assertTrue(c.getLong(1) > 0);
        c.close();
        // The raw file is opened read-only to check the stored version and that a sync_crud table
        // exists.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(19, db.getVersion());
        c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE name = ?", new String[] {"sync_crud"});
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
        db.close();
    }

    @Test
    public void version17KeepsRowsAndFillsFileSizesFromTheFiles() throws Exception {
        // Only a.wav is written; gone.wav stays missing.
        File wav = MPQHost.writeWav("mpq/a.wav", 3000, 3000);
        oldDatabase(17);
        long[][] rows = practices();
        assertEquals(2, rows.length);
        assertEquals(3, rows[0][0]);
        assertEquals(60000, rows[0][1]);
        // From version 17 the KB column is filled as file length divided by 1024, and 0 for the
        // missing file.
        assertEquals(wav.length() / 1024, rows[0][2]);
        assertEquals(7, rows[1][0]);
        assertEquals(0, rows[1][2]);
        // Both rows get the same positive data version.
        assertTrue(rows[0][3] > 0 && rows[1][3] == rows[0][3]);
        assertVersion19WithSyncTables();
    }

    @Test
    public void version18KeepsItsFileSizesAndGainsDataVersions() {
        oldDatabase(18);
        long[][] rows = practices();
        assertEquals(2, rows.length);
        assertEquals(7, rows[1][0]);
        // Version 18 already had sizes, so 42 is kept for both rows, including id 7 whose file
        // does not exist.
        assertEquals(42, rows[0][2]);
        assertEquals(42, rows[1][2]);
        assertTrue(rows[1][3] > 0);
        assertVersion19WithSyncTables();
        MPQMainTabActivity act = Ui.start(host);
        // Row 7 has 120000 ms, shown as 00:02:00, and no noise value, shown as 00:00:00.
        assertTrue(Ui.row(act, 7).endsWith("Len: 00:02:00 | Noise: 00:00:00"));
    }
}
