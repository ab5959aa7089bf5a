/*
 * Uploads the app's local goals, instruments and practice sessions to a server in one background
 * HTTP POST, with the server URL read from a string resource. onPreExecute runs on the UI thread:
 * it checks that a network is connected and posts a "syncing" notification. doInBackground reads
 * the single sync row and refreshes its device and user fields. It then packs a metadata object,
 * plus every goal, instrument and practice row whose data version is at or above the stored
 * last-sync value, into one JSON array and posts it. showNotification must run before
 * onPostExecute or onCancelled, since it creates the notification manager those callbacks use to
 * remove the notification.
 */
package org.dorrerio.mpq.mpq_android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes no input, reports Integer progress values, and yields 0 when the server replied and -1
 * when the sync row is not unique or the request threw.
 */
public class MPQSyncTask extends AsyncTask <Void, Integer, Integer> {

    private static final String LOGTAG = "MPQSyncTask";

    /**
     * Used for system services, the content resolver, string resources and toasts, from both the
     * UI thread and the worker thread.
     */
    private Context mContext;
    /**
     * Stays null until showNotification first runs, and both finishing callbacks call it without a
     * null check.
     */
    private NotificationManager mNotificationManager;

    // KEY VALUES FOR SCRUD meta data in the JSON sync block
    private final String SCRUD_OP                 = "scrud_op";
    /**
     * Each table row object carries both this key and SCRUD_OP, but the metadata object carries
     * only SCRUD_OP.
     */
    private final String SCRUD_OBJECT             = "scrud_object";

    // Scrud Operation types for HTTP sync block
    private final String SCRUD_OP_INSUPD          = "scrud_op_insupd";
    private final String SCRUD_OP_DEL             = "scrud_op_del";
    /**
     * Marks the first element of the uploaded array, which holds user, device and version fields,
     * not table data.
     */
    private final String SCRUD_OP_META            = "scrud_op_meta";

    // Data object types for HTTP sync block
    private final String SCRUD_OBJECT_GOALS       = "scrud_object_goals";
    /**
     * Each of these tags matches one of the three query blocks in doInBackground, so the receiver
     * can tell which table a row came from.
     */
    private final String SCRUD_OBJECT_INSTRUMENTS = "scrud_object_instruments";
    private final String SCRUD_OBJECT_PRACTICES   = "scrud_object_practices";


    /**
     * Reuses a resource id as the notification id, so the same int is passed to notify and to both
     * cancel calls.
     */
    private static final int NOTIFICATION_SYNC_ID = R.string.notification_sservice;

    /**
     * Only stores the context; no query, network check or notification happens until the task is
     * executed.
     */
    public MPQSyncTask(Context ctx) {
        Log.d(LOGTAG, "CONSTRUCTOR() 00  ");
        mContext = ctx;
    }

    @Override
    protected void onPreExecute() {

        Log.d(LOGTAG, "onPreExecute() 00  ");

        ConnectivityManager connMgr = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean isWifiConn = false;
        boolean isMobileConn = false;
        if ((networkInfo != null) && networkInfo.isConnected()) {
            Log.d(LOGTAG, "onPreExecute() 41 Connected: ");
            // These flags only feed the log lines below, so a connection of either type, or of any
            // other type, lets the sync go ahead.
            isWifiConn = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            isMobileConn = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;

        } else {
            // ERROR no network connect
            Log.e(LOGTAG, "ERROR: onPreExecute() 43 NOT connected -- CANCEL:");
            Toast.makeText(mContext,
                    "MPQ: ERROR - no network connection.  Enable WIFI, and try again.",
                    Toast.LENGTH_LONG).show();
            isWifiConn = false;
            isMobileConn = false;
            // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the failure
            // path ends there.
            cancel(true);
        }

        Log.d(LOGTAG, "onPreExecute() 47 ActiveNetwork Wifi connected: " + isWifiConn);
        Log.d(LOGTAG, "onPreExecute() 48 ActiveNetwork Mobile connected: " + isMobileConn);

        // Called in both branches, so the notification exists, and the manager is set, even when
        // the task was just cancelled.
        showNotification();

        Log.d(LOGTAG, "onPreExecute() 99");
    }


