/*
 * A ContentProvider that keeps practice sessions, goals, instruments and sync bookkeeping in one
 * SQLite database and serves them through content URIs. A static UriMatcher turns each URI path
 * into an integer code, and query, insert, update and delete switch on that code. Plain table
 * reads go to getGeneralQuery, while aggregate reads (count, neighbours, totals, file lookup, size
 * sum) go to getMetaQuery. The nested SessionsDB class holds table and column names, the public
 * URIs and date and duration converters, and DBHelper creates, seeds and migrates the schema.
 * Every operation takes its database from the helper built in onCreate, and writes stamp a
 * data-version column and notify observers of the changed URI.
 */
package org.dorrerio.mpq.mpq_android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.dorrerio.mpq.audio_service.MPQAudioService;

/**
 * Every URI this provider serves must have a path added in buildUriMatcher. An unmatched URI
 * reaches the default branch of each operation and throws IllegalArgumentException.
 */
public class SessionsDBProvider extends ContentProvider {

    private static final String LOGTAG = "SessionsDBProvider";

    /**
     * The same authority string builds both the matcher paths and the public content URIs in
     * SessionsDB, so changing it changes every URI clients use. It must also equal the authority
     * under which the provider is registered with Android.
     */
    public static final String AUTHORITY = "org.dorrerio.mpq.mpq_android.SessionsDBProvider";
    /**
     * The name of the database file that SQLiteOpenHelper opens or creates in the app's database
     * directory.
     */
    private static final String DB_NAME = "mpq_practices.db"; // this is like database name
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored old number, and the steps
     * there are keyed on 17, 18 and 19. The value is also written into the sync row's SYNC_DBVER
     * column.
     */
    private static final int DB_VERSION = 19;

    // row type values
    private static final int URIM_PRACTICES = 0;
    /**
     * The codes are only compared for equality, so they need to be distinct but need not be
     * consecutive. The _ID codes are for paths that end in a numeric row id.
     */
    private static final int URIM_PRACTICES_ID = 10;
    private static final int URIM_PRACTICES_COUNT = 20;
    /**
     * PREV and NEXT take a row id from the last URI segment and look up the neighbouring practice
     * id on either side of it.
     */
    private static final int URIM_PRACTICES_PREV_ID = 30;
    private static final int URIM_PRACTICES_NEXT_ID = 40;
    /**
     * The FILE code looks up practice ids by an audio file name pattern, which the caller passes
     * in selectionArgs.
     */
    private static final int URIM_PRACTICES_FILE = 50;
    private static final int URIM_PRACTICES_TOTALS = 60;
    /**
     * The value 65 is placed between TOTALS and GOALS, but only its distinctness matters.
     */
    private static final int URIM_PRACTICES_FILE_SUM_KB = 65;

    private static final int URIM_GOALS = 70;
    private static final int URIM_GOALS_ID = 80;

    private static final int URIM_INSTRUMENTS = 90;
    private static final int URIM_INSTRUMENTS_ID = 100;

    /**
     * SYNC is handled only by query and update. Insert and delete have no case for it, so they
     * throw.
     */
    private static final int URIM_SYNC = 110;

    // URI matcher instance
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    // static method computes URI result set
    private static UriMatcher buildUriMatcher() {
        // match() returns NO_MATCH for any path added below, which sends it to the default
        // branches.
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(AUTHORITY, SessionsDB.PRACTICES_TABLE, URIM_PRACTICES);
        // In this path "#" matches only a numeric segment, so "practices/12" maps to
        // URIM_PRACTICES_ID while "practices/abc" does not match.
        uriMatcher.addURI(AUTHORITY, SessionsDB.PRACTICES_TABLE + "/#", URIM_PRACTICES_ID);
        uriMatcher.addURI(AUTHORITY, SessionsDB.PRACTICES_META_COUNT, URIM_PRACTICES_COUNT);
        uriMatcher.addURI(AUTHORITY, SessionsDB.PRACTICES_META_PREV + "/#", URIM_PRACTICES_PREV_ID);
        uriMatcher.addURI(AUTHORITY, SessionsDB.PRACTICES_META_NEXT + "/#", URIM_PRACTICES_NEXT_ID);
        uriMatcher.addURI(AUTHORITY, SessionsDB.PRACTICES_META_FILE, URIM_PRACTICES_FILE);
        uriMatcher.addURI(AUTHORITY, SessionsDB.PRACTICES_META_TOTALS, URIM_PRACTICES_TOTALS);
        uriMatcher.addURI(AUTHORITY, SessionsDB.PRACTICES_META_FILE_SUM_KB, URIM_PRACTICES_FILE_SUM_KB);

        uriMatcher.addURI(AUTHORITY, SessionsDB.GOALS_TABLE, URIM_GOALS);
        // The goal and instrument id paths are matched here, but no operation below has a case for
        // them, so using them throws.
        uriMatcher.addURI(AUTHORITY, SessionsDB.GOALS_TABLE + "/#", URIM_GOALS_ID);

        uriMatcher.addURI(AUTHORITY, SessionsDB.INSTRUMENTS_TABLE, URIM_INSTRUMENTS);
        uriMatcher.addURI(AUTHORITY, SessionsDB.INSTRUMENTS_TABLE + "/#", URIM_INSTRUMENTS_ID);

        // No path is added for the sync_crud table, so no URI reaches it. That table is only
        // created by DBHelper.
        uriMatcher.addURI(AUTHORITY, SessionsDB.SYNC_TABLE, URIM_SYNC);

        return uriMatcher;
    }

    /**
     * The helper is assigned in onCreate. SQLiteOpenHelper opens the database lazily on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private DBHelper mDBHelper;

    /**
     * The framework creates the provider through this no-argument constructor, so the real setup
     * is done in onCreate.
     */
    public SessionsDBProvider() {}

    @Override
    public boolean onCreate() {
        // Building the helper does not open the database. Creation or upgrade is deferred to the
        // first query or write.
        mDBHelper = new DBHelper(getContext());
        // Returning true reports that the provider loaded.
        return true;
    }

    /**
     * Table, column and URI definitions for the sessions database.
     */

    public static final class SessionsDB implements BaseColumns {

        // practices table
        public static final String PRACTICES_TABLE = "practices";
        /**
         * The duration and date columns are stored as INTEGER. The provider stamps none of them;
         * the caller supplies them.
         */
        public static final String PRACTICE_DATE_STAMP  = "practice_date_stamp";  // INTEGER
        public static final String PRACTICE_LENGTH_TOTAL= "practice_length_total";// INTEGER
        public static final String PRACTICE_LENGTH_NOISE= "practice_length_noise";// INTEGER
        public static final String PRACTICE_AUDIO_FILE  = "practice_audio_file";  // TEXT
        /**
         * This column holds the audio file size in KB. For rows migrated in the version 18 step it
         * is filled as bytes/1024, and the FILE_SUM_KB URI adds it up.
         */
        public static final String PRACTICE_AUDIO_FILE_KB  = "practice_audio_file_KB";  // INTEGER
        /**
         * This is a foreign key into goals. While foreign keys are on (see onOpen), deleting the
         * goal sets this column to NULL.
         */
        public static final String PRACTICE_GOAL_ID     = "practice_goal_id"; // key to goals table // INTEGER
        public static final String PRACTICE_NOTES       = "practice_notes";       // notes TEXT
        public static final String PRACTICE_INSTRUMENT_ID = "practice_instrument_id"; // key to instruments table // INTEGER
        /**
         * On every provider insert and update of practices, this is overwritten with
         * System.currentTimeMillis(), whatever the caller put in.
         */
        public static final String PRACTICE_DATA_VER  = "practice_data_ver";// INTEGER

