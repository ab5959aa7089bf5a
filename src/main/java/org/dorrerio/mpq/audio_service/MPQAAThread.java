/*
 * Parses a PCM WAV recording on a background thread, splits its data chunk into 1/50-second
 * frames, and records each frame's file offset, length, peak gain and noise flag. run drives the
 * whole sequence: it checks the header and walks the chunks, then classifies frames using volume
 * and time limits from shared preferences. It then calls WriteFileMeta, converts frame counts into
 * total and noisy milliseconds, reports them with the file size through sendPMsgAA, and finally
 * calls preenOldAudio. The format fields and frame arrays are instance state filled by run and
 * read by WriteFileMeta, so the metadata is only written after parsing ends. Any exception during
 * parsing or writing stops run before reporting or pruning. preenOldAudio compares the provider's
 * total audio size with a preference limit and asks MPQAudioService to delete audio from up to
 * four recordings.
 */
package org.dorrerio.mpq.audio_service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.dorrerio.mpq.mpq_android.R;
import org.dorrerio.mpq.mpq_android.SessionsDBProvider;

public class MPQAAThread extends MPQAudioWorkerThread {

	private static final String LOGTAG = "MPQAAThread";

	public MPQAAThread(Handler parentHandler, String filename, long filepos,
			int state, Context serviceContext) {
		super(parentHandler, filename, filepos, state, serviceContext);

	}
	
	
	/**
	 * Byte length of the whole file, narrowed to int; it bounds the chunk loop and is reported in
	 * KB after parsing.
	 */
	private int mFileSize;
	/**
	 * Bytes in one 20 ms frame for the parsed format; e.g. 44100 Hz mono 16-bit gives 882 samples
	 * times 2 = 1764 bytes.
	 */
	private int mFrameBytes;
	private int mChannels;
	private int mSampleRate;
	/**
	 * Holds bits per sample from fmt bytes 14 to 15, so mBitRate/8 is the bytes per sample used in
	 * every byte-to-time conversion.
	 */
	private int mBitRate;
	/**
	 * Frame count rounded up from the data length; mNumNoiseFrames counts frames whose noise flag
	 * is 1 or 2.
	 */
	private int mNumFrames;
	private int mNumNoiseFrames;
	/**
	 * Per-frame tables, each resized to mNumFrames when the data chunk is reached: the absolute
	 * file offset of the frame start, its byte length (mFrameBytes) and its peak gain. They start
	 * empty, so a file without a data chunk serializes empty arrays.
	 */
	private int[] mFrameOffsets = new int[0];
	private int[] mFrameLens = new int[0];
	private int[] mFrameGains = new int[0];
	// mFrameNoise : 	0 not noise,
	//					1 detected noise
	//					2 quiet frame kept as noise after a noisy frame
	private int[] mFrameNoise = new int[0];
	
	
	/**
	 * mFilename is appended to the external storage root path, so it is expected to begin with a
	 * path separator. The durations start from the inherited mFilelen and mFilenoise, but they are
	 * recomputed from the frame counts before being sent, because every failure returns early.
	 */
	@Override
	public void run() {
		
		Log.d(LOGTAG, "runAA() 00 filename: " + mFilename + " len: " + mFilelen + " noise " + mFilenoise);
	    long lFileMS = mFilelen;
	    long lFileNoiseMS = mFilenoise;
	    FileInputStream stream = null;
		try {
			
			String lFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + mFilename; 
		    File inputFile = new File(lFileName);
	
		    
		    // //////////////////////////////////////
		    // //////////////////////////////////////
		    // ==> ReadFile() code
		    // //////////////////////////////////////
		    // //////////////////////////////////////
	        mFileSize = (int)inputFile.length();
	        // Undersized files are rejected before the stream is opened; the exception reaches the
	        // catch below, which returns without reporting.
	        if (mFileSize < 128) {
	            throw new IOException("File too small to parse");
	        }
	        stream = new FileInputStream(inputFile);
	        int bytesRead = 0;
	
	        byte[] header = new byte[12];
	        // Bytes 0 to 3 must read RIFF and 8 to 11 WAVE; the RIFF size in bytes 4 to 7 is
	        // ignored, and bytesRead tracks the stream position for frame offsets and
	        // repositioning.
	        stream.read(header, 0, 12);
	        bytesRead += 12;
	        if (header[0] != 'R' ||
	            header[1] != 'I' ||
	            header[2] != 'F' ||
	            header[3] != 'F' ||
	            header[8] != 'W' ||
	            header[9] != 'A' ||
	            header[10] != 'V' ||
	            header[11] != 'E')
	        {
	            throw new IOException("Not a WAV file");
	        }
	
	        mChannels = 0;
	        mSampleRate = 0;
	        mBitRate = 0;
	        // Walks chunks in file order while a full 8-byte header remains; each header is a
	        // 4-character id followed by a little-endian 32-bit length, e.g. bytes 10 00 00 00
	        // give 16.
	        while (bytesRead + 8 <= mFileSize) {
	            byte[] chunkHeader = new byte[8];
	            stream.read(chunkHeader, 0, 8);
	            bytesRead += 8;
	
	            int chunkLen =
	                ((chunkHeader[7] & 0xff) << 24) |
	                ((chunkHeader[6] & 0xff) << 16) |
	                ((chunkHeader[5] & 0xff) << 8) |
	                ((chunkHeader[4] & 0xff));
	
	            if (chunkHeader[0] == 'f' &&
	                chunkHeader[1] == 'm' &&
	                chunkHeader[2] == 't' &&
	                chunkHeader[3] == ' ')
	            {
	                // 16 bytes cover the PCM fields read below, and any extension bytes up to 1024
	                // are read and ignored.
	                if (chunkLen < 16 || chunkLen > 1024) {
	                    throw new IOException("WAV file has bad fmt chunk");
	                }
	
	                byte[] fmt = new byte[chunkLen];
	                stream.read(fmt, 0, chunkLen);
	                bytesRead += chunkLen;
	
	                // Little-endian fields: format code at 0 to 1, channels at 2 to 3, sample rate
	                // at 4 to 7, bits per sample at 14 to 15; only format 1, integer PCM, is
	                // accepted, and that is checked after all fields are read.
	                int format =
	                    +((fmt[1] & 0xff) << 8) |
	                    ((fmt[0] & 0xff));
	
	                mChannels =
	                    ((fmt[3] & 0xff) << 8) |
	                    ((fmt[2] & 0xff));
	
	                mSampleRate =
	                    ((fmt[7] & 0xff) << 24) |
	                    ((fmt[6] & 0xff) << 16) |
	                    ((fmt[5] & 0xff) << 8) |
	                    ((fmt[4] & 0xff));
	
	                mBitRate =
	                    +((fmt[15] & 0xff) << 8) |
	                    ((fmt[14] & 0xff));
	
	                if (format != 1) {
	                    throw new IOException("Unsupported WAV file encoding");
	                }
	            }
	            else if (chunkHeader[0] == 'd' &&
	                     chunkHeader[1] == 'a' &&
	                     chunkHeader[2] == 't' &&
	                     chunkHeader[3] == 'a')
	            {
	                // The frame size depends on the fmt values, so a data chunk that comes first
	                // aborts the parse.
	                if (mChannels == 0 || mSampleRate == 0) {
	                    throw new IOException("Bad WAV file: data chunk before fmt chunk");
	                }
	
	                // Integer division truncates; e.g. 22050 Hz stereo also gives 882 samples per
	                // frame, counted across both channels.
	                int frameSamples = mSampleRate * mChannels / 50;  // 1/50 second
	                mFrameBytes = frameSamples * (mBitRate / 8);
	
	                Log.d(LOGTAG, "ReadFile() 35  sampleR: " + mSampleRate + " chan: " + mChannels + " bitR: " + mBitRate);
	                Log.d(LOGTAG, "ReadFile() 37  framesamples: " + frameSamples + " frameBytes: " + mFrameBytes);
	                
	                // Ceiling division: a 4000-byte chunk with 1764-byte frames gives
	                // (4000+1763)/1764 = 3 frames.
	                mNumFrames = (chunkLen + (mFrameBytes - 1)) / mFrameBytes;
	                mNumNoiseFrames = 0;
	                
	                mFrameOffsets = new int[mNumFrames];
	                mFrameLens = new int[mNumFrames];
	                mFrameGains = new int[mNumFrames];
	                mFrameNoise = new int [mNumFrames];
	                byte[] oneFrame = new byte[mFrameBytes];
	                
	                int frameGain = 0;
	                int frameIdx = 0;
	                long lcursorTimeMS = 0;
	                long lnoiseLastTimeMS = 0;
	                int i = 0;
	                // Defaults when there is no context: a gain above 100 counts as loud, and
	                // quiet frames within 500 ms after a loud one stay marked.
	                long lnoiseLimitTime = 500;
	                int lnoiseLimitVol = 100;
	                
	                if (mServiceContext != null) {

		                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mServiceContext);
		        		String lstrv = sharedPref.getString(
		        				mServiceContext.getString(R.string.pref_noise_vol_limit_key), 
		        				mServiceContext.getString(R.string.pref_noise_vol_limit_default));
		        		String lstrt = sharedPref.getString(
		        				mServiceContext.getString(R.string.pref_noise_time_limit_key), 
		        				mServiceContext.getString(R.string.pref_noise_time_limit_default));
		        		
		        		// The preferences hold strings; a non-numeric value throws here and aborts
		        		// the whole parse through the catch in run.
		        		lnoiseLimitVol = Integer.parseInt(lstrv);
		        		lnoiseLimitTime = Long.parseLong(lstrt);
	                    
	                } else {
	                	Log.w(LOGTAG, "ReadFile() 39  NULL context, unable to get preferences, using defaults.");
	                }
	                Log.d(LOGTAG, "ReadFile() 40  vol limit: " + lnoiseLimitVol + " time limit: " + lnoiseLimitTime);
	
	                while (i < chunkLen) {
	                    int oneFrameBytes = mFrameBytes;
	                    // With chunkLen 4000 and 1764-byte frames, the third frame would start at
	                    // 3528 and overrun. i moves back to 2236, bytesRead drops by 1292 and the
	                    // stream is repositioned. The last frame overlaps the one before it, and
	                    // the loop still fills exactly mNumFrames entries.
	                    if (i + oneFrameBytes > chunkLen) {
	                        // last frame: step back so a full frame fits, and the stream with it
	                        bytesRead -= i - (chunkLen - oneFrameBytes);
	                        stream.getChannel().position(bytesRead);
	                        i = chunkLen - oneFrameBytes;
	                    }
	
	                    stream.read(oneFrame, 0, oneFrameBytes);
	
	                    frameGain = 0;
	                    // For 16-bit little-endian samples, odd byte 1 is the high byte of the
	                    // first sample. Stepping by 4*mChannels reads every second sample of
	                    // channel one, so frameGain lies in 0..128, the scale of the noise volume
	                    // limit.
	                    for (int j = 1; j < oneFrameBytes; j+=4*mChannels) {
	                        int g = Math.abs((int)oneFrame[j]);
	                        if (g > frameGain) {
	                            frameGain = g;
	                        }
	                    }
	
	
	                    // bytesRead still points at the frame start here, because it is only
	                    // advanced at the end of the iteration.
	                    mFrameOffsets[frameIdx] = bytesRead;
	                    mFrameLens[frameIdx] = oneFrameBytes;
	                    mFrameGains[frameIdx] = frameGain;
	                    // Frame start time in ms from its byte position in the chunk; e.g. i =
	                    // 1764 at 44100 Hz mono 16-bit gives 1000*1764/1/2/44100 = 20 ms.
	                    lcursorTimeMS = 1000L * i / mChannels / (mBitRate/8) / mSampleRate;
	                    if (frameGain > lnoiseLimitVol) {
	                    	mFrameNoise[frameIdx] = 1;
	                    	mNumNoiseFrames++;
	                    	lnoiseLastTimeMS = lcursorTimeMS;
	                    } else {
		                    mFrameNoise[frameIdx] = 0;
	                    	// Quiet frames within lnoiseLimitTime ms of the last loud frame are
	                    	// marked 2 and counted as noise. The first quiet frame past the limit
	                    	// clears the frame before it instead. mNumNoiseFrames always equals
	                    	// the number of non-zero flags.
	                    	if ((frameIdx > 1) && (1 <= mFrameNoise[frameIdx-1])) {
		                    	// Example with a 500 ms limit and a loud frame at 1000 ms: the
		                    	// quiet frames from 1020 to 1500 ms get flag 2. At 1520 ms the gap
		                    	// is 520, so the 1500 ms frame is cleared again. Later quiet
		                    	// frames stay 0 because the frame before them is 0, which leaves
		                    	// 1020 to 1480 ms marked.
		                    	if ((lcursorTimeMS - lnoiseLastTimeMS) > lnoiseLimitTime) {
		                    		mFrameNoise[frameIdx-1] = 0;  // unmark the previous frame's noise flag
		                    		mNumNoiseFrames--;
		                    	} else {
		                    		mFrameNoise[frameIdx] = 2;  // mark the intermediate "quiet" frame as noise
		                    		mNumNoiseFrames++;
		                    	}
		                    	
		                    } // only third frame and greater
	                    }

	                    frameIdx++;
	                    i += oneFrameBytes;
	                    bytesRead += oneFrameBytes;
	                    
	                } // while loop on granular reading
	                Log.d(LOGTAG, "ReadFile() 49  i: " + i + " lcursorTimeMS: " + lcursorTimeMS + " numFrame: " + mNumFrames + " noise: " + mNumNoiseFrames);

	            } else {
	                // If it's an unknown chunk, skip it, with the pad byte after an odd length.
	                stream.skip(chunkLen + (chunkLen & 1));
	                bytesRead += chunkLen + (chunkLen & 1);
	            }
	        }
	        // Closed before WriteFileMeta runs; the catch closes it again on failure, and a second
	        // close of a FileInputStream has no effect.
	        stream.close();
	        
		    // //////////////////////////////////////
		    // //////////////////////////////////////
		    // ==> WriteFile() code
	        WriteFileMeta(inputFile);
		    // //////////////////////////////////////
		    // //////////////////////////////////////

		    lFileMS = (long)mNumFrames * mFrameBytes * 1000L / mChannels / (mBitRate/8) / mSampleRate;
            // Durations count whole frames, so they round up: 3 frames of 1764 bytes at 44100 Hz
            // mono 16-bit give 5292*1000/2/44100 = 60 ms, although the 4000-byte chunk plays for
            // about 45 ms. Noise time applies the same formula to the flagged-frame count.
            lFileNoiseMS = (long)mNumNoiseFrames * mFrameBytes * 1000L / mChannels / (mBitRate/8) / mSampleRate;
		    
		} catch (Exception e) {
			// Any failure ends the thread here without calling sendPMsgAA or preenOldAudio,
			// including the IllegalStateException from WriteFileMeta.
			Log.e(LOGTAG, "runAA() Exception: " + e.getLocalizedMessage());
			e.printStackTrace();
			try { if (stream != null) stream.close(); } catch (IOException ce) { }
			return;
		}

