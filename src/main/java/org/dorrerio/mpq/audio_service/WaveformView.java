/*
 * Keeps every position (selection bounds, playback marker and scroll offset) in pixels of the
 * whole waveform at the current zoom level, so a zoom change rescales each of them by the ratio of
 * pixels per frame. setSoundFile resets that state and clears the heights, and until
 * recomputeHeights builds them a draw runs only the listener callback. The owner pushes positions
 * in through setParameters and setPlayback and reads them back through the getters. Each touch
 * goes first to the pinch detector, then to the fling detector, and only what neither consumes
 * reaches the listener as a raw touch.
 */
package org.dorrerio.mpq.audio_service;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.ringdroid.soundfile.CheapSoundFile;

import org.dorrerio.mpq.mpq_android.R;

/**
 * Draws the frame gains of a sound file as vertical lines scaled to the view's height, scrolled
 * by an offset in pixels, with the selection from start to end and the playback position marked.
 * Converts between pixels and time at the current zoom level, and hands touches, flings and zoom
 * gestures to its WaveformListener. Every draw ends with waveformDraw.
 */
public class WaveformView extends View {

    /**
     * The x values are view coordinates as the MotionEvent reports them, and vx is the
     * GestureDetector fling velocity in pixels per second.
     */
    public interface WaveformListener {
        void waveformTouchStart(float x);
        void waveformTouchMove(float x);
        void waveformTouchEnd();
        void waveformFling(float vx);
        void waveformDraw();
        void waveformZoomIn();
        void waveformZoomOut();
    }

    // Pixels per sound file frame at each zoom level, from the widest view to the closest.
    private static final int[] PIXELS_PER_FRAME = {1, 2, 4, 8};
    // A pinch must change its span by this factor to zoom one level.
    private static final float ZOOM_STEP_SPAN = 1.5f;

    /**
     * Created once in the constructor; the border and playback paints get their stroke width only
     * in recomputeHeights.
     */
    private final Paint mSelectedLinePaint;
    private final Paint mUnselectedLinePaint;
    private final Paint mBorderLinePaint;
    private final Paint mPlaybackLinePaint;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;

    /**
     * Must be set before the view gets touches or gestures, which call it directly; onDraw skips
     * it while it is null.
     */
    private WaveformListener mListener;
    private CheapSoundFile mSoundFile;
    // Frame gains relative to the loudest frame, 0 to 1.
    private float[] mHeights;
    private int mZoomLevel;
    /**
     * Waveform pixel shown at the view's left edge.
     */
    private int mOffset;
    private int mSelectionStart;
    private int mSelectionEnd;
    private int mPlaybackPos = -1;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = getResources();
        mSelectedLinePaint = linePaint(res.getColor(R.drawable.waveform_selected));
        mUnselectedLinePaint = linePaint(res.getColor(R.drawable.waveform_unselected));
        mBorderLinePaint = linePaint(res.getColor(R.drawable.selection_border));
        mPlaybackLinePaint = linePaint(res.getColor(R.drawable.playback_indicator));