        // practices count uri directory entry
        public static final String PRACTICES_META_COUNT = "practices_count";
        /**
         * These names are URI path segments, not tables. getMetaQuery turns each one into SQL over
         * the practices table.
         */
        public static final String PRACTICES_META_PREV  = "practices_prev";
        public static final String PRACTICES_META_NEXT  = "practices_next";
        public static final String PRACTICES_META_FILE  = "practices_file";
        public static final String PRACTICES_META_TOTALS  = "practices_totals";
        public static final String PRACTICES_META_FILE_SUM_KB  = "practices_file_sum_kb";

        // goals table
        public static final String GOALS_TABLE = "goals";
        public static final String GOAL_NAME           = "goal_name";// TEXT
        public static final String GOAL_DESC           = "goal_desc";// TEXT
        /**
         * This is stamped with the current time on insert. The provider has no update path for
         * goals.
         */
        public static final String GOAL_DATA_VER  = "goal_data_ver";// INTEGER

        // instruments table
        public static final String INSTRUMENTS_TABLE   = "instruments";
        public static final String INSTRUMENT_NAME     = "inst_name";// TEXT
        public static final String INSTRUMENT_DESC     = "inst_desc";// TEXT
        /**
         * This is stamped with the current time on insert, like the goal version.
         */
        public static final String INSTRUMENT_DATA_VER  = "inst_data_ver";// INTEGER

        // sync table
        public static final String SYNC_TABLE     = "sync";
        /**
         * The seeded sync row gets SYNC_USERID from preferences, SYNC_DBVER from DB_VERSION and
         * both version columns from string resources.
         */
        public static final String SYNC_USERID    = "sync_userid";     // TEXT
        public static final String SYNC_USERPW    = "sync_userpw";     // TEXT
        public static final String SYNC_DEVICE    = "sync_device";     // TEXT
        public static final String SYNC_DBVER     = "sync_dbver";      // INTEGER
        public static final String SYNC_MPQVER    = "sync_mpqver";     // TEXT
        public static final String SYNC_MPQVER_INT= "sync_mpqver_int"; // INTEGER
        public static final String SYNC_DATE_STAMP= "sync_date_stamp"; // INTEGER

        // sync CRUD table
        public static final String SYNC_CRUD_TABLE  = "sync_crud";
        /**
         * The sync_crud columns are created in onCreate and again in the version 19 upgrade step,
         * and no other shown code reads or writes them.
         */
        public static final String SYNC_CRUD_OP     = "sync_crud_op";     // TEXT
        public static final String SYNC_CRUD_OBJECT = "sync_crud_object"; // TEXT
        public static final String SYNC_CRUD_ID     = "sync_crud_id";     // INTEGER

        // helper class
        private SessionsDB() {  }

        // convert epoch milliseconds to date string
        public static String longDateString(long dateMSec) {

            String lStr = "";
            // No time zone is set, so the device default zone applies, which makes this the
            // inverse of strDateLong on the same device. With a UTC default, 0 becomes "1970-01-01
            // 00:00:00".
            SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                lStr += iso8601Format.format(new Date(dateMSec));
            } catch (ParseException e) {
                Log.e(SessionsDBProvider.LOGTAG, "longDateString - Parsing ISO8601 datetime failed", e);
            }
            return lStr;
        }

        /**
         * Splits milliseconds into hours, minutes and seconds. For example, 3,725,000 ms becomes
         * 3725 s and gives "01:02:05". Hours wrap at 24, so 90,000,000 ms (25 h) prints
         * "01:00:00".
         */
        public static String longSessionMSecString(long sessionMSec) {

            // Each field is a quotient reduced modulo its unit, so only the remainder within the
            // next larger unit is shown.
            int lseconds   = (int) (sessionMSec / 1000) % 60 ;
            int lminutes   = (int) ((sessionMSec / (1000*60)) % 60);
            int lhours     = (int) ((sessionMSec / (1000*60*60)) % 24);

            return String.format("%02d:%02d:%02d",lhours, lminutes, lseconds);
        }

        /**
         * Integer division truncates to whole minutes, so 119,999 ms gives 1.
         */
        public static int longSessionMinInt(long sessionMSec) {

            return (int) (sessionMSec / (1000*60));

        }

        // convert date string to epoch milliseconds
        public static long strDateLong(String dateStr) {
            // If parsing fails, this stays 0, so the caller gets the epoch instant rather than an
            // error.
            long ldateLong = 0;
            // Uses the same pattern and default zone as longDateString, so a string produced there
            // parses back to the same second.
            SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Date ldate;
            try {
                ldate  = iso8601Format.parse(dateStr);
                ldateLong = ldate.getTime();
            } catch (java.text.ParseException e) {
                Log.e(SessionsDBProvider.LOGTAG, "strDateLong - Parsing ISO8601 datetime failed", e);
            }
            return ldateLong;
        }

        /**
         * Reads an "HH:mm:ss" duration as milliseconds, for example "01:02:05" gives 3,725,000. It
         * returns 0 on a parse failure.
         */
        public static long strSessionMSecLong(String sessionStr) {
            long ldateLong = 0;
            SimpleDateFormat sessionFormat = new SimpleDateFormat("HH:mm:ss");

            Date ldate;
            try {
                // UTC is set so the parsed time counts from the epoch with no zone offset. Under a
                // local zone, "01:02:05" would be shifted by that zone's offset.
                sessionFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                ldate  = sessionFormat.parse(sessionStr);
                ldateLong = ldate.getTime();
            } catch (java.text.ParseException e) {
                Log.e(SessionsDBProvider.LOGTAG, "strDateLong - Parsing time failed", e);
            }
            return ldateLong;
        }

