/*
 * Tests the Summary tab's bar chart of recent practice minutes and its practice button. addSession
 * inserts a practice with only a date and a length, and showSummary switches to the Summary tab
 * and returns the chart container, whose children are the bars and whose own height is the full
 * bar height. The practice button test polls the bound audio service's state to follow recording
 * start and stop.
 */
package org.dorrerio.mpq.mpq_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.ViewGroup;

import org.dorrerio.mpq.audio_service.MPQAudioService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SummaryTest {

    private final MPQHost host = new MPQHost();

    private void addSession(long date, long minutes) {
        ContentValues val = new ContentValues();
        val.put("practice_date_stamp", date);
        // Adds 59 s to the whole minutes; the height checks use whole minutes, so the chart must
        // drop the seconds, e.g. 10 min 59 s counts as 10.
        val.put("practice_length_total", minutes * 60000 + 59000);
        host.app.getContentResolver().insert(SessionsDBProvider.SessionsDB.CONTENT_PRACTICES_URI, val);
    }

    private ViewGroup showSummary(MPQMainTabActivity act) {
        act.mTabHost.setCurrentTabByTag("Summary");
        host.deliver();
        return (ViewGroup) act.findViewById(R.id.recent_practice_chart);
    }

    @Test
    public void chartShowsRecentMinutesOldestFirstInProportion() {
        // Inserted out of date order: by date the minutes are 10, 30, 20, and the bars must come
        // in that order scaled against the largest, 30.
        addSession(3000, 20);
        addSession(1000, 10);
        addSession(2000, 30);
        ViewGroup chart = showSummary(Ui.start(host));
        assertEquals(3, chart.getChildCount());
        int full = chart.getLayoutParams().height;
        assertEquals(full * 10 / 30, chart.getChildAt(0).getLayoutParams().height);
        assertEquals(full, chart.getChildAt(1).getLayoutParams().height);
        assertEquals(full * 20 / 30, chart.getChildAt(2).getLayoutParams().height);
    }

    @Test
    public void chartKeepsTheSevenMostRecentSessions() {
        for (int i = 1; i <= 9; i++) {
            // Session i has date i*1000 and i minutes, so the seven newest are 3 to 9 and the
            // first bar is 3/9 of the full 9-minute bar.
            addSession(i * 1000, i);
        }
        ViewGroup chart = showSummary(Ui.start(host));
        assertEquals(7, chart.getChildCount());
        int full = chart.getLayoutParams().height;
        assertEquals(full * 3 / 9, chart.getChildAt(0).getLayoutParams().height);
        assertEquals(full, chart.getChildAt(6).getLayoutParams().height);
    }

    @Test
    public void emptyDatabaseShowsEmptyChart() {
        assertEquals(0, showSummary(Ui.start(host)).getChildCount());
    }

    @Test
    public void practiceButtonStartsRecordingANewSession() {
        MPQMainTabActivity act = Ui.start(host);
        showSummary(act);
        Ui.click(act, R.id.buttonPractice);
        // Polls up to 5 s until the service reports recording.
        host.await("recording", 5000, () -> host.service.getStateBnd() == MPQAudioService.FLG_SRV_STATE_REC);
        assertEquals("Detail", act.mTabHost.getCurrentTabTag());
        Cursor c = act.getContentResolver().query(SessionsDBProvider.SessionsDB.CONTENT_PRACTICES_URI,
                new String[] {"practice_audio_file"}, null, null, null);
        assertEquals(1, c.getCount());
        // The new practice row's audio path is the file the service records to.
        assertEquals(c.getString(0), host.service.getFilenameBnd());
        c.close();
        Ui.click(act, R.id.buttonAUI_STOP);
        host.await("ready", 5000, () -> host.service.getStateBnd() == MPQAudioService.FLG_SRV_STATE_READY);
        // After stop the service is ready again and its file stays under /mpq/session_.
        assertTrue(host.service.getFilenameBnd().startsWith("/mpq/session_"));
    }
}