        // Only the horizontal velocity is passed on; returning true makes onTouchEvent stop before
        // the raw touch callbacks.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                mListener.waveformFling(vx);
                return true;
            }
        });
        mScaleGestureDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Span at the last zoom step, so each further factor of 1.5 in the same pinch gives
            // one more step: starting at 100, zoom in passes 150, the reference moves to that
            // span, and the next step needs about 1.5 times it again.
            private float mSpan;

            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                mSpan = d.getCurrentSpan();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                if (d.getCurrentSpan() > mSpan * ZOOM_STEP_SPAN) {
                    mListener.waveformZoomIn();
                    mSpan = d.getCurrentSpan();
                } else if (d.getCurrentSpan() * ZOOM_STEP_SPAN < mSpan) {
                    mListener.waveformZoomOut();
                    mSpan = d.getCurrentSpan();
                }
                return false;
            }
        });
    }

    /**
     * Aliased line paint in the given colour; its stroke width stays the Paint default until
     * recomputeHeights sets it.
     */
    private static Paint linePaint(int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setColor(color);
        return paint;
    }

    public void setListener(WaveformListener listener) {
        mListener = listener;
    }

    /**
     * Must be followed by recomputeHeights before the waveform is drawn; the selection starts as
     * the whole file at zoom level 0.
     */
    public void setSoundFile(CheapSoundFile soundFile) {
        mSoundFile = soundFile;
        mHeights = null;
        mZoomLevel = 0;
        mOffset = 0;
        mPlaybackPos = -1;
        mSelectionStart = 0;
        // Comes after the zoom reset because maxPos reads mZoomLevel; at level 0 it equals the
        // frame count.
        mSelectionEnd = maxPos();
    }

    public boolean hasSoundFile() {
        return mSoundFile != null;
    }

    /**
     * Scales the gains to the loudest frame; the density sets the width of the marker lines.
     * Without a sound file there is nothing to draw.
     */
    public void recomputeHeights(float density) {
        // A missing file gives an empty array rather than null, so onDraw draws no columns but
        // still draws the markers.
        int[] gains = mSoundFile == null ? new int[0] : mSoundFile.getFrameGains();
        // Starting at 1 keeps an all-silent file from dividing by zero; gains {0, 5, 10} become
        // heights {0, 0.5, 1}.
        int max = 1;
        for (int gain : gains) {
            max = Math.max(max, gain);
        }
        mHeights = new float[gains.length];
        for (int i = 0; i < gains.length; i++) {
            mHeights[i] = gains[i] / (float) max;
        }
        // A density of 1.5, for example, gives markers 3 pixels wide.
        mBorderLinePaint.setStrokeWidth(2 * density);
        mPlaybackLinePaint.setStrokeWidth(2 * density);
        invalidate();
    }

    /** The width of the whole waveform in pixels at the current zoom level. */
    public int maxPos() {
        // 1000 frames at level 2, with 4 pixels per frame, give 4000 pixels.
        return mSoundFile == null ? 0 : mSoundFile.getNumFrames() * PIXELS_PER_FRAME[mZoomLevel];
    }

    /**
     * Changes the zoom level, scaling the markers and keeping the view's centre in place as far as
     * the waveform reaches.
     */
    public void setZoomLevel(int level) {
        // Out-of-range levels are pinned, so zoomIn at the top level rescales by 4/4 and changes
        // nothing.
        level = Math.max(0, Math.min(PIXELS_PER_FRAME.length - 1, level));
        // Read before mZoomLevel is overwritten.
        int from = PIXELS_PER_FRAME[mZoomLevel];
        int to = PIXELS_PER_FRAME[level];
        int halfWidth = getMeasuredWidth() / 2;
        mZoomLevel = level;
        // Integer arithmetic that multiplies first; a round trip can lose a pixel: 5 at level 1
        // becomes 2 at level 0, then 4 back at level 1.
        mSelectionStart = mSelectionStart * to / from;
        mSelectionEnd = mSelectionEnd * to / from;
        if (mPlaybackPos >= 0) {
            mPlaybackPos = mPlaybackPos * to / from;
        }
        // Maps the pixel under the view's centre to its new position: offset 100, width 400, level
        // 0 to 1 gives (100 + 200) * 2 - 200 = 400, and is capped so the view does not scroll past
        // the waveform's end.
        mOffset = Math.min((mOffset + halfWidth) * to / from - halfWidth,
                maxPos() - getMeasuredWidth());
        // The floor also wins when the waveform is narrower than the view, because the cap above
        // is then negative.
        mOffset = Math.max(0, mOffset);
        invalidate();
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    public void zoomIn() {
        setZoomLevel(mZoomLevel + 1);
    }

    public void zoomOut() {
        setZoomLevel(mZoomLevel - 1);
    }

    public int getStart() {
        return mSelectionStart;
    }

    public int getEnd() {
        return mSelectionEnd;
    }

    public int getOffset() {
        return mOffset;
    }

    /**
     * Stored as given, in waveform pixels at the current zoom level, with no clamping and no
     * invalidate.
     */
    public void setParameters(int start, int end, int offset) {
        mSelectionStart = start;
        mSelectionEnd = end;
        mOffset = offset;
    }

    /** The playback position in waveform pixels; -1 draws none. */
    public void setPlayback(int pos) {
        mPlaybackPos = pos;
    }

    // Sound file frames per second.
    private double framesPerSecond() {
        // 44100 Hz with 1024 samples per frame gives about 43.07 frames per second; needs a sound
        // file.
        return mSoundFile.getSampleRate() / (double) mSoundFile.getSamplesPerFrame();
    }

    public int pixelsToMillisecs(int pixels) {
        if (mSoundFile == null) {
            return 0;
        }
        // Adding 0.5 before the cast rounds non-negative results to the nearest millisecond: 100
        // pixels at level 0 and 43.07 frames per second give about 2322 ms.
        return (int) (pixels * 1000.0 / (PIXELS_PER_FRAME[mZoomLevel] * framesPerSecond()) + 0.5);
    }

    public int millisecsToPixels(int msecs) {
        // The inverse of pixelsToMillisecs: 2322 ms at 43.07 frames per second gives 100.0002,
        // which rounds to 100 pixels.
        return (int) (msecs * PIXELS_PER_FRAME[mZoomLevel] * framesPerSecond() / 1000.0 + 0.5);
    }

    public int secondsToPixels(double seconds) {
        // Same conversion for seconds, without the division by 1000.
        return (int) (seconds * PIXELS_PER_FRAME[mZoomLevel] * framesPerSecond() + 0.5);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event, so it can track a second finger; while a pinch is
        // in progress the fling detector and the raw callbacks get nothing.
        mScaleGestureDetector.onTouchEvent(event);
        if (mScaleGestureDetector.isInProgress() || mGestureDetector.onTouchEvent(event)) {
            return true;
        }
        // Second-finger down and up events fall through to default and are ignored.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mListener.waveformTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                mListener.waveformTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                mListener.waveformTouchEnd();
                break;
            default:
                break;
        }
        // Returning true, including on ACTION_DOWN, keeps the rest of the gesture coming to this
        // view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mHeights != null) {
            int height = getMeasuredHeight();
            int centre = height / 2;
            int ppf = PIXELS_PER_FRAME[mZoomLevel];
            // Stops at the waveform's end when it is shorter than the view: maxPos 4000, offset
            // 3800 and width 400 draw 200 columns.
            int width = Math.min(getMeasuredWidth(), maxPos() - mOffset);
            for (int x = 0; x < width; x++) {
                int pos = mOffset + x;
                // Each frame spans ppf columns, and the height is scaled to half the view less one
                // pixel so the line stays inside: height 200 and gain 0.5 give h 49, a line from
                // 51 to 150.
                int h = (int) (mHeights[pos / ppf] * (centre - 1));
                // The selection is half-open: start is inside it, end is not.
                Paint paint = (pos >= mSelectionStart && pos < mSelectionEnd)
                        ? mSelectedLinePaint : mUnselectedLinePaint;
                canvas.drawLine(x, centre - h, x, centre + 1 + h, paint);
            }
            // Drawn after the columns so the markers sit on top.
            drawMarker(canvas, mSelectionStart, mBorderLinePaint);
            drawMarker(canvas, mSelectionEnd, mBorderLinePaint);
            if (mPlaybackPos >= 0) {
                drawMarker(canvas, mPlaybackPos, mPlaybackLinePaint);
            }
        }
        if (mListener != null) {
            mListener.waveformDraw();
        }
    }

    private void drawMarker(Canvas canvas, int pos, Paint paint) {
        // Converts a waveform pixel to a view x; the 0.5 centres the line on that pixel, and
        // markers scrolled out of view land off the canvas.
        float x = pos - mOffset + 0.5f;
        canvas.drawLine(x, 0, x, getMeasuredHeight(), paint);
    }
}
