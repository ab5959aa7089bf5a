package org.dorrerio.mpq.audio_service;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.dorrerio.mpq.mpq_android.R;

public class MPQAudioWorkerRecThread extends MPQAudioWorkerThread
{
	private static final String LOGTAG = "MPQAudioWorkerRecThread";

	/**
	 * Constructor; prepare object for record
	 */
	public MPQAudioWorkerRecThread(Handler parentHandler, String filename,
			long filepos, int state, Context serviceContext) 
	{
		super(parentHandler, filename, filepos, state, serviceContext);
	}

	// Thread func used for recording.
	public void run() 
	{

		// The format is fixed at 11025 Hz, mono, 16-bit; the branches below only derive the
		// channel count and sample size from these.
		int lfrequency = 11025;
		int lchannelConfiguration = AudioFormat.CHANNEL_IN_MONO;
		int laudioEncoding = AudioFormat.ENCODING_PCM_16BIT;

		Log.d(LOGTAG, "runREC() 00" +
				" freq: " + lfrequency +
				" lchan: " + lchannelConfiguration +
				" lenc: " + laudioEncoding );

		int framesize = 0;  // total size in bytes of frame; to be computed

		short lchannelCount = 0;	
		if(AudioFormat.CHANNEL_IN_MONO == lchannelConfiguration)
		{
			lchannelCount = 1;
		}
		else if(AudioFormat.CHANNEL_IN_STEREO == lchannelConfiguration)
		{
			lchannelCount = 2;
		}
		else
		{
			throw new IllegalStateException ("unsuported channel configuration: " + 
												lchannelConfiguration);
		}

		short lsampleBit = 0;
		if(AudioFormat.ENCODING_PCM_16BIT == laudioEncoding)
		{
			lsampleBit = 16;
		}
		else if(AudioFormat.ENCODING_PCM_8BIT == laudioEncoding)
		{
			lsampleBit = 8;
		}
		else
		{
			throw new IllegalStateException ("unsuported sample bitrate: " + 
												lsampleBit);
		}

		// pre-calculate rate value
		long byteRate = lfrequency * lchannelCount * lsampleBit/8;
		
		// pre-calculate our frame size; for handy reference during processing
		framesize = (lsampleBit/8)*lchannelCount;
		
		// create our output file
		Log.d(LOGTAG, "runREC() 06  mStateThread: " + mStateThread);

		/* ~~~~~~~~~~~~~ start  FILE ~~~~~~~~~~~~~  */
		
		SharedPreferences sharedPref = 
			PreferenceManager.getDefaultSharedPreferences(mServiceContext);
		
		// This setting is appended to the storage root and must begin with a separator.
		String laudioDirPref = sharedPref.getString(
								mServiceContext.getString(	R.string.pref_audiodirectory_key),
								mServiceContext.getString(	R.string.pref_audiodirectory_default));
				
		// try to figure out if the file's basedir exists : no == mkdirs()
		File file;
		String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		file = new File(baseDir + laudioDirPref);
		
		Log.d(LOGTAG, "runREC() 10 file basedir: " + file +
						" using audioDir: " + laudioDirPref);

		// A plain file at the directory path is removed so mkdirs can create the directory.
		if (!file.isDirectory()) 
		{
			Log.d(LOGTAG, "runREC() 12 DIR not directory - del");
			file.delete();
		}
		if (!file.exists()) 
		{
			Log.d(LOGTAG, "runREC() 14 DIR no exists - mkdir");
			file.mkdirs();
		}
		
		// The output path comes from mFilename alone and does not use laudioDirPref.
		file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + mFilename);
		Log.d(LOGTAG, "runREC() 20 FILE file: " + file);

		// An existing file with the same name is replaced.
		if(file.exists()) file.delete();
		try
		{
			file.createNewFile();
		}
		catch(IOException e)
		{
			// This is outside the try below, so a create failure escapes run() instead of being
			// logged.
			throw new IllegalStateException("Failed to create " + file.toString());
		}
		

		AudioRecord audioRecord = null;
		try
		{
			int lbufferSize = AudioRecord.getMinBufferSize(lfrequency, 
					lchannelConfiguration, laudioEncoding);
			lbufferSize *= 2;

			byte[] lbuffer = new byte[lbufferSize];
			Log.d(LOGTAG, "runREC() 40  bufSize(2xmin): " + lbufferSize); 

			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					lfrequency, lchannelConfiguration,
					laudioEncoding, lbufferSize);

