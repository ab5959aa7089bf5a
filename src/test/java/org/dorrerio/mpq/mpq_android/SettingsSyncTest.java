/*
 * Tests Sync now on the settings screen against a stub sync server run in a separate JVM.
 * startServer launches it and waits for its first output line, openSettingsFromMenu reaches
 * MPQSettings through the main screen's menu, and clickSyncNow clicks the sync preference's list
 * row. The test then waits until the syncing notification is gone before reading, through kept(),
 * what the server received. The server process is destroyed after each test that started it.
 */
package org.dorrerio.mpq.mpq_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsSyncTest {

    private final MPQHost host = new MPQHost();
    private Process server;

    @After
    public void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    private void startServer() throws Exception {
        // Runs the stub source file with the current JDK's java launcher in single-file source
        // mode; stderr is merged into stdout so one stream carries all output.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/sync/MPQSyncServer.java").redirectErrorStream(true).start();
        // Blocks until the server prints its first line, so no sync is attempted before it is
        // listening.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    private JSONObject kept() throws Exception {
        // Fetches, from the URL in the app's sync_recv_url string, the JSON the stub server kept
        // from the last sync.
        try (InputStream in = new URL(host.app.getString(R.string.sync_recv_url)).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private MPQSettings openSettingsFromMenu() {
        MPQMainTabActivity act = Ui.start(host);
        shadowOf(act).clickMenuItem(R.id.menu_settings);
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(MPQSettings.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start request, so the recorded intent is used to build and
        // set up the settings activity.
        MPQSettings settings = Robolectric.buildActivity(MPQSettings.class, started).setup().get();
        host.deliver();
        return settings;
    }

    private static void clickSyncNow(MPQSettings settings) {
        ListView list = settings.getListView();
        for (int pos = 0; pos < list.getCount(); pos++) {
            // The row is matched by identity against the preference object, so the click does not
            // depend on where the preference sits in the list.
            if (list.getAdapter().getItem(pos) == settings.findPreference("pref_sync")) {
                list.performItemClick(null, pos, 0);
                return;
            }
        }
        throw new AssertionError("no Sync now preference");
    }

    private boolean syncNotified() {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Any posted notification counts as a sync still running.
        return !shadowOf(nm).getAllNotifications().isEmpty();
    }

    @Test
    public void syncNowSendsMetaGoalsInstrumentsAndPractices() throws Exception {
        startServer();
        host.addSession("/mpq/a.wav", 1000);
        host.addSession("/mpq/b.wav", 2000);
        TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // A fixed device id makes the reported device string predictable.
        shadowOf(tm).setDeviceId("356938035643809");
        MPQSettings settings = openSettingsFromMenu();
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("pref_userid", "ana").commit();

        clickSyncNow(settings);
        // Waits up to 10 s for the notification to clear, which marks the end of the sync.
        host.await("sync", 10000, () -> !syncNotified());

        JSONObject kept = kept();
        JSONObject meta = kept.getJSONObject("meta");
        assertEquals("ana", meta.getString("sync_userid"));
        assertEquals("GSM: IMEI=356938035643809", meta.getString("sync_device"));
        assertEquals(19, meta.getInt("sync_dbver"));
        // Default data gives one goal and two instruments; practices are keyed by row id, so the
        // second session added is under "2".
        assertEquals(1, kept.getJSONObject("scrud_object_goals").length());
        assertEquals(2, kept.getJSONObject("scrud_object_instruments").length());
        assertEquals("/mpq/b.wav",
                kept.getJSONObject("scrud_object_practices").getJSONObject("2").getString("practice_audio_file"));
        // The sync table keeps the user and device that were sent.
        Cursor c = host.app.getContentResolver().query(SessionsDBProvider.SessionsDB.CONTENT_SYNC_URI,
                new String[] {"sync_userid", "sync_device"}, null, null, null);
        assertEquals("ana", c.getString(0));
        assertEquals("GSM: IMEI=356938035643809", c.getString(1));
        c.close();
        // The syncing notification opens the app.
        assertNotNull(PendingIntent.getActivity(host.app, 0,
                new Intent(host.app, MPQMainTabActivity.class), PendingIntent.FLAG_NO_CREATE));
    }

    @Test
    public void syncWithoutNetworkIsCancelledAndSendsNothing() throws Exception {
        startServer();
        // With the network off the sync is cancelled before sending: a toast says so, the kept
        // meta is empty and no practices arrive.
        host.setNetwork(false);
        MPQSettings settings = openSettingsFromMenu();
        clickSyncNow(settings);
        host.await("cancel", 10000, () -> !syncNotified());
        assertEquals("MPQ: ERROR - no network connection.  Enable WIFI, and try again.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("{}", kept().getJSONObject("meta").toString());
        assertNull(kept().optJSONObject("scrud_object_practices"));
    }
}