    @Override
    protected Integer doInBackground(Void... params) {

        Log.d(LOGTAG, "doInBackground() 00");

        Log.d(LOGTAG, "doInBackground() 10 cancelled:" + isCancelled());

        // The endpoint comes from resources, so changing the server means changing the string, not
        // this code.
        String urlStr = mContext.getString(R.string.sync_recv_url);
        Log.d(LOGTAG, "doInBackground() 13 urlStr:" + urlStr);

        // The client is created per run and its connection manager is shut down in the finally
        // block after the POST.
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(urlStr);

        JSONArray ljArray = new JSONArray();

        // Get Sync meta data, so server can check version, site, sync time.
        long i_last_sync;

        // TODO add userid to data stamp for multi user upload to a common server

        Cursor lcursor;
        Uri luri;
        String lselection;
        String[] lselectionArgs;
        String[] lprojection;

        // Get db sync timestamp, device id, userid, db ver, mpq ver, int ver
        {
            // The sync table is expected to hold exactly one row, and every later step depends on
            // its last-sync value.
            luri = SessionsDBProvider.SessionsDB.CONTENT_SYNC_URI;
            lprojection = new String[] {
                    SessionsDBProvider.SessionsDB.SYNC_DATE_STAMP,
                    SessionsDBProvider.SessionsDB.SYNC_DEVICE,
                    SessionsDBProvider.SessionsDB.SYNC_USERID,
                    SessionsDBProvider.SessionsDB.SYNC_DBVER,
                    SessionsDBProvider.SessionsDB.SYNC_MPQVER,
                    SessionsDBProvider.SessionsDB.SYNC_MPQVER_INT
            };
            lcursor = mContext.getContentResolver().query(luri, lprojection, null, null, null);
            Log.d(LOGTAG, "doInBackground() 16   cur: " + lcursor.toString() + " count: " + lcursor.getCount());
            // Any count but one, for example an empty table with count 0, returns -1 before any
            // network traffic, so onPostExecute shows the failure toast.
            if (1 != lcursor.getCount()) {
                Log.e(LOGTAG, "ERROR: doInBackground() 16XXX bad count from Sync query.  Early exit." + lcursor.getCount());
                lcursor.close();
                return -1;
            }

            // Position on the single sync row before reading it
            lcursor.moveToFirst();

            // This value becomes the lower bound in all three table selections. For example, a
            // stored value of 5 sends every row whose data version is 5 or higher, so rows at
            // exactly the last-sync value are sent again.
            i_last_sync = lcursor.getInt(0);
            String db_device_id = lcursor.getString(1);
            String db_userid = lcursor.getString(2);
            int db_dbver = lcursor.getInt(3);
            String db_mpqver = lcursor.getString(4);
            int db_mpqver_int = lcursor.getInt(5);

            Log.w(LOGTAG, "doInBackground() 17   db sync: " + i_last_sync);
            Log.w(LOGTAG, "doInBackground() 18   db device: " + db_device_id);
            Log.d(LOGTAG, "doInBackground() 18AA   userid: " + db_userid + " dbver: " + db_dbver +
                    " mpq ver: " + db_mpqver + " mpq verI: " + db_mpqver_int);

            lcursor.close();

            // Update device ID in the sync record if it differs
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

            // Yields a phone-type-prefixed identifier that is never null, so the equals call below
            // cannot throw.
            String ldid = getDeviceID(telephonyManager);
            Log.w(LOGTAG, "doInBackground() 21 dev id:" + ldid + " db_did: " + db_device_id);

            // A null stored device id also differs from the current one, so a first run writes the
            // device into the sync row.
            if (! ldid.equals(db_device_id)) {
                Log.w(LOGTAG, "doInBackground() 22  updating device in sync db");

                ContentValues lval = new ContentValues();
                lval.put(SessionsDBProvider.SessionsDB.SYNC_DEVICE, ldid);

                luri = SessionsDBProvider.SessionsDB.CONTENT_SYNC_URI;

                // The update targets the row with _id 1, which is assumed to be the single row the
                // query above counted.
                lselection = "_id = 1 ";
                int rc= mContext.getContentResolver().update(luri, lval, lselection, null);

                // Refreshes the local copy so the metadata object carries the new value without
                // querying the row again.
                db_device_id = ldid;

                Log.w(LOGTAG, "doInBackground() 23  updating device in sync db RC: " + rc);
            }

            // Now compare userid from pref and db record, update if needed
            SharedPreferences lsharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            // When no user id was ever saved, the resource default is compared and written
            // instead.
            String lpref_userid = lsharedPref.getString(mContext.getString(R.string.pref_userid_key),
                    mContext.getString(R.string.pref_userid_default));
            if (! lpref_userid.equals(db_userid)) {

                Log.w(LOGTAG, "doInBackground() 25  updating userid sync db");

                ContentValues lval = new ContentValues();
                lval.put(SessionsDBProvider.SessionsDB.SYNC_USERID, lpref_userid);

                luri = SessionsDBProvider.SessionsDB.CONTENT_SYNC_URI;

                lselection = "_id = 1 ";
                int rc= mContext.getContentResolver().update(luri, lval, lselection, null);

                db_userid = lpref_userid;

                Log.w(LOGTAG, "doInBackground() 26  updating userid sync db RC: " + rc);
            }

            // Build Meta data and add to array

            // Get sync info, sw tag, db timestamp

            JSONObject ljObject = new JSONObject();
            // If a put fails, the exception is only logged, and the partly filled object is still
            // appended and the sync goes on.
            try {

                // TODO: object type for metadata block: SCRUD_OBJECT_META

                // Operation type for this block
                ljObject.put(SCRUD_OP, SCRUD_OP_META);

                ljObject.put("sync_userid", db_userid);
                ljObject.put("sync_device", db_device_id);
                ljObject.put("sync_dbver", db_dbver);
                ljObject.put("sync_mpqver", db_mpqver);
                ljObject.put("sync_mpqver_int", db_mpqver_int);


            } catch (JSONException e) {
                Log.e(LOGTAG, "ERROR: doInBackground() 26XX  JSON Exception SYNC -- exiting");
                e.printStackTrace();
            }
            Log.d(LOGTAG, "doInBackground() 27CC   ljobject: " + ljObject.toString());
            ljArray.put(ljObject);
            // SYNC DONE
        }


        // Get data from db, if updated since last sync

        // Goals
        {
            luri = SessionsDBProvider.SessionsDB.CONTENT_GOALS_URI;

            String[] lgoal_columns = {
                    SessionsDBProvider.SessionsDB._ID,
                    SessionsDBProvider.SessionsDB.GOAL_NAME,
                    SessionsDBProvider.SessionsDB.GOAL_DESC,
                    SessionsDBProvider.SessionsDB.GOAL_DATA_VER
            };
            lprojection = lgoal_columns;
            // The number is concatenated straight into the selection, so no selection arguments
            // are needed.
            lselection = SessionsDBProvider.SessionsDB.GOAL_DATA_VER + " >= " + i_last_sync;
            lselectionArgs = null;
            lcursor = mContext.getContentResolver().query(luri, lprojection, lselection, lselectionArgs, null);
            // A null cursor adds no goal objects, and the upload still proceeds with whatever the
            // array already holds.
            if (null != lcursor) {
                Log.d(LOGTAG, "doInBackground() 33AA   Goals Q cur: " + lcursor.toString() +
                        " sel: " + lselection + " proj: " + lgoal_columns);

                int lrows = lcursor.getCount();
                Log.w(LOGTAG, "doInBackground() 33BB cursor lrows: " + lrows);
                // The cursor is moved to its first row, then advanced once per pass, so a zero-row
                // result skips the loop without reading any column.
                lcursor.moveToFirst();
                for (int i = 0; i < lrows; i++) {

                    // BIG TODO: send update or insert for this obj type

                    JSONObject ljObject = new JSONObject();
                    try {

                        ljObject.put(SCRUD_OBJECT,  SCRUD_OBJECT_GOALS);

                        // Operation type for this row
                        ljObject.put(SCRUD_OP,  SCRUD_OP_INSUPD);

                        // Column indexes follow the order of lgoal_columns, so reordering that
                        // array means renumbering these reads.
                        ljObject.put("_id", lcursor.getInt(0));
                        ljObject.put("goal_name", lcursor.getString(1));
                        ljObject.put("goal_desc", lcursor.getString(2));
                        // The version is sent as a JSON string here, while the practices block
                        // sends its version as a number.
                        ljObject.put("goal_data_ver", lcursor.getString(3));

                        // TODO next row goal audio file -- need file upload to server f/audio data

                    } catch (JSONException e) {
                        Log.e(LOGTAG, "ERROR: doInBackground() 33XX  JSON Exception GOALS -- exiting");
                        e.printStackTrace();
                    }
                    Log.d(LOGTAG, "doInBackground() 33YY   ljobject: " + ljObject.toString());
                    ljArray.put(ljObject);

                    lcursor.moveToNext();
                }
                lcursor.close();
            } else {
                Log.d(LOGTAG, "doInBackground() 34AA   Goals Q cur: " + lcursor +
                        " sel: " + lselection + " proj: " + lgoal_columns );
            }
            Log.d(LOGTAG, "doInBackground() 34ZZ   len: " + ljArray.length() +
                    " jarrayStr: " + ljArray.toString());
        }



        // Instruments

        {
            // Uses the same pattern as goals, with the same last-sync bound, but writes its fields
            // under inst_* keys.
            luri = SessionsDBProvider.SessionsDB.CONTENT_INSTRUMENTS_URI;

            lprojection = new String[] {
                    SessionsDBProvider.SessionsDB._ID,
                    SessionsDBProvider.SessionsDB.INSTRUMENT_NAME,
                    SessionsDBProvider.SessionsDB.INSTRUMENT_DESC,
                    SessionsDBProvider.SessionsDB.INSTRUMENT_DATA_VER
            };

            lselection = SessionsDBProvider.SessionsDB.INSTRUMENT_DATA_VER + " >= " + i_last_sync;
            lselectionArgs = null;

            lcursor = mContext.getContentResolver().query(luri, lprojection, lselection, lselectionArgs, null);

            if (null != lcursor) {
                Log.d(LOGTAG, "doInBackground() 43AA   Instruments Q cur: " + lcursor.toString() +
                        " sel: " + lselection + " proj: " + lprojection);

                int lrows = lcursor.getCount();
                Log.w(LOGTAG, "doInBackground() 43BB cursor lrows: " + lrows);
                lcursor.moveToFirst();
                for (int i = 0; i < lrows; i++) {

                    // BIG TODO: send update or insert for this obj type

                    JSONObject ljObject = new JSONObject();
                    try {

                        ljObject.put(SCRUD_OBJECT,  SCRUD_OBJECT_INSTRUMENTS);

                        // Operation type for this row
                        ljObject.put(SCRUD_OP,  SCRUD_OP_INSUPD);

                        // Indexes follow the projection just above, with the id first and the data
                        // version last.
                        ljObject.put("_id", lcursor.getInt(0));
                        ljObject.put("inst_name", lcursor.getString(1));
                        ljObject.put("inst_desc", lcursor.getString(2));
                        ljObject.put("inst_data_ver", lcursor.getString(3));

                        // TODO next row instrument audio file -- need file upload to server f/audio data

                    } catch (JSONException e) {
                        Log.e(LOGTAG, "ERROR: doInBackground() 43XX  JSON Exception INSTRUMENTS -- exiting");
                        e.printStackTrace();
                    }
                    Log.d(LOGTAG, "doInBackground() 43YY   ljobject: " + ljObject.toString());
                    ljArray.put(ljObject);

                    lcursor.moveToNext();
                }
                lcursor.close();
            } else {
                Log.d(LOGTAG, "doInBackground() 44AA   Goals Q cur: " + lcursor +
                        " sel: " + lselection + " proj: " + lprojection );
            }
            Log.d(LOGTAG, "doInBackground() 44ZZ   len: " + ljArray.length() +
                    " jarrayStr: " + ljArray.toString());
        }



        // Practices

        {
            // Practices send the most columns and are the only block with a sort order.
            luri = SessionsDBProvider.SessionsDB.CONTENT_PRACTICES_URI;

            lprojection = new String[] {
                    SessionsDBProvider.SessionsDB._ID,
                    SessionsDBProvider.SessionsDB.PRACTICE_DATE_STAMP,
                    SessionsDBProvider.SessionsDB.PRACTICE_LENGTH_TOTAL,
                    SessionsDBProvider.SessionsDB.PRACTICE_LENGTH_NOISE,
                    SessionsDBProvider.SessionsDB.PRACTICE_AUDIO_FILE,
                    SessionsDBProvider.SessionsDB.PRACTICE_AUDIO_FILE_KB,
                    SessionsDBProvider.SessionsDB.PRACTICE_GOAL_ID,
                    SessionsDBProvider.SessionsDB.PRACTICE_NOTES,
                    SessionsDBProvider.SessionsDB.PRACTICE_INSTRUMENT_ID,
                    SessionsDBProvider.SessionsDB.PRACTICE_DATA_VER
            };
            // Sorting by data version ascending puts practice rows in the array from oldest
            // version to newest.
            String lsortOrder = SessionsDBProvider.SessionsDB.PRACTICE_DATA_VER;

            lselection = SessionsDBProvider.SessionsDB.PRACTICE_DATA_VER + " >= " + i_last_sync;
            lselectionArgs = null;

            lcursor = mContext.getContentResolver().query(luri, lprojection, lselection, lselectionArgs, lsortOrder);

            if (null != lcursor) {
                Log.d(LOGTAG, "doInBackground() 53AA   Practices Q cur: " + lcursor.toString() +
                        " sel: " + lselection + " proj: " + lprojection);

                int lrows = lcursor.getCount();
                Log.w(LOGTAG, "doInBackground() 53BB cursor lrows: " + lrows);
                lcursor.moveToFirst();
                for (int i = 0; i < lrows; i++) {

                    // BIG TODO: send update or insert for this obj type

                    JSONObject ljObject = new JSONObject();
                    try {

                        ljObject.put(SCRUD_OBJECT,  SCRUD_OBJECT_PRACTICES);

                        // Operation type for this row
                        ljObject.put(SCRUD_OP,  SCRUD_OP_INSUPD);

                        // The ten reads match the ten projection entries by position. Timestamps,
                        // lengths, size and version are read as long, and the goal and instrument
                        // references as int.
                        ljObject.put("_id", lcursor.getInt(0));
                        ljObject.put("practice_date_stamp", lcursor.getLong(1));
                        ljObject.put("practice_length_total", lcursor.getLong(2));
                        ljObject.put("practice_length_noise", lcursor.getLong(3));
                        ljObject.put("practice_audio_file", lcursor.getString(4));
                        ljObject.put("practice_audio_file_KB", lcursor.getLong(5));
                        ljObject.put("practice_goal_id", lcursor.getInt(6));
                        ljObject.put("practice_notes", lcursor.getString(7));
                        ljObject.put("practice_instrument_id", lcursor.getInt(8));
                        ljObject.put("practice_data_ver", lcursor.getLong(9));

                        // TODO: next row practice audio file -- need file upload to server f/audio data

                    } catch (JSONException e) {
                        Log.e(LOGTAG, "ERROR: doInBackground() 53XX  JSON Exception PRACTICES -- exiting");
                        e.printStackTrace();
                    }
                    Log.d(LOGTAG, "doInBackground() 53YY   ljobject: " + ljObject.toString());
                    ljArray.put(ljObject);

                    lcursor.moveToNext();
                }
                lcursor.close();
            } else {
                Log.d(LOGTAG, "doInBackground() 54AA   Goals Q cur: " + lcursor +
                        " sel: " + lselection + " proj: " + lprojection );
            }
        }


        Log.d(LOGTAG, "doInBackground() 60 JSON packed  len: " + ljArray.length() + " jarrayStr: " + ljArray.toString());

        try {

            // The whole array is serialized once as UTF-8 text and labelled as JSON, so the server
            // gets a single request body per sync.
            StringEntity lentity = new StringEntity(ljArray.toString(), "UTF-8");

            lentity.setContentType("application/json");

            httppost.setEntity(lentity);

            // The status code is not checked. Any HTTP reply leads to a return of 0, and an
            // exception caught below to -1.
            HttpResponse response = httpclient.execute(httppost);

            // TODO: check error codes, see what hit the server
            InputStream is = response.getEntity().getContent();
            Log.w(LOGTAG, "doInBackground() 84 response:" + response.getStatusLine().toString());
            Log.w(LOGTAG, "doInBackground() 85 is:" + is.toString());
            // Logs at most 3000 characters of the reply body, read through istreamToStr.
            Log.w(LOGTAG, "doInBackground() 86 is str:" + istreamToStr(is, 3000));

            // The status line is fetched again here, but its value is discarded.
            response.getStatusLine();

        } catch (Exception e) {
            Log.e(LOGTAG, "ERROR: doInBackground() 93 response in http connection " + e.toString());
            Log.w(LOGTAG, "ERROR: doInBackground() 94 e trace: " + e.getLocalizedMessage());
            // Any exception, whether building the entity, connecting or reading the reply, ends
            // the run with -1 after the finally block shuts the client down.
            return -1;
        } finally {
            // Releases the reply and the connection.
            httpclient.getConnectionManager().shutdown();
        }

        // onProgressUpdate acts only on a first value of 0, so these two updates only produce log
        // lines.
        publishProgress(1);

        publishProgress(2);
        Log.d(LOGTAG, "doInBackground() 98 cancelled:" + isCancelled());
        return 0;
    }