        /**
         * Appending a row id with ContentUris.withAppendedId gives the "practices/#" form that the
         * matcher maps to the id code.
         */
        public static final Uri CONTENT_PRACTICES_URI =
                Uri.parse("content://" + AUTHORITY + "/" + PRACTICES_TABLE);
        public static final Uri CONTENT_PRACTICES_COUNT_URI =
                Uri.parse("content://" + AUTHORITY + "/" + PRACTICES_META_COUNT);
        /**
         * The PREV and NEXT URIs need a row id appended before a query, because the matcher only
         * adds their "/#" forms.
         */
        public static final Uri CONTENT_PRACTICES_PREV_URI =
                Uri.parse("content://" + AUTHORITY + "/" + PRACTICES_META_PREV);
        public static final Uri CONTENT_PRACTICES_NEXT_URI =
                Uri.parse("content://" + AUTHORITY + "/" + PRACTICES_META_NEXT);
        public static final Uri CONTENT_PRACTICES_FILE_URI =
                Uri.parse("content://" + AUTHORITY + "/" + PRACTICES_META_FILE);
        public static final Uri CONTENT_PRACTICES_TOTALS_URI =
                Uri.parse("content://" + AUTHORITY + "/" + PRACTICES_META_TOTALS);
        /**
         * This URI has no _URI suffix in its name, but it is built the same way as the others and
         * is matched by URIM_PRACTICES_FILE_SUM_KB.
         */
        public static final Uri CONTENT_PRACTICES_FILE_SUM_KB =
                Uri.parse("content://" + AUTHORITY + "/" + PRACTICES_META_FILE_SUM_KB);
        public static final Uri CONTENT_GOALS_URI =
                Uri.parse("content://" + AUTHORITY + "/" + GOALS_TABLE);
        public static final Uri CONTENT_INSTRUMENTS_URI =
                Uri.parse("content://" + AUTHORITY + "/" + INSTRUMENTS_TABLE);
        public static final Uri CONTENT_SYNC_URI =
                Uri.parse("content://" + AUTHORITY + "/" + SYNC_TABLE);

    } /* end SessionsDB */

    /**
     * Table codes go to getGeneralQuery, which uses sortOrder, and meta codes go to getMetaQuery,
     * which does not. The result may be null when nothing matches, so callers must check for null
     * before reading.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        Cursor lcursor = null;

        Log.d(LOGTAG,"privder query()"
                + " 00 uri:" + uri);
        // The code is matched once here and passed down, so the helpers switch on it without
        // matching the URI again.
        int urimId = sUriMatcher.match(uri);
        switch (urimId) {

        case URIM_PRACTICES_ID:
            Log.d(LOGTAG,"privder query()"
                    + " 20 practices");
            lcursor = getGeneralQuery(uri,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder,
                    urimId);
            break;

        case URIM_PRACTICES_COUNT:
            Log.d(LOGTAG,"privder query()"
                    + " 22 practices count");
            // Count, prev, next, totals and size-sum queries are built entirely from the URI, so
            // the caller's selection has no effect on them.
            lcursor = getMetaQuery(uri,
                    projection,
                    selection,
                    selectionArgs,
                    urimId);
            break;

        case URIM_PRACTICES_PREV_ID:
            Log.d(LOGTAG,"privder query()"
                    + " 23a practices prev");
            lcursor = getMetaQuery(uri,
                    projection,
                    selection,
                    selectionArgs,
                    urimId);
            break;

        case URIM_PRACTICES_NEXT_ID:
            Log.d(LOGTAG,"privder query()"
                    + " 23b practices next");
            lcursor = getMetaQuery(uri,
                    projection,
                    selection,
                    selectionArgs,
                    urimId);
            break;

        case URIM_PRACTICES_FILE:
            Log.d(LOGTAG,"privder query()"
                    + " 23c practices file");
            // The file lookup takes its LIKE pattern from selectionArgs, not from selection.
            lcursor = getMetaQuery(uri,
                    projection,
                    selection,
                    selectionArgs,
                    urimId);
            break;

        case URIM_PRACTICES_TOTALS:
            Log.d(LOGTAG,"privder query()"
                    + " 23d practices totals");
            lcursor = getMetaQuery(uri,
                    projection,
                    selection,
                    selectionArgs,
                    urimId);
            break;

        case URIM_PRACTICES_FILE_SUM_KB:
            Log.d(LOGTAG,"privder query()"
                    + " 23e practices file sum kb");
            lcursor = getMetaQuery(uri,
                    projection,
                    selection,
                    selectionArgs,
                    urimId);
            break;

        case URIM_PRACTICES:
            Log.d(LOGTAG,"privder query()"
                    + " 20 practices");
            lcursor = getGeneralQuery(uri,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder,
                    urimId);
            break;

        case URIM_GOALS:
            Log.d(LOGTAG,"privder query()"
                    + " 30");
            lcursor = getGeneralQuery(uri, projection, selection, selectionArgs, sortOrder, urimId);
            break;

        case URIM_INSTRUMENTS:
            Log.d(LOGTAG,"privder query()"
                    + " 24 general");
            lcursor = getGeneralQuery(uri, projection, selection, selectionArgs, sortOrder, urimId);
            break;

        case URIM_SYNC:
            Log.d(LOGTAG,"privder query()"
                    + " 40");
            lcursor = getGeneralQuery(uri, projection, selection, selectionArgs, sortOrder, urimId);
            break;

        default:
          Log.d(LOGTAG,"privder query()"
                  + " 80");
          // The exception propagates to the caller of ContentResolver.query.
          throw new IllegalArgumentException("query() Unknown Uri: "+uri);
        }
        return lcursor;
    }

    /**
     * This returns null for every URI, so no MIME type is reported for any path.
     */
    @Override
    public String getType(Uri uri) {
        // if each record has its own type - can add sql here
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues insertValues) {

        long lnewID;
        Uri lbaseUri;

        Log.d(LOGTAG,"privder insert()"
                + " 00 uri: " + uri
                + " :values: " + insertValues
                );
        // On first use this call may run DBHelper.onCreate or onUpgrade before it returns.
        SQLiteDatabase ldatabase = mDBHelper.getWritableDatabase();

        // add data version as epoch milliseconds
        long lNowMSec = System.currentTimeMillis();

        // Only base table URIs are accepted. An id URI such as practices/5, or a sync URI, falls
        // to default and throws.
        switch(sUriMatcher.match(uri)) {
            case URIM_PRACTICES:
                // The caller's ContentValues object is modified: it gains the data-version entry.
                insertValues.put(SessionsDB.PRACTICE_DATA_VER, lNowMSec);
                // SQLiteDatabase.insert returns -1 when the row is rejected, for example when a
                // second practice uses the same audio file name, which the UNIQUE uaf constraint
                // forbids.
                lnewID = ldatabase.insert(
                        SessionsDB.PRACTICES_TABLE,
                        null,    //nullColumnHack
                        insertValues);
                lbaseUri = SessionsDB.CONTENT_PRACTICES_URI;
                break;

            case URIM_GOALS:
                insertValues.put(SessionsDB.GOAL_DATA_VER, lNowMSec);
                lnewID = ldatabase.insert(
                        SessionsDB.GOALS_TABLE,
                        null,    //nullColumnHack
                        insertValues);
                lbaseUri = SessionsDB.CONTENT_GOALS_URI;
                break;

            case URIM_INSTRUMENTS:
                insertValues.put(SessionsDB.INSTRUMENT_DATA_VER, lNowMSec);
                lnewID = ldatabase.insert(
                        SessionsDB.INSTRUMENTS_TABLE,
                        null,    //nullColumnHack
                        insertValues);
                lbaseUri = SessionsDB.CONTENT_INSTRUMENTS_URI;
                break;

            default:
              Log.d(LOGTAG,"privder insert()"
                      + " 40");
              throw new IllegalArgumentException("insert() Unknown Uri: "+uri);
        }

        // A failed insert gives -1. Such a failure turns into an SQLException here, so no
        // notification is sent and no URI is returned.
        if (lnewID <= 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }

        // notify observers
        getContext().getContentResolver().notifyChange(lbaseUri, null);

        // For new id 7, the returned URI is the practices URI with "/7" appended.
        Uri newUri = ContentUris.withAppendedId(lbaseUri, lnewID);
        Log.d(LOGTAG,"privder insert()"
                + " 54 newUri:" + newUri
                );

        return newUri;
    }

    @Override
    public int update(Uri uri, ContentValues updateValues,
            String selection, String[] selectionArgs) {

        int rowCount = 0;

        Log.d(LOGTAG,"privder update()"
                     + " 00 uri: " + uri
                     + " :values: " + updateValues.toString()
                     + ":selection:"+selection
                     );
        SQLiteDatabase ldatabase = mDBHelper.getWritableDatabase();

        // add data version as epoch milliseconds
        long lNowMSec = System.currentTimeMillis();

        // Updates are accepted for practices, a single practice by id, and sync. Goals and
        // instruments throw here.
        switch(sUriMatcher.match(uri)) {
          case URIM_PRACTICES:
            Log.d(LOGTAG,"privder update()"
                    + " 33   PRACT UPDATE sel: " + selection );
            // Every matching practice row gets the same new data-version stamp.
            updateValues.put(SessionsDB.PRACTICE_DATA_VER, lNowMSec);
            rowCount += ldatabase.update(
                                   SessionsDB.PRACTICES_TABLE,
                                   updateValues,
                                   selection,
                                   selectionArgs);
            break;
          case URIM_PRACTICES_ID:
            // parseId reads the last segment, so practices/12 gives 12.
            long lid = ContentUris.parseId(uri);
            // The id is written into the SQL instead of being bound, so selectionArgs still bind
            // only the caller's placeholders. For example, "practice_goal_id = ?" with id 12
            // becomes "practice_goal_id = ? AND ( _ID = 12 )".
            String lsel =  "( _ID = " + lid + " )";
            if ( selection!= null && selection.length() >  0) {
                lsel = selection + " AND " + lsel;
            }
            Log.d(LOGTAG,"privder update()"
                    + " 30   PRACT ID sel: " + lsel );
            updateValues.put(SessionsDB.PRACTICE_DATA_VER, lNowMSec);
            rowCount += ldatabase.update(
                                   SessionsDB.PRACTICES_TABLE,
                                   updateValues,
                                   lsel,
                                   selectionArgs);
            break;
          case URIM_SYNC:
              Log.d(LOGTAG,"privder update()"
                      + " 34   SYNC UPDATE sel: " + selection );
              // Sync rows get no data-version stamp because the sync table has no such column.
              rowCount += ldatabase.update(
                                   SessionsDB.SYNC_TABLE,
                                   updateValues,
                                   selection,
                                   selectionArgs);
              break;
          default:
            Log.d(LOGTAG,"privder update()"
                      + " 40");
            throw new IllegalArgumentException("update() Un-Handled Uri: "+uri);
        }

        // Observers are notified only when a row changed, and they are notified on the URI exactly
        // as given, so an id update notifies the id URI.
        if (rowCount > 0) {
          Log.d(LOGTAG,"privder update()"
                    + " 50 rowCount:" + rowCount);
          // notify observers
          getContext().getContentResolver()
            .notifyChange(uri, null);
        }
        return rowCount;
      }

      @Override
      public int delete(Uri uri, String selection, String[] selectionArgs) {

        int rowCount = 0;

        Log.d(LOGTAG,"privder delete()"
                + " 00 uri: " + uri
                + " :selection: " + selection
                );
        SQLiteDatabase ldatabase = mDBHelper.getWritableDatabase();

        switch(sUriMatcher.match(uri)) {
          // The id is combined with any caller selection, as in update, and then control falls
          // through into the practices case. This lets the file lookup and the row delete below
          // use the same combined selection.
          case URIM_PRACTICES_ID:
            long lid = ContentUris.parseId(uri);
            String lsel =  "( _ID = " + lid + " )";
            if ( selection!= null && selection.length() >  0) {
                lsel = selection + " AND " + lsel;
            }
            Log.d(LOGTAG,"privder delete()"
                    + " 21   PRACT ID sel: " + lsel );

            // The combined selection is written back into the parameter because the shared code
            // after the fall-through reads only selection.
            selection = lsel;

            // no break

          case URIM_PRACTICES:

            Log.d(LOGTAG,"privder delete()"
                    + " 25   PRACT");

            /*
             * delete audio file first
             */

            // ask the audio service to delete the audio file
            Log.d(LOGTAG,"privder delete()"
                         + " 26   file selection: " + selection);

            // The file name must be read before the row is deleted, because the row is its only
            // source. Each matching row's file is passed to the audio service. The row delete below
            // runs even when no file name was found.
            Cursor cursor = ldatabase.query(
                                   SessionsDB.PRACTICES_TABLE,
                                   new String[] { SessionsDB.PRACTICE_AUDIO_FILE },
                                   selection,
                                   selectionArgs,
                                   null,
                                   null,
                                   null);

            // If no cursor comes back, the file step is skipped, but the row delete still runs.
            if (cursor == null) {
              Log.e(LOGTAG,"privder delete()"
                      + " 27 no cursor to get delete filename");
            } else if (!cursor.moveToFirst()) {
              // No row matched, so no file is sent to the audio service. The delete below then
              // removes nothing and returns 0.
              Log.e(LOGTAG,"privder delete()"
                      + " 28 unable to get to first row - return null");
              cursor.close();
            } else {
             // A do-while is used because moveToFirst has already placed the cursor on the first
             // row, so that row must not be skipped.
             do {

              // Column 0 is the only projected column, the audio file name.
              String lFilename = cursor.getString(0);

              Log.d(LOGTAG,"privder delete()"
                      + " 29 to send audio service intent - delete: " + lFilename
                      );
            // send intent to audio service to delete the file
            Intent intent = new Intent(getContext(), MPQAudioService.class);
            // The action and the filename extra use constants defined by MPQAudioService, so both
            // sides share the same names.
            intent.setAction(MPQAudioService.ACTION_DEL);
            Bundle lextraArgs = new Bundle();
            lextraArgs.putString(MPQAudioService.ARG_FILENAME,
                                 lFilename);
            intent.putExtras(lextraArgs);
            // startService only queues the request, so the row may be gone before the service
            // handles the file.
            getContext().startService(intent);
             } while (cursor.moveToNext());
             cursor.close();
            }

            Log.d(LOGTAG, "privder delete() 30 about to delete from DB");

            rowCount += ldatabase.delete(
                                   SessionsDB.PRACTICES_TABLE,
                                   selection,
                                   selectionArgs);

          break;

          case URIM_GOALS:
            // With foreign keys enabled in onOpen, deleting a goal sets practice_goal_id to NULL
            // in every practice that referenced it.
            rowCount += ldatabase.delete(
                                   SessionsDB.GOALS_TABLE,
                                   selection,
                                   selectionArgs);
            break;

          case URIM_INSTRUMENTS:
            // Deleting an instrument likewise sets practice_instrument_id to NULL in the practices
            // that referenced it.
            rowCount += ldatabase.delete(
                                   SessionsDB.INSTRUMENTS_TABLE,
                                   selection,
                                   selectionArgs);
            break;

          default:
            Log.d(LOGTAG,"privder delete()"
                      + " 40");
            throw new IllegalArgumentException("delete() Unknown Uri: "+uri);
        }

        // As in update, observers are notified only when at least one row was removed.
        if (rowCount > 0) {
          Log.d(LOGTAG,"privder delete()"
                    + " 50 rowCount:" + rowCount);
          // notify observers
          getContext().getContentResolver()
            .notifyChange(uri, null);
        }
        return rowCount;
      }

      /**
       * Maps a table code to its table and runs the caller's projection, selection and sort. It
       * returns null when there is no cursor or no rows; otherwise it returns a cursor already
       * positioned on its first row, so callers that loop with moveToNext from the start skip that
       * row.
       */
      private Cursor getGeneralQuery(Uri uri, String[] projection,
          String selection, String[] selectionArgs, String sortOrder, int urimId) {

      Log.d(LOGTAG,"privder getGeneralQuery()"
                    + " 00 uri: " + uri);

          // Only the table is set and no projection map is used, so the caller's column names are
          // passed through to SQL as given.
          SQLiteQueryBuilder lsqliteQueryBuilder = new SQLiteQueryBuilder();
              switch (urimId) {

              case URIM_PRACTICES:
              case URIM_PRACTICES_ID :
                lsqliteQueryBuilder.setTables(SessionsDB.PRACTICES_TABLE);
                Log.d(LOGTAG,"privder getGeneralQuery()"
                        + " 15");
                // if uri has rowid appended, adjust selection
                if (URIM_PRACTICES_ID == urimId) {
                  // For an id URI, the caller's selection and its arguments are replaced by the
                  // id match, not combined with it.
                  long lrow = ContentUris.parseId(uri);
                  // For example, practices/3 gives " _ID = 3".
                  selection = " _ID = " + lrow;
                  selectionArgs = null;
                }
                break;
              case URIM_INSTRUMENTS:
                lsqliteQueryBuilder.setTables(SessionsDB.INSTRUMENTS_TABLE);
                Log.d(LOGTAG,"privder getGeneralQuery()"
                        + " 11");
                break;
              case URIM_GOALS:
                lsqliteQueryBuilder.setTables(SessionsDB.GOALS_TABLE);
                Log.d(LOGTAG,"privder getGeneralQuery()"
                        + " 13");
                break;
              case URIM_SYNC:
                lsqliteQueryBuilder.setTables(SessionsDB.SYNC_TABLE);
                Log.d(LOGTAG,"privder getGeneralQuery()"
                        + " 16 sync");
                break;
              default:
                Log.d(LOGTAG,"privder getGeneralQuery()"
                        + " 19");
                throw new IllegalArgumentException("getGeneralQuery() Unknown Uri: "+uri);
            }

          // Each selectionArgs entry binds a placeholder of the selection.
          Cursor cursor = lsqliteQueryBuilder.query(mDBHelper.getReadableDatabase(),
              projection,
              selection,
              selectionArgs,
              null,
              null,
              sortOrder);

        // SQLiteQueryBuilder.query normally returns a cursor, so this branch only logs the case.
        if (cursor == null) {
          Log.d(LOGTAG,"privder getGeneralQuery()"
                  + " 51 no cursor - return null");
        } else if (!cursor.moveToFirst()) {
          // When there are no rows, the cursor is closed and replaced with null. An id that does
          // not exist therefore yields null instead of an empty cursor.
          Log.d(LOGTAG,"privder getGeneralQuery()"
                  + " 54 unable to get to first row - return null");
          cursor.close();
          cursor = null;
        } else {

          // make sure that potential listeners are getting notified
          cursor.setNotificationUri(getContext().getContentResolver(), uri);
          Log.d(LOGTAG,"privder getGeneralQuery()"
                  + " 99 uri: " + uri
                  );
        }

        return cursor;
    }

    /**
     * Builds raw SQL for one meta code. Every case except the file lookup is an aggregate with no
     * GROUP BY and so always returns exactly one row. Only the file lookup can reach the
     * null-for-no-rows path below.
     */
    private Cursor getMetaQuery(Uri uri, String[] projection, String selection,
            String[] selectionArgs, int urimId) {

        String lsql;
        Cursor cursor;

        // This stays null for the statements that have no placeholders.
        String[] largs = null;
        Log.d(LOGTAG,"privder getMetaQuery()"
                      + " 00 uri: " + uri);

        // A writable handle is used for these read-only statements, which on first use can also
        // trigger creation or upgrade.
        SQLiteDatabase ldatabase = mDBHelper.getWritableDatabase();
        switch (urimId) {

        case URIM_PRACTICES_COUNT:
          // Returns one row with count, min(_ID) and max(_ID). An empty table gives 0, NULL, NULL.
          lsql = "select count(*), min(_ID), max(_ID) from "
             + SessionsDB.PRACTICES_TABLE;
          Log.d(LOGTAG,"privder getMetaQuery()"
                        + " 15   lsql: " + lsql);
          break;
        case URIM_PRACTICES_PREV_ID:
          // row id comes from the uri
          long lrow = ContentUris.parseId(uri);

          // The row id is bound as text. Comparing it with the integer _ID column applies integer
          // affinity, so "5" compares as 5.
          largs = new String[] {String.valueOf(lrow)};
          // Returns the nearest lower id. With ids 2, 5 and 9, prev/5 gives 2, while prev/2 gives
          // one row holding NULL rather than a null cursor.
          lsql = "select max(_ID) from "
             + SessionsDB.PRACTICES_TABLE
             + " where ( _ID < ? ) ";
          Log.d(LOGTAG,"privder getMetaQuery()"
                        + " 16   lsql: " + lsql);
          break;
        case URIM_PRACTICES_NEXT_ID:
          // row id comes from the uri
          lrow = ContentUris.parseId(uri);
          largs = new String[] {String.valueOf(lrow)};
          // Returns the nearest higher id. With ids 2, 5 and 9, next/5 gives 9 and next/9 gives
          // one row holding NULL.
          lsql = "select min(_ID) from "
             + SessionsDB.PRACTICES_TABLE
             + " where ( _ID > ? ) ";
          Log.d(LOGTAG,"privder getMetaQuery()"
                        + " 17   lsql: " + lsql);
          break;
        case URIM_PRACTICES_FILE:
          // The caller must pass at least one selection argument, because the log line below reads
          // largs[0].
          largs = selectionArgs;
          // This returns every id whose file name matches the pattern, possibly several. A pattern
          // without % or _ matches the whole name only, ignoring ASCII case as SQLite LIKE does.
          lsql = "select _ID from "
        	        + SessionsDB.PRACTICES_TABLE
        	        + " where ( " + SessionsDB.PRACTICE_AUDIO_FILE + " like ? ) ";
          Log.d(LOGTAG,"privder getMetaQuery()"
                       + " 18A   lsql: " + lsql
                       + " largs: " + largs.toString()
                       + " args[0]: " + largs[0]
                       );
          break;
        case URIM_PRACTICES_TOTALS:
          // Returns one row with the sums of total and noise lengths. An empty table gives two
          // NULLs.
          lsql = "select sum( "
            + SessionsDB.PRACTICE_LENGTH_TOTAL
          + " ), sum( "
            + SessionsDB.PRACTICE_LENGTH_NOISE
          + " ) from "
            + SessionsDB.PRACTICES_TABLE
          + " ";
          Log.d(LOGTAG,"privder getMetaQuery()"
                + " 18B   lsql: " + lsql);
          break;
        case URIM_PRACTICES_FILE_SUM_KB:
          // sum() skips NULL sizes, such as those of rows inserted without a size. An empty table
          // or all-NULL sizes gives NULL.
          lsql = "select sum( "
            + SessionsDB.PRACTICE_AUDIO_FILE_KB
          + " ) from "
            + SessionsDB.PRACTICES_TABLE
          + " ";
          Log.d(LOGTAG,"privder getMetaQuery()"
                        + " 18C   lsql: " + lsql);
          break;
        default:
          // crash
          Log.d(LOGTAG,"privder getMetaQuery()"
                        + " 19 - crashing - unknown uri: " + uri);
          throw new IllegalArgumentException(
                  "getCountQuery() Unknown Uri: "+uri);
        }

        // rawQuery binds largs to the ? placeholders in order.
        cursor = ldatabase.rawQuery(lsql, largs);

        if (cursor == null) {
          Log.d(LOGTAG,"privder getMetaQuery()"
                  + " 51 no cursor - return null");
        } else if (!cursor.moveToFirst()) {
          Log.d(LOGTAG,"privder getMetaQuery()"
                  + " 54 unable to get to first row - return null");
          cursor.close();
          cursor = null;
        }
        return cursor;
        }

      /**
       * manage database creation and version management
       */

      private static class DBHelper extends SQLiteOpenHelper {

        /**
         * The context is kept so onCreate and onUpgrade can read string resources and default
         * shared preferences when they seed the sync row.
         */
        private Context mContext;  // for resources

        DBHelper(Context context) {
          // Passing a null factory selects the default cursor type. DB_VERSION decides whether
          // onCreate or onUpgrade runs when the database is first opened.
          super(context, DB_NAME, null, DB_VERSION);
          // getWritableDatabase() not done by constructor, but upon request
          mContext = context;
          Log.d(LOGTAG,"DBHelper constructor");
        }

        /**
         * Runs on a fresh database and also from onUpgrade for versions below 17. It creates five
         * tables and seeds one sync row, one goal and two instruments.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
          Log.d(LOGTAG,"DBHelper onCreate() 00");

          String lsql;
          // INTEGER PRIMARY KEY makes _ID the rowid, which is why insert returns it. The UNIQUE
          // constraint on the audio file rejects repeated names. The foreign keys can name tables
          // created later because SQLite checks them only when rows change.
          lsql = "CREATE TABLE "
            + SessionsDB.PRACTICES_TABLE
            + "( "
            + SessionsDB._ID + " INTEGER PRIMARY KEY"
            + ", " + SessionsDB.PRACTICE_DATE_STAMP  + " INTEGER"
            + ", " + SessionsDB.PRACTICE_LENGTH_TOTAL + " INTEGER"
            + ", " + SessionsDB.PRACTICE_LENGTH_NOISE + " INTEGER"
            + ", " + SessionsDB.PRACTICE_AUDIO_FILE   + " TEXT"
            + "," + SessionsDB.PRACTICE_AUDIO_FILE_KB   + " INTEGER"
            + "," + SessionsDB.PRACTICE_GOAL_ID      + " INTEGER"
            + ", " + SessionsDB.PRACTICE_NOTES         + " TEXT"
            + ", " + SessionsDB.PRACTICE_INSTRUMENT_ID + " INTEGER"
            + ", " + SessionsDB.PRACTICE_DATA_VER      + " INTEGER"
            + ", CONSTRAINT fkgid"
            + " FOREIGN KEY ( " + SessionsDB.PRACTICE_GOAL_ID + " )"
            + " REFERENCES " + SessionsDB.GOALS_TABLE + " ( " + SessionsDB._ID + " )"
            + " ON DELETE SET NULL"
            + ", CONSTRAINT fkiid"
            + " FOREIGN KEY ( " + SessionsDB.PRACTICE_INSTRUMENT_ID + " )"
            + " REFERENCES " + SessionsDB.INSTRUMENTS_TABLE + " ( " + SessionsDB._ID + " )"
            + " ON DELETE SET NULL"
            +  ", CONSTRAINT uaf"
            +  " UNIQUE ( " + SessionsDB.PRACTICE_AUDIO_FILE + " ) "

            + " ) ";
    Log.d(LOGTAG,"DBHelper.onCreate()"
                + " 10 SQL pract: " + lsql
                );
            db.execSQL(lsql);

            lsql = "CREATE TABLE "
                + SessionsDB.GOALS_TABLE
                + "( "
                + SessionsDB._ID + " INTEGER PRIMARY KEY"
                + ", " + SessionsDB.GOAL_NAME + " TEXT"
                + ", " + SessionsDB.GOAL_DESC + " TEXT"
                + ", " + SessionsDB.GOAL_DATA_VER + " INTEGER"
                + " ) ";
    Log.d(LOGTAG,"DBHelper.onCreate()"
                + " 20 SQL goal: " + lsql
                );
            db.execSQL(lsql);

            lsql = "CREATE TABLE "
                + SessionsDB.INSTRUMENTS_TABLE
                + "( "
                + SessionsDB._ID + " INTEGER PRIMARY KEY"
                + ", " + SessionsDB.INSTRUMENT_NAME + " TEXT"
                + ", " + SessionsDB.INSTRUMENT_DESC + " TEXT"
                + ", " + SessionsDB.INSTRUMENT_DATA_VER + " INTEGER"
                + " ) ";
    Log.d(LOGTAG,"DBHelper.onCreate()"
                + " 20 SQL instruments: " + lsql
                );
            db.execSQL(lsql);

            // This layout is repeated in the version 19 step of onUpgrade, so the two must be
            // changed together.
            lsql = "CREATE TABLE "
                + SessionsDB.SYNC_TABLE
                + "( "
                + SessionsDB._ID + " INTEGER PRIMARY KEY"
                + ", " + SessionsDB.SYNC_USERID + " TEXT"
                + ", " + SessionsDB.SYNC_USERPW + " TEXT"
                + ", " + SessionsDB.SYNC_DEVICE + " TEXT"
                + ", " + SessionsDB.SYNC_DBVER + " INTEGER"
                + ", " + SessionsDB.SYNC_MPQVER + " TEXT"
                + ", " + SessionsDB.SYNC_MPQVER_INT + " INTEGER"
                + ", " + SessionsDB.SYNC_DATE_STAMP + " INTEGER"
                + "  ) ";
    Log.d(LOGTAG,"DBHelper.onCreate()"
                + " 20 SQL sync: " + lsql
                );
            db.execSQL(lsql);

            lsql = "CREATE TABLE "
                + SessionsDB.SYNC_CRUD_TABLE
                + "( "
                + SessionsDB._ID + " INTEGER PRIMARY KEY"
                + ", " + SessionsDB.SYNC_CRUD_OP + " TEXT"
                + ", " + SessionsDB.SYNC_CRUD_OBJECT + " TEXT"
                + ", " + SessionsDB.SYNC_CRUD_ID + " INTEGER"
                + "  ) ";
    Log.d(LOGTAG,"DBHelper.onCreate()"
                + " 20 SQL sync crud: " + lsql
                );
            db.execSQL(lsql);

            // pre-populate with useful sample data

            ContentValues val = new ContentValues();
            long lNowMSec = System.currentTimeMillis();
            // Seeds the sync row with the schema version and the app version strings.
            val.put(SessionsDB.SYNC_DBVER, DB_VERSION);
            val.put(SessionsDB.SYNC_MPQVER, mContext.getString(R.string.app_version));
            // Integer.valueOf throws NumberFormatException unless the resource holds digits only,
            // which would abort creation.
            val.put(SessionsDB.SYNC_MPQVER_INT, Integer.valueOf(mContext.getString(R.string.app_version_int)));
            // get userid from preferences, default from resources
            SharedPreferences lsharedPref = PreferenceManager
                    .getDefaultSharedPreferences(mContext);
            // The user id comes from default shared preferences, falling back to the resource
            // default when the key is absent.
            String luseridPref = lsharedPref.getString(
                    mContext.getString(R.string.pref_userid_key),
                    mContext.getString(R.string.pref_userid_default));
            val.put(SessionsDB.SYNC_USERID, luseridPref);
            Log.d(LOGTAG,"DBHelper.onCreate() 30"
                      + " insert sample data val: " + val.toString());
            // In a freshly created table this row gets _ID 1. The insert result is not checked.
            db.insert(SessionsDB.SYNC_TABLE,
                        null,    //nullColumnHack
                        val);
            val.clear();


            // The seeded goal has no caller-supplied id, so it gets _ID 1 in the new table.
            val.put(SessionsDB.GOAL_NAME, "goal1 - blues");
            val.put(SessionsDB.GOAL_DESC, "Twelve bar blues");
            val.put(SessionsDB.GOAL_DATA_VER, lNowMSec);
            db.insert(SessionsDB.GOALS_TABLE,
                        null,    //nullColumnHack
                        val);
            val.clear();

            // The two seeded instruments take _ID 1 and 2 in insert order.
            val.put(SessionsDB.INSTRUMENT_NAME, "piano");
            val.put(SessionsDB.INSTRUMENT_DESC, "keyboard");
            val.put(SessionsDB.INSTRUMENT_DATA_VER, lNowMSec);
            db.insert(SessionsDB.INSTRUMENTS_TABLE,
                                    null,    //nullColumnHack
                                    val);

            val.clear();
            val.put(SessionsDB.INSTRUMENT_NAME, "harmonica");
            val.put(SessionsDB.INSTRUMENT_DESC, "portable");
            val.put(SessionsDB.INSTRUMENT_DATA_VER, lNowMSec);
            db.insert(SessionsDB.INSTRUMENTS_TABLE,
                                                null,    //nullColumnHack
                                                val);
            Log.d(LOGTAG,"DBHelper onCreate() 99");
         }

        /**
         * The steps are cumulative and run in order, so a database at version 16 runs the
         * below-17, below-18 and below-19 blocks in turn. Each step assumes the tables the earlier
         * steps left behind.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion) {

          Log.w(LOGTAG,"DBHelper.onUpgrade() 00"
                  + " Upgrading database from version "
                  + oldVersion + " to " + newVersion);

          // Below 17, practices, goals and instruments are dropped with all their rows, and
          // onCreate rebuilds the full schema. The later blocks then still run over it.
          if (oldVersion < 17 ) {

            Log.w(LOGTAG,"DBHelper.onUpgrade() 01"
                    + " <17 ");
            db.execSQL("DROP TABLE IF EXISTS " + SessionsDB.PRACTICES_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + SessionsDB.GOALS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + SessionsDB.INSTRUMENTS_TABLE);

            onCreate(db);
          }

          // migration: rebuild practices and fill in audio file sizes
          if (oldVersion < 18 ) {

            Log.w(LOGTAG,"DBHelper.onUpgrade() 02"
                    + " <18 ");

            String lsql;

            // This is the temporary name that holds the old practices rows while the new table is
            // created.
            String ltemptable = "utemp";
            // clean out old temp if hanging around
            db.execSQL("DROP TABLE IF EXISTS " + ltemptable);

            // The rename keeps the old rows under the temporary name so they can be copied into
            // the new table.
            lsql = "ALTER TABLE "
                + SessionsDB.PRACTICES_TABLE
                + " RENAME TO "
                + ltemptable ;
            db.execSQL(lsql);

            // This matches the onCreate practices layout but without the data-version column,
            // which the version 19 step adds with ALTER TABLE.
            lsql = "CREATE TABLE "
                + SessionsDB.PRACTICES_TABLE
                + "( "
                + SessionsDB._ID + " INTEGER PRIMARY KEY"
                + ", " + SessionsDB.PRACTICE_DATE_STAMP  + " INTEGER"
                + ", " + SessionsDB.PRACTICE_LENGTH_TOTAL + " INTEGER"
                + ", " + SessionsDB.PRACTICE_LENGTH_NOISE + " INTEGER"
                + ", " + SessionsDB.PRACTICE_AUDIO_FILE   + " TEXT"
                + "," + SessionsDB.PRACTICE_AUDIO_FILE_KB   + " INTEGER"
                + "," + SessionsDB.PRACTICE_GOAL_ID      + " INTEGER"
                + ", " + SessionsDB.PRACTICE_NOTES         + " TEXT"
                + ", " + SessionsDB.PRACTICE_INSTRUMENT_ID + " INTEGER"
                + ", CONSTRAINT fkgid"
                + " FOREIGN KEY ( " + SessionsDB.PRACTICE_GOAL_ID + " )"
                + " REFERENCES " + SessionsDB.GOALS_TABLE + " ( " + SessionsDB._ID + " )"
                + " ON DELETE SET NULL"
                + ", CONSTRAINT fkiid"
                + " FOREIGN KEY ( " + SessionsDB.PRACTICE_INSTRUMENT_ID + " )"
                + " REFERENCES " + SessionsDB.INSTRUMENTS_TABLE + " ( " + SessionsDB._ID + " )"
                + " ON DELETE SET NULL"
                +  ", CONSTRAINT uaf"
                +  " UNIQUE ( " + SessionsDB.PRACTICE_AUDIO_FILE + " ) "

                + " ) ";
      Log.w(LOGTAG,"DBHelper.onUpgrade() 10"
                  + " SQL pract: " + lsql
                  );
              db.execSQL(lsql);

              // Copies every old row by position, with NULL in the sixth position so that it lines
              // up with practice_audio_file_KB in the column list. The file sizes are filled in by
              // the loop below.
              lsql = new String();
              lsql += " INSERT INTO "
                    + SessionsDB.PRACTICES_TABLE + " ";
              lsql += " "
                    + " ( "
                    +   SessionsDB._ID
                    + " , "
                    +   SessionsDB.PRACTICE_DATE_STAMP
                    + " , "
                    +   SessionsDB.PRACTICE_LENGTH_TOTAL
                    + " , "
                    +   SessionsDB.PRACTICE_LENGTH_NOISE
                    + " , "
                    +   SessionsDB.PRACTICE_AUDIO_FILE
                    + " ,"
                    +   SessionsDB.PRACTICE_AUDIO_FILE_KB
                    + " ,"
                    +   SessionsDB.PRACTICE_GOAL_ID
                    + " , "
                    +   SessionsDB.PRACTICE_NOTES
                    + " , "
                    +   SessionsDB.PRACTICE_INSTRUMENT_ID
                    + " ) ";
              lsql += " "
                    + " SELECT "
                    +   SessionsDB._ID
                    + " , "
                    +   SessionsDB.PRACTICE_DATE_STAMP
                    + " , "
                    +   SessionsDB.PRACTICE_LENGTH_TOTAL
                    + " , "
                    +   SessionsDB.PRACTICE_LENGTH_NOISE

                    + " , "
                    +   SessionsDB.PRACTICE_AUDIO_FILE

                    + " , "
                    +   " NULL , " // file size

                    +   SessionsDB.PRACTICE_GOAL_ID
                    + " , "
                    +   SessionsDB.PRACTICE_NOTES
                    + " , "
                    +   SessionsDB.PRACTICE_INSTRUMENT_ID
                    + " "
                    + " FROM "
                    + ltemptable
                    + " ";
              Log.w(LOGTAG,"DBHelper.onUpgrade() 20"
                      + " SQL pract copy: " + lsql
                      );
              db.execSQL(lsql);

  // retrieve from file set data size by filename
              Cursor lcursor = db.query(SessionsDB.PRACTICES_TABLE,
            	        new String[] {  SessionsDB._ID,
            	                         SessionsDB.PRACTICE_AUDIO_FILE
            	                      },
            	        null,
            	        null,
            	        null,
            	        null,
            	        null);
              if (lcursor != null) {
                int lrows = lcursor.getCount();
                // On an empty table moveToFirst fails, but lrows is 0, so the loop body never
                // runs.
                lcursor.moveToFirst();

                Log.w(LOGTAG,"DBHelper.onUpgrade() 30"
                            + " file update cursor: " + lrows
                           );

                for(int i=0; i<lrows; i++) {

                  long lpid = lcursor.getLong(0);
                  String lpfilename = lcursor.getString(1);

                  Log.w(LOGTAG,"DBHelper.onUpgrade() 32"
                          + " session id: " + lpid
                          + " filename: " + lpfilename
                         );

                  // audio file on external storage
                  File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                                    + lpfilename);
                  // convert bytes to kb
                  long lpfileKB = f.length() / 1024;

                  // The path is the external storage directory followed directly by the stored
                  // name, so the name must start with a separator to land inside that directory.
                  // File.length() gives 0 for a missing file, so such rows get 0 KB. For example,
                  // 1536 bytes becomes 1 KB.
                  ContentValues lnewValues = new ContentValues();
                  lnewValues.put( SessionsDB.PRACTICE_AUDIO_FILE_KB, lpfileKB);
                  Log.d(LOGTAG,"DBHelper.onUpgrade() 34"
                            + " id: " + lpid
                           + " newValues:" + lnewValues.toString());
                  // The row is matched by its id written into the SQL, so exactly one row is
                  // updated per loop pass.
                  int lrowCount = db.update(SessionsDB.PRACTICES_TABLE,
                                          lnewValues,
                                          " ( _ID = " + lpid + " ) "
                                               ,
                                          null);

                  Log.w(LOGTAG,"DBHelper.onUpgrade() 35"
                          + " updated rowcount: " + lrowCount
                         );

                  // Moves to the next row so the next loop pass reads it.
                  lcursor.moveToNext();
                }
                lcursor.close();
              } else {
                  Log.e(LOGTAG,"DBHelper.onUpgrade() 39"
                              + " no cursor to udpate files"
                              );
              }
              } // end version 18

          // Adds the data-version columns, stamps the existing rows, and rebuilds both sync
          // tables.
          if (oldVersion < 19 ) {

            Log.w(LOGTAG,"DBHelper.onUpgrade() 39zzz"
                    + " <19 ");
            // The first statement that throws skips the rest of the try block, for example when a
            // column already exists. Either way, the sync tables below are still rebuilt.
            try {

              String lsql = "ALTER TABLE "
                  + SessionsDB.PRACTICES_TABLE
                  + " ADD COLUMN "
                  + SessionsDB.PRACTICE_DATA_VER
                  + " INTEGER " ;
              Log.d(LOGTAG,
                      "DBHelper.onUpgrade() 40aa alter practice : " + lsql);
              db.execSQL(lsql);

              lsql = "ALTER TABLE "
                      + SessionsDB.GOALS_TABLE
                      + " ADD COLUMN "
                      + SessionsDB.GOAL_DATA_VER
                      + " INTEGER " ;
              Log.d(LOGTAG,
                      "DBHelper.onUpgrade() 40bb alter goals : " + lsql);
              db.execSQL(lsql);

              lsql = "ALTER TABLE "
                      + SessionsDB.INSTRUMENTS_TABLE
                      + " ADD COLUMN "
                      + SessionsDB.INSTRUMENT_DATA_VER
                      + " INTEGER " ;
              Log.d(LOGTAG,
                      "DBHelper.onUpgrade() 40cc alter goals : " + lsql);
              db.execSQL(lsql);

              // set default data version to be now
              long lNowMSec = System.currentTimeMillis();

              // no where clause - just set all rows
              lsql = "UPDATE "
                      + SessionsDB.PRACTICES_TABLE
                      + " SET "
                      + SessionsDB.PRACTICE_DATA_VER
                      + " = "
                      + lNowMSec ;
              Log.d(LOGTAG,
                      "DBHelper.onUpgrade() 40mm update practice : " + lsql);
              // Every existing practice, goal and instrument row gets the same upgrade time as its
              // data version.
              db.execSQL(lsql);

              lsql = "UPDATE "
                      + SessionsDB.GOALS_TABLE
                      + " SET "
                      + SessionsDB.GOAL_DATA_VER
                      + " = "
                      + lNowMSec ;
              Log.d(LOGTAG,
                      "DBHelper.onUpgrade() 40nn update goals : " + lsql);
              db.execSQL(lsql);

              lsql = "UPDATE "
                      + SessionsDB.INSTRUMENTS_TABLE
                      + " SET "
                      + SessionsDB.INSTRUMENT_DATA_VER
                      + " = "
                      + lNowMSec ;
              Log.d(LOGTAG,
                      "DBHelper.onUpgrade() 40oo alter goals : " + lsql);
              db.execSQL(lsql);

            } catch (Exception e) {
              Log.e(LOGTAG,
                      "Eerror: DBHelper.onUpgrade() "
                      + "40xxx alter table exception : " + e.getLocalizedMessage());
              // if already exists, cannot add
            }

            // SYNC changed
            db.execSQL("DROP TABLE IF EXISTS " + SessionsDB.SYNC_TABLE);

            // The sync table is dropped and recreated, so earlier sync rows are discarded. This
            // layout must match the one in onCreate.
            String lsql = "CREATE TABLE "
                    + SessionsDB.SYNC_TABLE
                    + "( "
                    + SessionsDB._ID + " INTEGER PRIMARY KEY"
                    + ", " + SessionsDB.SYNC_USERID + " TEXT"
                    + ", " + SessionsDB.SYNC_USERPW + " TEXT"
                    + ", " + SessionsDB.SYNC_DEVICE + " TEXT"
                    + ", " + SessionsDB.SYNC_DBVER + " INTEGER"
                    + ", " + SessionsDB.SYNC_MPQVER + " TEXT"
                    + ", " + SessionsDB.SYNC_MPQVER_INT + " INTEGER"
                    + ", " + SessionsDB.SYNC_DATE_STAMP + " INTEGER"
                    + "  ) ";
            Log.d(LOGTAG,
                  "DBHelper.onUpgrade()"
                 +" 40ZZ updgrade to v19 sync SQL: " + lsql
                 );
            db.execSQL(lsql);

            // SYNC CRUD added
            db.execSQL("DROP TABLE IF EXISTS " + SessionsDB.SYNC_CRUD_TABLE);

            // sync_crud is recreated empty.
            lsql = "";
            lsql += "CREATE TABLE "
                    + SessionsDB.SYNC_CRUD_TABLE
                    + "( "
                    + SessionsDB._ID + " INTEGER PRIMARY KEY"
                    + ", " + SessionsDB.SYNC_CRUD_OP + " TEXT"
                    + ", " + SessionsDB.SYNC_CRUD_OBJECT + " TEXT"
                    + ", " + SessionsDB.SYNC_CRUD_ID + " INTEGER"
                    + "  ) ";

            Log.d(LOGTAG,
                    "DBHelper.onUpgrade()"
                   +" 41 updgrade to v19 sync_crud SQL: " + lsql
                   );
              db.execSQL(lsql);

            // add some info only in first record of table
              ContentValues val = new ContentValues();
              // These are the same seed values as in onCreate. The row goes into the newly created
              // empty table, so it is its first row.
              val.put(SessionsDB.SYNC_DBVER, DB_VERSION);
              val.put(SessionsDB.SYNC_MPQVER,
                                mContext.getString(R.string.app_version));
              val.put(SessionsDB.SYNC_MPQVER_INT,
                      Integer.valueOf(mContext.getString(R.string.app_version_int)));
              // get userid from preferences, default from resources
              SharedPreferences lsharedPref = PreferenceManager
                      .getDefaultSharedPreferences(mContext);
              String luseridPref = lsharedPref.getString(
                      mContext.getString(R.string.pref_userid_key),
                      mContext.getString(R.string.pref_userid_default));
              val.put(SessionsDB.SYNC_USERID,luseridPref);
              Log.d(LOGTAG,
                    "DBHelper.onUpgrade()"
                   +" 43 updgrade to v19 insert sample data val: "
                   +  val.toString());
              // A failed insert returns -1, which is only logged.
              long lnewRowID = db.insert(SessionsDB.SYNC_TABLE,
                                          null,    //nullColumnHack
                                          val);
              Log.w(LOGTAG,
                    "DBHelper.onUpgrade()"
                   +" 49 updgrade to v19 insert rowid: " + lnewRowID);
          } /* end if oldversion < 19 */

        } /* end upgrade method */

        @Override
        public void onOpen(SQLiteDatabase db) {
          super.onOpen(db);
          if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
          }
        }

      } /* end inner class DBHelper */

    } /* end class SessionsDBProvider */
