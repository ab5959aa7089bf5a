/*
 * Stand-in for com.ringdroid.soundfile.CheapSoundFile, outside code that no package registry
 * serves. Written from its callers in this project (MPQAudioFragment and WaveformView): it reads
 * a PCM WAV file (8 or 16 bit, mono or stereo) into the peak gain of each frame of samples.
 */
package com.ringdroid.soundfile;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CheapSoundFile {

    /** Told of the share of the file read so far; returning false stops the read. */
    public interface ProgressListener {
        boolean reportProgress(double fractionComplete);
    }

    private static final int SAMPLES_PER_FRAME = 1024;

    private int mSampleRate;
    private int[] mFrameGains;

    /**
     * Reads the WAV file at fileName. Returns null when it is no PCM WAV file that can be read,
     * or when the listener stops the read.
     */
    public static CheapSoundFile create(String fileName, ProgressListener listener, Context context) {
        File file = new File(fileName);
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            return read(in, file.length(), listener);
        } catch (IOException e) {
            return null;
        }
    }

    private static CheapSoundFile read(DataInputStream in, long fileLength, ProgressListener listener)
            throws IOException {
        byte[] riff = new byte[12];
        in.readFully(riff);
        if (!"RIFF".equals(new String(riff, 0, 4, "US-ASCII"))
                || !"WAVE".equals(new String(riff, 8, 4, "US-ASCII"))) {
            return null;
        }
        int channels = 0;
        int sampleRate = 0;
        int bits = 0;
        long read = 12;
        byte[] tag = new byte[4];
        while (true) {
            in.readFully(tag);
            long chunkLen = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
            read += 8;
            String name = new String(tag, "US-ASCII");
            if ("fmt ".equals(name)) {
                int format = Short.reverseBytes(in.readShort());
                channels = Short.reverseBytes(in.readShort());
                sampleRate = Integer.reverseBytes(in.readInt());
                in.skipBytes(6);
                bits = Short.reverseBytes(in.readShort());
                in.skipBytes((int) chunkLen - 16);
                if (format != 1 || (channels != 1 && channels != 2) || (bits != 8 && bits != 16)
                        || sampleRate <= 0) {
                    return null;
                }
            } else if ("data".equals(name)) {
                if (sampleRate == 0) {
                    return null;
                }
                // A header whose sizes were never patched reads as the rest of the file.
                long dataLen = Math.min(chunkLen == 0 ? Long.MAX_VALUE : chunkLen, fileLength - read);
                CheapSoundFile sf = new CheapSoundFile();
                sf.mSampleRate = sampleRate;
                return sf.readGains(in, dataLen, channels, bits / 8, listener) ? sf : null;
            } else {
                // A chunk of odd length is followed by a pad byte.
                chunkLen += chunkLen & 1;
                in.skipBytes((int) chunkLen);
            }
            read += chunkLen;
        }
    }

    private boolean readGains(DataInputStream in, long dataLen, int channels, int sampleBytes,
                              ProgressListener listener) throws IOException {
        int frameBytes = SAMPLES_PER_FRAME * channels * sampleBytes;
        int numFrames = (int) ((dataLen + frameBytes - 1) / frameBytes);
        mFrameGains = new int[numFrames];
        byte[] buffer = new byte[frameBytes];
        for (int frame = 0; frame < numFrames; frame++) {
            int len = (int) Math.min(frameBytes, dataLen - (long) frame * frameBytes);
            try {
                in.readFully(buffer, 0, len);
            } catch (EOFException e) {
                len = 0;
            }
            int gain = 0;
            for (int i = 0; i + sampleBytes <= len; i += sampleBytes) {
                int sample = sampleBytes == 2
                        ? (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8))
                        : ((buffer[i] & 0xff) - 128) << 8;
                gain = Math.max(gain, Math.abs(sample));
            }
            mFrameGains[frame] = gain;
            if (listener != null && !listener.reportProgress((frame + 1) / (double) numFrames)) {
                return false;
            }
        }
        return true;
    }

    public int getNumFrames() {
        return mFrameGains.length;
    }

    /** The peak of each frame, 0 to 32768 whatever the sample size. */
    public int[] getFrameGains() {
        return mFrameGains;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }
}