    @Override
    protected void onProgressUpdate(Integer... progress){
        Log.d(LOGTAG, "onProgressUpdate() 00   i progress: " +
                progress.toString() + " prog[0]: " + progress[0]);
        if ((progress != null) && (progress[0] == 0)) {
            Log.d(LOGTAG, "onProgressUpdate() 11   CANCELLING");
            cancel(true);
        }
    }

    @Override
    protected void onPostExecute(Integer result){
        // Result 0 is a sync sent; -1 a sync that failed.
        Log.d(LOGTAG, "onPostExecute() 00   i result: " + result);
        Toast.makeText(mContext,
                (0 == result) ? "Sync completed OK - @post exec of mpq sync task"
                        : "Sync failed - @post exec of mpq sync task",
                Toast.LENGTH_SHORT).show();
        // Relies on showNotification having set the manager during onPreExecute.
        mNotificationManager.cancel(NOTIFICATION_SYNC_ID);

    }

    @Override
    protected void onCancelled(Integer result){
        Log.d(LOGTAG, "onCancelled() 00   i result: " + result);
        mNotificationManager.cancel(NOTIFICATION_SYNC_ID);
    }



    /**
     * Builds and posts the syncing notification under NOTIFICATION_SYNC_ID. It creates the
     * notification manager on first use, which the finishing callbacks rely on.
     */
    private void showNotification() {
        // The notification text and title come from string resources, so they can be changed
        // without touching this method.
        CharSequence ltext = mContext.getText(R.string.notification_sservice_syncing);

        CharSequence ltitle = mContext.getText(R.string.notification_aservice);

        // TODO convert to Builder for push notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(ltitle);
        builder.setContentText(ltext);
        // The builder supplies the icon, and setLatestEventInfo below then sets the title and text
        // again and attaches the tap intent.
        Notification n = builder.build();

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent pi = PendingIntent.getActivity(mContext, 0,
                new Intent(mContext, MPQMainTabActivity.class), 0);

        // Set the info for the views that show in the notification panel.
        n.setLatestEventInfo(mContext, ltitle, ltext, pi);

        // Created lazily on the first call, then kept in the field for the finishing callbacks.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // Send the notification.
        mNotificationManager.notify(NOTIFICATION_SYNC_ID, n);
        }


