package org.dorrerio.mpq.mpq_android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.dorrerio.mpq.audio_service.MPQAudioService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The part of the Android host that Robolectric leaves out, and no more. Robolectric does not run
 * services: here the real MPQAudioService is created, its binder answers bindService, and every
 * intent the app starts is handed to its onStartCommand. It also stands in for the device: a
 * microphone that gives a tone and a speaker that takes the samples, both at real-time pace, the
 * permissions granted at install, a connected network, and the device's data folder layout under
 * ANDROID_DATA, which the surefire configuration sets.
 */
public class MPQHost {

    public static final int RATE = 11025;

    public final Application app = RuntimeEnvironment.getApplication();
    public final MPQAudioService service;
    // The microphone's tone amplitude; 0 makes it silent.
    public volatile int toneAmplitude = 30000;
    private int mStartId;
    private long mToneSample;

    public MPQHost() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        service = Robolectric.buildService(MPQAudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MPQAudioService.class),
                service.onBind(new Intent(app, MPQAudioService.class)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2) {
                    int s = (int) (toneAmplitude * Math.sin(2 * Math.PI * 440 * mToneSample++ / RATE));
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                pause(size * 1000L / (2 * RATE));
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            int sampleBytes = format.getEncoding() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
            pause(bytes.length * 1000L
                    / ((long) format.getSampleRate() * format.getChannelCount() * sampleBytes));
        });
        setNetwork(true);
        linkDataDirectory();
    }

    public void setNetwork(boolean connected) {
        ConnectivityManager cm =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    // <ANDROID_DATA>/data/<package> leads to the app's data folder, as on a device.
    private void linkDataDirectory() {
        try {
            Path link = Paths.get(System.getenv("ANDROID_DATA"), "data", app.getPackageName());
            Files.createDirectories(link.getParent());
            Files.deleteIfExists(link);
            Files.createSymbolicLink(link, app.getDataDir().toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes a 16-bit mono WAV at RATE to external storage: loudMs of tone, then silence. */
    public static File writeWav(String name, int ms, int loudMs) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        int samples = (int) ((long) ms * RATE / 1000);
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(2 * RATE)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (i * 1000L < (long) loudMs * RATE
                    ? 30000 * Math.sin(2 * Math.PI * 440 * i / RATE) : 0));
        }
        Files.write(file.toPath(), b.array());
        return file;
    }

    /** Adds a practice row for the file, as a new session would, and returns its id. */
    public long addSession(String file, long dateStamp) {
        ContentValues val = new ContentValues();
        val.put("practice_date_stamp", dateStamp);
        val.put("practice_audio_file", file);
        return ContentUris.parseId(app.getContentResolver()
                .insert(SessionsDBProvider.SessionsDB.CONTENT_PRACTICES_URI, val));
    }

    /**
     * Idles the main looper and hands each started intent to the service, until both stay quiet
     * for a few rounds, which lets the loaders' background threads deliver. Robolectric lists
     * bindService intents among the started ones; the app marks them with ACTION_BIND, and a bind
     * starts no command.
     */
    public void deliver() {
        for (int quiet = 0; quiet < 3; pause(10)) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                if (!MPQAudioService.ACTION_BIND.equals(intent.getAction())) {
                    service.onStartCommand(intent, 0, ++mStartId);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Lets the worker threads run for about ms of real time, delivering meanwhile. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            deliver();
            pause(20);
        } while (System.currentTimeMillis() < end);
        deliver();
    }

    /** Delivers until the condition holds; fails when it does not within ms. */
    public void await(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        deliver();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
            deliver();
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
