/*
 * Tests the WaveformView on the Detail tab: loading a recorded file, drawing it, tap to seek,
 * pinch zoom and drag scroll. Each test writes a WAV file, adds a session pointing at it, opens it
 * from the list and waits in awaitWaveform until the view exists and has its sound file. Native
 * graphics mode lets the view be drawn into a bitmap whose pixel colours are counted.
 */
package org.dorrerio.mpq.mpq_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.dorrerio.mpq.audio_service.MPQAudioService;
import org.dorrerio.mpq.audio_service.WaveformView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaveformTest {

    private final MPQHost host = new MPQHost();

    /**
     * Counts the pixels of column x that exactly equal the colour.
     */
    private static int colouredPixels(Bitmap bm, int x, int colour) {
        int n = 0;
        for (int y = 0; y < bm.getHeight(); y++) {
            n += bm.getPixel(x, y) == colour ? 1 : 0;
        }
        return n;
    }

    private void awaitWaveform(MPQMainTabActivity act) {
        // The view may not exist yet, so the lookup is null-checked before asking whether the file
        // has loaded; polls up to 5 s.
        host.await("waveform", 5000, () -> act.findViewById(R.id.wave_form) != null
                && ((WaveformView) act.findViewById(R.id.wave_form)).hasSoundFile());
    }

    @Test
    public void loadsDrawsZoomsAndSeeksOnTap() throws Exception {
        MPQHost.writeWav("mpq/w.wav", 4000, 2000);
        long w = host.addSession("/mpq/w.wav", 1000);
        MPQMainTabActivity act = Ui.start(host);
        Ui.clickRow(act, w);
        awaitWaveform(act);
        WaveformView view = (WaveformView) act.findViewById(R.id.wave_form);
        assertEquals(MPQAudioService.FLG_SRV_STATE_READY, host.service.getStateBnd());

        // 4 s at 11025 Hz in frames of 1024 samples, one pixel each.
        assertEquals(44, view.maxPos());
        Bitmap bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bm));
        int colour = act.getResources().getColor(R.drawable.waveform_selected);
        int loud = colouredPixels(bm, 10, colour);
        int silent = colouredPixels(bm, 35, colour);
        // Column 10 must be more than half coloured and column 35 have at most two coloured
        // pixels.
        assertTrue("loud " + loud + " silent " + silent, loud > view.getHeight() / 2 && silent <= 2);

        // At one 1024-sample frame per pixel, x = 25 is 25600 / 11025 ≈ 2.32 s, shown as 00:00:02.
        Ui.tap(view, 25);
        host.deliver();
        assertEquals(view.pixelsToMillisecs(25), host.service.getFilePosMSBnd());
        assertEquals("00:00:02/", Ui.text(act, R.id.label_cursor_counter));

        long down = SystemClock.uptimeMillis();
        Ui.touch(view, down, MotionEvent.ACTION_DOWN, 60);
        // Pointer index 1 goes down at 260, 200 px from the first pointer.
        Ui.touch(view, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 260);
        Ui.touch(view, down, MotionEvent.ACTION_MOVE, 40, 280);
        // The pointers end at -40 and 360, 400 px apart, twice the starting spread.
        Ui.touch(view, down, MotionEvent.ACTION_MOVE, -40, 360);
        Ui.touch(view, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -40, 360);
        Ui.touch(view, down, MotionEvent.ACTION_UP, -40);
        host.deliver();
        // One zoom step doubles the frames across the width: 44 becomes 88.
        assertEquals(1, view.getZoomLevel());
        assertEquals(88, view.maxPos());
    }

    @Test
    public void dragScrollsTheWaveformAfterTheScreenStopsAndStartsAgain() throws Exception {
        MPQHost.writeWav("mpq/w.wav", 4000, 2000);
        long w = host.addSession("/mpq/w.wav", 1000);
        ActivityController<MPQMainTabActivity> screen = Robolectric.buildActivity(MPQMainTabActivity.class).setup();
        MPQMainTabActivity act = screen.get();
        host.deliver();
        Ui.clickRow(act, w);
        awaitWaveform(act);
        // A full stop and start cycle runs before the drag, which must still reach the view.
        screen.pause().stop().restart().start().resume();
        host.deliver();
        WaveformView view = (WaveformView) act.findViewById(R.id.wave_form);
        long down = SystemClock.uptimeMillis();
        Ui.touch(view, down, MotionEvent.ACTION_DOWN, 60);
        Ui.touch(view, down, MotionEvent.ACTION_MOVE, 20);
        // The drag moves from x = 60 to x = 20, so the offset becomes 40.
        assertEquals(40, view.getOffset());
    }
}