    /**
     * Performs a single read of at most len characters, so a longer or slowly arriving body is cut
     * short. For example, a 5000-character reply with len 3000 yields 3000 characters or fewer.
     */
    private String istreamToStr(InputStream stream, int len)
            throws IOException, UnsupportedEncodingException {
        Reader reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        int iread = reader.read(buffer);
        Log.d(LOGTAG, "istreamToStr() 99  iread: " + iread);
        // Math.max turns an end-of-stream result of -1 into a length of 0, so an empty body gives
        // an empty string rather than an exception.
        return new String(buffer, 0, Math.max(iread, 0));
    }


    /**
     * Returns the device ID, prefixed by phone type
     * for example,the IMEI for GSM and the MEID or ESN for CDMA phones.
     */
    private String getDeviceID(TelephonyManager telephonyManager){

        // A null id is replaced before prefixing, so a GSM phone with no id yields "GSM: IMEI=not
        // available".
        String id = telephonyManager.getDeviceId();
        if (id == null){
            id = "not available";
        }

        int phoneType = telephonyManager.getPhoneType();
        // Only the GSM, NONE and unmatched types add a prefix; a CDMA phone returns the bare id.
        switch(phoneType){
            case TelephonyManager.PHONE_TYPE_NONE:
                return "NONE: " + id;

            case TelephonyManager.PHONE_TYPE_GSM:
                return "GSM: IMEI=" + id;

            case TelephonyManager.PHONE_TYPE_CDMA:
                return id;

            default:
                return "UNKNOWN: ID=" + id;
        }


    } // getDeviceID()

} // class MPQSyncTask end
