/*
 * Robolectric tests drive the main activity through menu items, buttons, rows and context items.
 * They check the audio service's state, the WAV and meta files on external storage, and the
 * practice rows in the content provider. MPQHost runs the real service, feeds it a tone
 * microphone, and paces playback in real time. Its deliver, run and await methods advance the main
 * looper and wall-clock time so the worker threads make progress between assertions. Row values
 * are read back through row, whose three entries are total length in ms, noise length in ms and
 * audio size in KB.
 */
package org.dorrerio.mpq.mpq_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContentUris;
import android.database.Cursor;
import android.media.AudioRecord;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.dorrerio.mpq.audio_service.MPQAudioService;
import org.dorrerio.mpq.audio_service.WaveformView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own host, service and
     * microphone source.
     */
    private final MPQHost host = new MPQHost();
    /**
     * File names the app stores as /mpq/... are resolved under this folder.
     */
    private final File sd = Environment.getExternalStorageDirectory();

    /**
     * Entries follow the projection order: [0] total length, [1] noise length, [2] audio KB.
     */
    private long[] row(long id) {
        Cursor c = host.app.getContentResolver().query(
                ContentUris.withAppendedId(SessionsDBProvider.SessionsDB.CONTENT_PRACTICES_URI, id),
                new String[] {"practice_length_total", "practice_length_noise", "practice_audio_file_KB"},
                null, null, null);
        long[] r = {c.getLong(0), c.getLong(1), c.getLong(2)};
        c.close();
        return r;
    }

    private void awaitState(int state) {
        // Polls the bound service's state through deliver, failing after 5 seconds.
        host.await("service state " + state, 5000, () -> host.service.getStateBnd() == state);
    }

    @Test
    public void newPracticeRecordsPausesStopsAndAnalyses() throws Exception {
        MPQMainTabActivity act = Ui.start(host);
        shadowOf(act).clickMenuItem(R.id.menu_session_add);
        awaitState(MPQAudioService.FLG_SRV_STATE_REC);
        String name = host.service.getFilenameBnd();
        // The digit groups are an 8-digit date and a 6-digit time.
        assertTrue(name, name.matches("/mpq/session_\\d{8}_\\d{6}\\.wav"));
        // About 1.5 seconds of tone at the microphone's real-time pace before the pause.
        host.run(1500);
        Ui.click(act, R.id.buttonAUI_TC);
        host.deliver();
        assertEquals(MPQAudioService.FLG_SRV_STATE_PAUSE_REC, host.service.getStateBnd());
        // While recording is paused, the transport button offers Rec again.
        assertEquals("Rec", Ui.text(act, R.id.buttonAUI_TC));
        host.run(1000);
        Ui.click(act, R.id.buttonAUI_TC);
        host.deliver();
        assertEquals(MPQAudioService.FLG_SRV_STATE_REC, host.service.getStateBnd());
        host.run(1000);
        Ui.click(act, R.id.buttonAUI_STOP);
        // Stopping ends in READY only after the recording is finished.
        awaitState(MPQAudioService.FLG_SRV_STATE_READY);

        File wav = new File(sd, name);
        long ms;
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            // The canonical 44-byte WAV header.
            byte[] h = new byte[44];
            f.readFully(h);
            assertEquals("RIFF", new String(h, 0, 4));
            // Byte 32 is the low byte of block align; 2 is one 16-bit mono sample per frame.
            assertEquals("block align", 2, h[32]);
            // Little-endian data chunk size, which must equal everything after the header.
            int data = (h[40] & 0xff) | (h[41] & 0xff) << 8 | (h[42] & 0xff) << 16 | (h[43] & 0xff) << 24;
            assertEquals(f.length() - 44, data);
            // Two bytes per sample at RATE samples per second: 66150 bytes are 33075 samples, 3000
            // ms at 11025 Hz.
            ms = data / 2 * 1000L / MPQHost.RATE;
        }
        // The paused second is not recorded.
        assertTrue("recorded " + ms, ms > 1500 && ms < 3200);
        // The recorded session is expected to be row 1 of the fresh database.
        long id = 1;
        // A total length above 0 shows that analysis has written the row.
        host.await("analysis", 5000, () -> row(id)[0] > 0);
        long[] r = row(id);
        assertTrue(Math.abs(r[0] - ms) < 100);
        // Noise time must be positive and no more than the total.
        assertTrue("noise " + r[1], r[1] > 0 && r[1] <= r[0]);
        // Stored size is the file length integer-divided by 1024.
        assertEquals(wav.length() / 1024, r[2]);
        // The meta path maps /mpq/session_x.wav to /mpq/meta_dir/session_x.meta.
        assertTrue(new File(sd, name.replace(".wav", "").replace("/mpq/", "/mpq/meta_dir/") + ".meta").isFile());
        host.deliver();
        assertEquals(SessionsDBProvider.SessionsDB.longSessionMSecString(r[0]), Ui.text(act, R.id.detail_text_length));
        act.mTabHost.setCurrentTabByTag("Sessions");
        host.deliver();
        // The Sessions list row ends with the same formatted length and noise time.
        assertTrue(Ui.row(act, id), Ui.row(act, id).endsWith(
                "Len: " + SessionsDBProvider.SessionsDB.longSessionMSecString(r[0])
                + " | Noise: " + SessionsDBProvider.SessionsDB.longSessionMSecString(r[1])));
    }

    @Test
    public void openShowsReadyWithAudioAndDisplayWithOnlyMetaFile() throws Exception {
        // a.wav is 3 seconds of tone, and b.wav is 2 seconds with 1 second loud.
        File wav = MPQHost.writeWav("mpq/a.wav", 3000, 3000);
        long a = host.addSession("/mpq/a.wav", 1000);
        MPQHost.writeWav("mpq/b.wav", 2000, 1000);
        long b = host.addSession("/mpq/b.wav", 2000);
        MPQMainTabActivity act = Ui.start(host);
        Ui.contextItem(act, R.id.slcontext_aa, a);
        host.await("analysis", 5000, () -> row(a)[0] > 0);
        // Leaves a with its meta file and its analysed row but no audio.
        assertTrue(wav.delete());

        Ui.clickRow(act, b);
        awaitState(MPQAudioService.FLG_SRV_STATE_READY);
        assertEquals("/mpq/b.wav", host.service.getFilenameBnd());
        // In READY, the practice toggle reads as the backup action.
        assertEquals("Backup DB to SD", Ui.text(act, R.id.buttonPracticeToggle));

        // a has the earlier date stamp, and Prev moves the detail view to it; without its audio
        // the service goes to DISPLAY.
        Ui.click(act, R.id.buttonDetailScrollPrev);
        host.await("display", 5000, () -> host.service.getStateBnd() == MPQAudioService.FLG_SRV_STATE_DISPLAY);
        assertEquals("/mpq/a.wav", host.service.getFilenameBnd());
        // The total comes from a's analysed 3-second length, as hh:mm:ss.
        assertEquals("00:00:03", Ui.text(act, R.id.label_total_counter));
        // The transport button is disabled while there is no audio to play.
        assertFalse(act.findViewById(R.id.buttonAUI_TC).isEnabled());
    }

    @Test
    public void playPausesResumesSeeksAndStops() throws Exception {
        MPQHost.writeWav("mpq/p.wav", 6000, 6000);
        long p = host.addSession("/mpq/p.wav", 1000);
        MPQMainTabActivity act = Ui.start(host);
        Ui.clickRow(act, p);
        awaitState(MPQAudioService.FLG_SRV_STATE_READY);

        Ui.click(act, R.id.buttonAUI_TC);
        host.deliver();
        assertEquals(MPQAudioService.FLG_SRV_STATE_PLAY, host.service.getStateBnd());
        // About a second in, since the host's AudioTrack listener sleeps for each buffer's
        // duration.
        host.await("position label", 5000, () -> Ui.text(act, R.id.label_cursor_counter).equals("00:00:01/"));
        assertEquals("00:00:06", Ui.text(act, R.id.label_total_counter));

        Ui.click(act, R.id.buttonAUI_TC);
        host.deliver();
        assertEquals(MPQAudioService.FLG_SRV_STATE_PAUSE_PLAY, host.service.getStateBnd());
        // The buffer that was being written when the pause came still counts.
        host.run(800);
        // Read only after the first wait so the last buffer has landed; the second wait shows the
        // position stays put while paused.
        long paused = host.service.getFilePosMSBnd();
        host.run(800);
        assertEquals(paused, host.service.getFilePosMSBnd());

        Ui.click(act, R.id.buttonAUI_TC);
        host.deliver();
        assertEquals(MPQAudioService.FLG_SRV_STATE_PLAY, host.service.getStateBnd());
        WaveformView view = (WaveformView) act.findViewById(R.id.wave_form);
        // The waveform loads asynchronously, and millisecsToPixels needs its sound file.
        host.await("waveform", 5000, view::hasSoundFile);
        Ui.tap(view, view.millisecsToPixels(4000) + 1);
        host.await("seek", 5000, () -> Ui.text(act, R.id.label_cursor_counter).equals("00:00:04/"));

        Ui.click(act, R.id.buttonAUI_STOP);
        awaitState(MPQAudioService.FLG_SRV_STATE_READY);
        // After stop, the same file stays loaded and the button offers Play again.
        assertEquals("/mpq/p.wav", host.service.getFilenameBnd());
        assertEquals("Play", Ui.text(act, R.id.buttonAUI_TC));
    }

    @Test
    public void deleteFromListRemovesRowAudioAndMetaFile() throws Exception {
        File wav = MPQHost.writeWav("mpq/d.wav", 1000, 1000);
        // The meta path matches the one the app derives from /mpq/d.wav.
        File meta = new File(sd, "mpq/meta_dir/d.meta");
        meta.getParentFile().mkdirs();
        assertTrue(meta.createNewFile());
        long d = host.addSession("/mpq/d.wav", 1000);
        // k has a row but no audio file on storage.
        long k = host.addSession("/mpq/k.wav", 2000);
        MPQMainTabActivity act = Ui.start(host);
        Ui.contextItem(act, R.id.slcontext_delete, d);
        host.deliver();
        assertFalse(wav.exists());
        assertFalse(meta.exists());
        // Only k's row is left in the list.
        assertEquals(1, ((android.widget.ListView) act.findViewById(R.id.listview)).getCount());
        Ui.position(act, k);
    }

    @Test
    public void analysisPastAudioMaxDeletesOldestAudioOnly() throws Exception {
        // With pref_audiomax at "1" and the old row's 3000 KB, the stored audio is over the limit
        // when the new session is analysed.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("pref_audiomax", "1").commit();
        File old = MPQHost.writeWav("mpq/old.wav", 1000, 1000);
        long o = host.addSession("/mpq/old.wav", 1000);
        android.content.ContentValues kb = new android.content.ContentValues();
        // Sets the old row's recorded size well above its 1-second file.
        kb.put("practice_audio_file_KB", 3000);
        host.app.getContentResolver().update(
                ContentUris.withAppendedId(SessionsDBProvider.SessionsDB.CONTENT_PRACTICES_URI, o), kb, null, null);
        // 2 seconds of audio with 1 second of tone.
        File fresh = MPQHost.writeWav("mpq/new.wav", 2000, 1000);
        long n = host.addSession("/mpq/new.wav", 2000);
        MPQMainTabActivity act = Ui.start(host);
        Ui.contextItem(act, R.id.slcontext_aa, n);
        host.await("trim", 5000, () -> !old.exists());
        host.deliver();
        // The old row stays, with its audio size reset to 0.
        assertEquals(0, row(o)[2]);
        assertEquals(fresh.length() / 1024, row(n)[2]);
        // Total length within 40 ms of 2000.
        assertEquals(2000, row(n)[0], 40);
        // The loud second, and the quiet half second after it that the noise time limit keeps.
        assertEquals(1500, row(n)[1], 40);
        assertTrue(fresh.exists());
        // The new session keeps both its audio and its meta file.
        assertTrue(new File(sd, "mpq/meta_dir/new.meta").isFile());
    }

    @Test
    public void practiceButtonWhenReadyBacksUpDatabaseBesideAudio() throws Exception {
        MPQHost.writeWav("mpq/r.wav", 1000, 1000);
        long r = host.addSession("/mpq/r.wav", 1000);
        MPQMainTabActivity act = Ui.start(host);
        Ui.contextItem(act, R.id.slcontext_aa, r);
        host.await("analysis", 5000, () -> row(r)[0] > 0);
        Ui.clickRow(act, r);
        awaitState(MPQAudioService.FLG_SRV_STATE_READY);
        // In READY this button copies the practice database into meta_dir.
        Ui.click(act, R.id.buttonPracticeToggle);
        File backup = new File(sd, "mpq/meta_dir/mpq_practices.db");
        assertTrue(backup.isFile());
        // The backup has the same size as the app's database file.
        assertEquals(act.getDatabasePath("mpq_practices.db").length(), backup.length());
        // The toast shows the backup's path.
        assertEquals(backup.toString(), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stickyRestartAndFailedPlaybackOrRecordingLeaveTheServiceReady() throws Exception {
        // After the system kills the service, it starts it again with no intent.
        assertEquals(Service.START_STICKY, host.service.onStartCommand(null, Service.START_FLAG_RETRY, 1));

        File bad = new File(sd, "mpq/bad.wav");
        bad.getParentFile().mkdirs();
        // 400 zero bytes, with no RIFF header.
        Files.write(bad.toPath(), new byte[400]);
        long b = host.addSession("/mpq/bad.wav", 1000);
        MPQMainTabActivity act = Ui.start(host);
        Ui.clickRow(act, b);
        awaitState(MPQAudioService.FLG_SRV_STATE_READY);
        // Playing the unreadable file must drop back to READY with the button offering Play.
        Ui.click(act, R.id.buttonAUI_TC);
        awaitState(MPQAudioService.FLG_SRV_STATE_READY);
        assertEquals("Play", Ui.text(act, R.id.buttonAUI_TC));

        // A microphone that reports an error on every read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        // Starting a session with the failing microphone must also end in READY.
        shadowOf(act).clickMenuItem(R.id.menu_session_add);
        host.deliver();
        awaitState(MPQAudioService.FLG_SRV_STATE_READY);
        // The new session's file name is still set after the failed recording.
        assertTrue(host.service.getFilenameBnd(), host.service.getFilenameBnd().startsWith("/mpq/session_"));
    }
}