			if(audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
			{
				throw new IOException("runREC() AudioRecord initialization failed");
			}

			// prepare data needed for WAVE header
			long payloadSize = 0;

			// This is the 44-byte header; the sizes at 4 and 40 start at zero and are patched once
			// the payload length is known.
			byte[] rawHeader = new byte[44];

			rawHeader[0] = 'R';  // RIFF/WAVE header
			rawHeader[1] = 'I';
			rawHeader[2] = 'F';
			rawHeader[3] = 'F';

			rawHeader[4] = 0;
			rawHeader[5] = 0;
			rawHeader[6] = 0;
			rawHeader[7] = 0;

			rawHeader[8] = 'W';
			rawHeader[9] = 'A';
			rawHeader[10] = 'V';
			rawHeader[11] = 'E';

			rawHeader[12] = 'f';  // 'fmt ' chunk
			rawHeader[13] = 'm';
			rawHeader[14] = 't';
			rawHeader[15] = ' ';

			// A length of 16 matches the minimum the playback parser accepts.
			rawHeader[16] = 16;   // 4 bytes: size of 'fmt ' chunk
			rawHeader[17] = 0;
			rawHeader[18] = 0;
			rawHeader[19] = 0;

			rawHeader[20] = 1;    // format = 1
			rawHeader[21] = 0;

			rawHeader[22] = (byte) lchannelCount;  // 2 bytes: mono=1, stereo=2
			rawHeader[23] = 0;

			rawHeader[24] = (byte) (lfrequency & 0xff);
			rawHeader[25] = (byte) (( lfrequency >> 8) & 0xff);
			rawHeader[26] = (byte) (( lfrequency >> 16) & 0xff);
			rawHeader[27] = (byte) (( lfrequency >> 24) & 0xff);

			// byteRate is 11025 * 1 * 16/8 = 22050 bytes per second, written little-endian.
			rawHeader[28] = (byte) (byteRate & 0xff);
			rawHeader[29] = (byte) ((byteRate >> 8) & 0xff);
			rawHeader[30] = (byte) ((byteRate >> 16) & 0xff);
			rawHeader[31] = (byte) ((byteRate >> 24) & 0xff);

			rawHeader[32] = (byte) framesize;  // block align
			rawHeader[33] = 0;

			rawHeader[34] = (byte) lsampleBit;  // bits per sample
			rawHeader[35] = 0;

			rawHeader[36] = 'd'; //data tag
			rawHeader[37] = 'a';
			rawHeader[38] = 't';
			rawHeader[39] = 'a';

			rawHeader[40] = 0;
			rawHeader[41] = 0;
			rawHeader[42] = 0;
			rawHeader[43] = 0;

			// Build/open our RandomAccess file and write the header
			mFileHandle = new RandomAccessFile(file, "rw");
			// This truncates any leftover content so the header starts at offset 0.
			mFileHandle.setLength(0);

			mFileHandle.write(rawHeader, 0, 44);
			

			// Recording starts only after the header is written, so the audio begins at byte 44.
			audioRecord.startRecording();

			SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			long nowTime = System.currentTimeMillis();
			String strDate = fmt.format(new Date(nowTime));
			Log.d(LOGTAG, "runREC() 50  str start: " + strDate);

			mFilepos = 0;
			sendPMsgPos(mFilepos, false);

			while(MPQAudioService.FLG_SRV_STATE_REC == mStateThread || MPQAudioService.FLG_SRV_STATE_PAUSE_REC == mStateThread) 
			{
				// Reading continues while paused (PAUSE_REC), but those bytes are dropped and not
				// written.
				int bufferReadSize = audioRecord.read(lbuffer, 0, lbufferSize);

				// record until we're back in STATE_READY - for now
				if(MPQAudioService.FLG_SRV_STATE_REC == mStateThread) // STATE_RECORDING
				{
					payloadSize += bufferReadSize;
					mFileHandle.write(lbuffer, 0, bufferReadSize);

					mFilepos = cursorByteToMS(payloadSize, framesize, lfrequency);
					sendPMsgPos(mFilepos, false);

					Log.d(LOGTAG, "runREC() 72      IN while loop recording " +
											"buffer.len: " + lbuffer.length +
											" payloadSize: " + payloadSize);
					Log.d(LOGTAG, "runREC() 74               loop recording filepos: " + 
											mFileHandle.getFilePointer()); 
				}

				nowTime = System.currentTimeMillis();
				Log.d(LOGTAG, "runREC() 78      IN while loop mState: " + mStateThread + 
									" bufsize: " + lbuffer.length +
									" nowTime:" + fmt.format(new Date(nowTime)));

				if(MPQAudioService.FLG_SRV_STATE_PAUSE_REC == mStateThread) // PAUSE_RECORDING
				{
					// we're being held in pause; 
					//		sleep a moment or two to avoid thrashing on tempTime = now() b4 update
					try
					{
						Thread.sleep(AUDIO_PAUSE_MS);
					} catch (Exception e) 
					{
						e.getLocalizedMessage();
					}

					Log.d(LOGTAG, "runREC() 79      IN while PAUSE WAIT mState: " + mStateThread + 
										" nowTime:" + fmt.format(new Date(nowTime)));
				}
			}
			Log.d(LOGTAG, "runREC() 80  OUT of while loop to record" +
									" now time:" + fmt.format(new Date(nowTime)));

			

			audioRecord.stop();
			audioRecord.release();

			// The samples are flushed to storage before the header is patched.
			mFileHandle.getFD().sync();
			
			try 
			{
			  // 36 is the 44-byte header minus the 8 bytes of RIFF id and size; for example, a
			  // payload of 22050 gives 22086.
			  mFileHandle.seek(4); // RIFF SIZE = Data size + 36 bytes
			  // writeInt is big-endian, so the bytes are reversed to keep the WAV fields
			  // little-endian.
			  mFileHandle.writeInt(Integer.reverseBytes((int)payloadSize + 36));
			  mFileHandle.seek(40);
			  mFileHandle.writeInt(Integer.reverseBytes((int)payloadSize)); 
			  mFileHandle.close();
			} 
			catch (IOException e) 
			{
			  Log.e(LOGTAG, "I/O exception occured while closing output file");
			  e.getLocalizedMessage();
			  // A file without its sizes is not handed on for analysis.
			  throw e;
			}
			Log.d(LOGTAG, "runREC() 90  WAVE headers updated - payloadSize: " + payloadSize +
					" mStateThread: " + mStateThread);
			
			
			// force a pos update to indicate stopped playback
			double lfrequencyMS = lfrequency/1000.0;
			long frameCount = payloadSize/framesize;
			// For example, a payload of 220500 bytes with framesize 2 gives 110250 frames; at
			// 11.025 frames per ms that is 10000 ms. It is only logged.
			long fileMS = (long)(frameCount/lfrequencyMS);
			Log.d(LOGTAG, "runREC() 94  fileMS: " + fileMS +
									" frameCount: " + frameCount + 
									" lfreq: " + lfrequency +
									" lfreqMS: " + lfrequencyMS);
			mFilepos = 0; sendPMsgPos(mFilepos, true);
			
			// In STOP no STOP intent is sent; OPEN and the analysis request are always sent.
			if(MPQAudioService.FLG_SRV_STATE_STOP != mStateThread)
			{
				Log.d(LOGTAG, "runREC() 94 send startService intent STOP");
				sendSvcIntentStop();
			}

			// schedule the UI for an update so it knows we've finished
			Log.d(LOGTAG, "runREC() 97 send startService intent OPEN");
			sendSvcIntentOpen();
			
			// schedule an async task to analyze our audio buffer
			Log.d(LOGTAG, "runREC() 98 send startService intent AA to analyze audio");
			sendSvcIntentAA(mFilename);

		} // end try
		catch (Exception e) { 
			// A failure after file creation releases the recorder and the file and ends the
			// recording as a normal stop does, without the analysis request.
			Log.e(LOGTAG, "runREC() Recording Failed e:" + e.getLocalizedMessage()); 
			if(null != audioRecord) audioRecord.release();
			try { if(null != mFileHandle) mFileHandle.close(); } catch (IOException ce) { }
			mFilepos = 0; sendPMsgPos(mFilepos, true);
			if(MPQAudioService.FLG_SRV_STATE_STOP != mStateThread) sendSvcIntentStop();
			sendSvcIntentOpen();
		}

		Log.d(LOGTAG, "runREC() 99  "); 
	}
}