	    // Truncated to whole KB; e.g. 5000 bytes are reported as 4.
	    long lFileSizeKB = mFileSize / 1024;
	    sendPMsgAA(mFilename, lFileMS, lFileNoiseMS, lFileSizeKB);
	    // Called outside the try, so its exceptions are not caught by run.
	    preenOldAudio();
		
		Log.d(LOGTAG, "run() 99 filename: " + mFilename + " len: " + lFileMS + " noise " + lFileNoiseMS);
	} // run()
	
	
    /**
     * Writes the format fields and frame tables to meta_dir/<name>.meta beside the recording,
     * replacing any earlier file. The name is the component before the last dot, so rec.wav gives
     * rec.meta and a.b.wav gives b.meta; a name with no dot is logged and skipped. Values are
     * serialized in a fixed order that a reader must follow: two UTF-16 comment lines, the int 3,
     * the meta path, seven ints, then the four int arrays.
     */
    private void WriteFileMeta(File inputParentFile) {
    	Log.d(LOGTAG, "WriteFileMeta() 00  P File: " + inputParentFile.toString());
    	String[] lcomponents = inputParentFile.getName().split("\\.");
    	// lcomponents[ lcomponents.length - 2 ] is the core filename (without folder and extension *.wav)
    	if (lcomponents.length < 2) {
    		Log.e(LOGTAG, "WriteFileMeta() 15 -> 99  EXIT ignoring error, insufficient components: " + lcomponents.toString());
    		return;
    	}

    	String lmetaFileName = inputParentFile.getParent() + File.separator + 
    			"meta_dir" + File.separator + 
    			lcomponents[ lcomponents.length - 2 ] + ".meta";
    	File metaDirFile = new File(inputParentFile.getParent() + File.separator + 
    					"meta_dir");
    	// A non-directory at this path is deleted so that mkdirs can create the directory; when
    	// nothing exists there, delete does nothing and mkdirs runs.
    	if (metaDirFile.isDirectory() == false) {
    		Log.e(LOGTAG, "WriteFileMeta() 16 DIR not directory - del");
    		metaDirFile.delete();
    	}
    	if (metaDirFile.exists() == false ) {
    		Log.w(LOGTAG, "WriteFileMeta() 17 DIR no exists - mkdir");
    		metaDirFile.mkdirs();
    	}
    	
    	File lmetaFile = new File(lmetaFileName);
    	Log.d(LOGTAG, "WriteFileMeta() 18   M File: " + lmetaFile);
    	// The result of the delete is only logged, and writing goes ahead either way.
    	if (lmetaFile.exists()) {
    		boolean lrc = lmetaFile.delete();
    		Log.d(LOGTAG, "WriteFileMeta() 19 DELETE Meta file: " + lmetaFile + " RC: " + lrc);
    	}
    	FileOutputStream fos = null;
    	try {
	    	fos = new FileOutputStream(lmetaFile);
	    	ObjectOutputStream oos = new ObjectOutputStream(fos);
	    	
	    	// Some header information
	    	oos.writeChars("# MPQ APP meta data\n");
	    	oos.writeChars("# " + (new Date(System.currentTimeMillis())) + "\n");
	    	oos.writeInt(3);	    	
			oos.writeObject(lmetaFileName);	
			oos.writeInt(mFileSize);
			oos.writeInt(mChannels);
			oos.writeInt(mSampleRate);
			oos.writeInt(mBitRate);
			oos.writeInt(mNumFrames);
			oos.writeInt(mNumNoiseFrames);
			oos.writeInt(mFrameBytes);
			oos.writeObject(mFrameOffsets);
			oos.writeObject(mFrameLens);
			oos.writeObject(mFrameGains);
			oos.writeObject(mFrameNoise);
			oos.close();
	    } catch (Exception e) {
	    	// Closes the stream and rethrows unchecked; the catch in run turns this into an early
	    	// return with no report.
	    	try { if (fos != null) fos.close(); } catch (Exception ce) { }
	    	throw new IllegalStateException("Failed to create " 
	                + lmetaFile.toString() + " exception ex: " + e.getLocalizedMessage());
	    }
    	
    }
	
	/**
	 * Keeps total recorded audio under the size limit from preferences by asking MPQAudioService
	 * for deletions. The total comes from a single-row summary query, read from column 0 in KB and
	 * converted to whole MB. If the query returns anything other than one row, the total stays 0
	 * and nothing is deleted.
	 */
	private void preenOldAudio() {
		Log.d(LOGTAG, "preenOldAudio() 00");
		Uri luri = SessionsDBProvider.SessionsDB.CONTENT_PRACTICES_FILE_SUM_KB;
		Log.d(LOGTAG, "preenOldAudio() 07   uri: " + luri);
		ContentResolver lcontentResolver = mServiceContext.getContentResolver();
		Cursor lcursor = lcontentResolver.query(luri, null, null, null, null); 
		long lfile_sum_kb = 0;
		if ((lcursor != null) && (1 == lcursor.getCount())) {
			Log.d(LOGTAG, "preenOldAudio() 12 cursor: " + lcursor.toString());
			lfile_sum_kb = lcursor.getLong(0);
			Log.d(LOGTAG, "preenOldAudio() 13  file sum kb: " + lfile_sum_kb);
			lcursor.close();
		}
		long lfile_sum_mb = lfile_sum_kb / 1024;
		Log.d(LOGTAG, "preenOldAudio() 20  MPQ audio usage - lfile_sum_mb: " + lfile_sum_mb);

		String lmaxKey = mServiceContext.getString(R.string.pref_audiomax_key); 
		String lmaxDefault = mServiceContext.getString(R.string.pref_audiomax_default);
		long lmaxDefaultL = Long.parseLong(lmaxDefault);
		Log.w(LOGTAG, "preenOldAudio() 20_1  MPQ audio max key: " + lmaxKey + " def: " + lmaxDefault + " defL: " + lmaxDefaultL);
		
		SharedPreferences lsharedPref = PreferenceManager.getDefaultSharedPreferences(mServiceContext);
		String laudioMaxPrefS = lsharedPref.getString(lmaxKey, lmaxDefault);
		long laudioMaxPref = Long.parseLong( laudioMaxPrefS );
		Log.w(LOGTAG, "preenOldAudio() 22  MPQ audio max pref : " + laudioMaxPref);
		
		long laudioOverflowMB = lfile_sum_mb - laudioMaxPref;
		Log.w(LOGTAG, "preenOldAudio() 23  MPQ audio Overflow MB: " + laudioOverflowMB);
		// A limit of 0 or less turns pruning off. Example: 1100 MB used against a 1000 MB limit
		// gives an overflow of 100.
		if ((laudioOverflowMB > 0) && (laudioMaxPref > 0)) {
			String[] lproj = new String[] {  
				SessionsDBProvider.SessionsDB._ID,
				SessionsDBProvider.SessionsDB.PRACTICE_AUDIO_FILE,
				SessionsDBProvider.SessionsDB.PRACTICE_AUDIO_FILE_KB };
			String lsel = SessionsDBProvider.SessionsDB.PRACTICE_AUDIO_FILE_KB + " > 0 ";
			String[] lselArgs = null;
			// The LIMIT is appended to the sort clause, so each call considers at most four rows
			// that have audio, lowest _ID first, even if some overflow remains.
			String lord = SessionsDBProvider.SessionsDB._ID + " LIMIT 4 ";
			lcursor = lcontentResolver.query(SessionsDBProvider.SessionsDB.CONTENT_PRACTICES_URI, lproj, lsel, lselArgs, lord);
			int lrows = 0;
			if (lcursor != null) {
				lrows = lcursor.getCount();
				Log.w(LOGTAG, "preenOldAudio() 30 cursor lrows: " + lrows);
				lcursor.moveToFirst();
			}
			// Each file's size is subtracted in whole MB as soon as its delete is requested,
			// without waiting for the service to finish. With 100 MB over, files of 61440 KB (60
			// MB) and 51200 KB (50 MB) leave -10 after the second, and the loop stops. Files under
			// 1024 KB subtract 0.
			for (int lii = 0; (lii < lrows) && (laudioOverflowMB > 0); ++lii) {
				String lFilename = lcursor.getString(1);
				long lFilesizeKB = lcursor.getLong(2);
				Log.d(LOGTAG, "preenOldAudio() 33   for  file: " + lFilename + " sizeKB: " + lFilesizeKB + " overflowMB: " + laudioOverflowMB);
				if (laudioOverflowMB > 0) {
					Log.w(LOGTAG, "preenOldAudio() 44 to send delete audio only service intent - delete: " + lFilename);
					Intent intent = new Intent(mServiceContext, MPQAudioService.class);
					intent.setAction(MPQAudioService.ACTION_DEL);
					// putExtras copies the bundle into the intent, so clearing and reusing it adds
					// the audio-only flag while keeping the filename extra.
					Bundle lextraArgs = new Bundle();
					lextraArgs.putString(MPQAudioService.ARG_FILENAME, lFilename);
					intent.putExtras(lextraArgs);
					lextraArgs.clear();
					lextraArgs.putBoolean(MPQAudioService.ARG_DEL_AUDIO_ONLY, true);
					intent.putExtras(lextraArgs);
					mServiceContext.startService(intent);
					
					laudioOverflowMB -= (lFilesizeKB / 1024);
				}
				lcursor.moveToNext();
			}
			if (lcursor != null) lcursor.close();
		}
		Log.w(LOGTAG, "preenOldAudio() 99");
	}  // preenOldAudio()
	
}  // public class MPQAAThread
