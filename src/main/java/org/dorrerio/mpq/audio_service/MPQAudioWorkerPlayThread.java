package org.dorrerio.mpq.audio_service;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MPQAudioWorkerPlayThread extends MPQAudioWorkerThread
{
	private static final String LOGTAG = "MPQAudioWorkerPlayThread";

	/**
	 * Constructor; prepare object for playback
	 */
	public MPQAudioWorkerPlayThread(Handler parentHandler, String filename,
			long filepos, int state, Context serviceContext) 
	{
		super(parentHandler, filename, filepos, state, serviceContext);
	}

	/**
	 * Thread function to play back audio file
	 */
	public void run() 
	{
		Log.d(LOGTAG, "runPLAY() 00");

		// mFilename is appended straight to the external storage path, so it must begin with a
		// path separator.
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + mFilename);
		Log.d(LOGTAG, "runPLAY() 06  file:" + file + 
				"mStateThread: " + mStateThread);
		
		AudioTrack audioTrack = null;
		try 
		{
			// Open file for Random Access; Read mode.
			mFileHandle = new RandomAccessFile(file, "r");
			
			// decode wav file header

			int lfrequency = 0;
			int lchannelConfiguration = 0;
			int lchannelCount = 0;
			int laudioEncoding = 0;
			int lsampleBit = 0;
			boolean ldataFlag = false;
			int lchunkLen = 0;
			int i = 0;
			
			// total file size
			long lFileSize = mFileHandle.length();
			
			// we'll need a minimum of 128 bytes; fail if fewer
			if (lFileSize < 128) 
			{
				// A 44-byte header plus a few samples still fails this check; any playable file
				// must be at least 128 bytes long.
				throw new IOException("File too small to parse");
			}
			
			// All WAVE header information is little-endian
			// parse the WAVE header
			
			byte[] chunkHeader = new byte[12];
			mFileHandle.read(chunkHeader, 0, 12);
			
			// i mirrors the file pointer, and the skip branch seeks to it, so every read must also
			// advance i.
			i += 12;
			// check for positive: is RIFF, is WAVE
			if(chunkHeader[0] != 'R' || 
			   chunkHeader[1] != 'I' || 
			   chunkHeader[2] != 'F' || 
			   chunkHeader[3] != 'F' ||
			   chunkHeader[8] != 'W' ||
			   chunkHeader[9] != 'A' ||
			   chunkHeader[10] != 'V' ||
			   chunkHeader[11] != 'E'  )
			{
				throw new IOException("Not a WAV file");
			}
			
			// parse the outer chunks 
			//        (until EOF or until the 'data' tag was found)
			while(	i+8 <= lFileSize &&
					ldataFlag == false)
			{
				chunkHeader = new byte[8];
				mFileHandle.read(chunkHeader, 0, 8);
				i += 8;
				
				// The chunk length is little-endian in bytes 4..7; for example, bytes 10 00 00 00
				// give 16.
				lchunkLen =	( 
								(chunkHeader[4+3] & 0xff)<<24 | 
								(chunkHeader[4+2] & 0xff)<<16 | 
								(chunkHeader[4+1] & 0xff)<<8 | 
								(chunkHeader[4+0] & 0xff)
							);

				if(	( chunkHeader[0] == 'f' &&
					  chunkHeader[1] == 'm' &&
					  chunkHeader[2] == 't' &&
					  chunkHeader[3] == ' ' ) 
				  )
				{
					// At least 16 bytes are needed for the fields read below (up to offset 15),
					// and the upper bound caps the buffer allocated from an untrusted length.
					if( lchunkLen < 16 ||
						lchunkLen > 1024 )
					{
						throw new IOException("WAV file has bad fmt chunk");
					}
	
					// read subchunk1Data 
					byte[] subchunk1Data = new byte[lchunkLen];
					mFileHandle.read(subchunk1Data, 0, lchunkLen); i += lchunkLen;
					
					// The fmt field offsets are 0 for format, 2 for channels, 4 for sample rate
					// and 14 for bits per sample; the byte rate and block align fields are not
					// read.
					int lformat =	((subchunk1Data[0+1] & 0xff)<<8 |
									(subchunk1Data[0+0] & 0xff));
	
					lchannelCount =		((subchunk1Data[2+1] & 0xff)<<8 |
										(subchunk1Data[2+0] & 0xff));
	
					lfrequency =	(
										(subchunk1Data[4+3] & 0xff)<<24 | 
										(subchunk1Data[4+2] & 0xff)<<16 | 
										(subchunk1Data[4+1] & 0xff)<<8 | 
										(subchunk1Data[4+0] & 0xff)
								 	);
					lsampleBit =		( 
											(subchunk1Data[14+1] & 0xff)<<8 |
											(subchunk1Data[14+0] & 0xff)
									    );	 
				  
					if(lformat != 1)  // according to the spec, 1 = pcm, no complexity
					{
						throw new IOException("Unsupported WAV file encoding");
					}
					
					if(1 == lchannelCount)
					{
						lchannelConfiguration = AudioFormat.CHANNEL_OUT_MONO;
					}
					else if(2 == lchannelCount)
					{
						lchannelConfiguration = AudioFormat.CHANNEL_OUT_STEREO;
					}
					else
					{
						throw new IllegalStateException ("unsuported channel count: " + 
															lchannelCount);
					}
					
					if(16 == lsampleBit)
					{
						laudioEncoding = AudioFormat.ENCODING_PCM_16BIT; 
					}
					else if(8 == lsampleBit)
					{
						laudioEncoding = AudioFormat.ENCODING_PCM_8BIT; 
					}
					else
					{
						throw new IllegalStateException ("unsuported sample bitrate: " + 
															lsampleBit);
					}
				}
				else if(	( chunkHeader[0] == 'd' &&
							  chunkHeader[1] == 'a' &&
							  chunkHeader[2] == 't' &&
							  chunkHeader[3] == 'a' )
						)	
				{
					// A parsed fmt chunk always leaves these nonzero or throws, so a zero here
					// means no fmt chunk came first.
					if(	lchannelCount == 0 ||
						lfrequency == 0    ||
						lsampleBit == 0  )
					{
						throw new IOException("Bad WAV file: data chunk before fmt chunk");
					}
					
					// setting this flag will cause us to exit 
					//         the outer chunk parsing while() loop above 
					ldataFlag = true;
					
					// The file pointer should now be immediately after 
					//             the 'dataLen' chunk length tag.
					//    data chunk.length = lchunkLen
				}
				else 
				{
					// skip over any other chunk encountered until EOF, with the pad byte that
					// follows a chunk of odd length
					mFileHandle.seek(i + lchunkLen + (lchunkLen & 1));
					i += lchunkLen + (lchunkLen & 1);
				}
			} // end while()
			
			// The file pointer should now be immediately after 
			//             the 'dataLen' chunk length tag.
			//    data chunk.length = lchunkLen

			long audioStartByte = mFileHandle.getFilePointer();
			// For example, 16-bit stereo gives (16/8)*2 = 4 bytes per frame.
			int framesize = (lsampleBit/8)*lchannelCount;
			Log.d(LOGTAG, "runPLAY() 20  framesize:" + framesize +
					" channelCount: " + lchannelCount + 
					" sampleBit: " + lsampleBit + 
					" dataStartByte: " + audioStartByte);
			long fileFrameCount = lchunkLen/framesize;

			double lfrequencyMS = lfrequency/1000.0;
			// For example, lchunkLen 441000 with framesize 4 gives 110250 frames; at 44100 Hz
			// (44.1 per ms) that is 2500 ms.
			long fileMS = (long)(fileFrameCount/lfrequencyMS);
			Log.d(LOGTAG, "runPLAY() 24  fileMS: " + fileMS +
								" frameCount: " + fileFrameCount + 
								" lfreq: " + lfrequency +
								" lfreqMS: " + lfrequencyMS);
			sendPMsgLen(fileMS);

			// determine minimum buffer size; 
			//           we'll use twice the minimum, but at least 16 KB
			int lbufferSize = 
				AudioTrack.getMinBufferSize(lfrequency, lchannelConfiguration, laudioEncoding) * 2;
			// The same size is used for the track buffer and for each file read.
			if(lbufferSize < 16*1024) lbufferSize = 16*1024;

			byte[] buffer = new byte[lbufferSize];
			Log.d(LOGTAG, "runPLAY() 30  bufSize(2xmin, or 16384): " + lbufferSize);

			// Initialize an AudioTrack object
			audioTrack = 
				new AudioTrack(	AudioManager.STREAM_MUSIC,
								lfrequency,
								lchannelConfiguration,
								laudioEncoding,
								lbufferSize,
								AudioTrack.MODE_STREAM );

			// A bad rate or format shows up as an uninitialized state here, so it is checked
			// before play().
			if(audioTrack.getState() != AudioTrack.STATE_INITIALIZED)
			{
				throw new IOException("runPLAY() AudioTrack initialization failed");
			}

			audioTrack.play();

			SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			long nowTime = System.currentTimeMillis();
			String strDate = fmt.format(new Date(nowTime));
			Log.d(LOGTAG, "runPLAY() 50  start time" + nowTime + "str start: " + strDate);

			Log.d(LOGTAG, "runPLAY() 52 playbackNotificationRate:" +
							audioTrack.getPositionNotificationPeriod());

			long lFileposBytes = 0;
			if(mFilepos > 0) 
			{
				// convert msec filepos request into bytes offset
				lFileposBytes = cursorMSToBytes(mFilepos, framesize, lfrequency);
				Log.w(LOGTAG, "runPLAY() 61 mFilepos: " + mFilepos +
										" lFileposBytes: " + lFileposBytes +
										" FH.FilePointer: " + mFileHandle.getFilePointer() +
										" audiostartbyte: " + audioStartByte );
				// The offset is relative to the first audio byte, so a seek never lands in the
				// header.
				mFileHandle.seek(audioStartByte + lFileposBytes);
				Log.w(LOGTAG, "runPLAY() 63 FH.FilePointer: " + mFileHandle.getFilePointer());
			}
			// The starting position is reported even when it is 0.
			sendPMsgPos(mFilepos, false);

			// Any state other than PLAY or PAUSE_PLAY ends playback; lFileposBytes counts from
			// the start of the data chunk.
			while(lFileposBytes < lchunkLen && (MPQAudioService.FLG_SRV_STATE_PLAY == mStateThread || MPQAudioService.FLG_SRV_STATE_PAUSE_PLAY == mStateThread)) 
			{
				Log.d(LOGTAG, "runPLAY() 70  IN loop read -  headPos:" + 
								audioTrack.getPlaybackHeadPosition() +
								" mStateThread: " + mStateThread);
				Log.w(LOGTAG, "runPLAY() 72AA           fileposbytes: "+ lFileposBytes +
								" chunkLen: " + lchunkLen +
								" mFilepos: " + mFilepos );

				if(MPQAudioService.FLG_SRV_STATE_PLAY == mStateThread) // STATE = PLAY, not paused
				{
					if(AudioTrack.PLAYSTATE_PLAYING != audioTrack.getPlayState())
					{
						audioTrack.play();
					}

					// Reading stops at the end of the data chunk, before any chunk that follows it.
					int bufferReadSize = mFileHandle.read(buffer, 0, (int)Math.min(buffer.length, lchunkLen - lFileposBytes));
					if(bufferReadSize <= 0) 
					{
						// We've reached the end of file
						break;
					}
					// In MODE_STREAM this write blocks until the track has queued the bytes, which
					// paces the loop at the playback rate.
					audioTrack.write(buffer, 0, bufferReadSize);

					lFileposBytes += bufferReadSize;
					// The position follows the bytes handed to the track, not the playback head.
					mFilepos = cursorByteToMS(lFileposBytes, framesize, lfrequency);
					sendPMsgPos(mFilepos, false);
				}
				else // STATE = PAUSE
				{
					if(AudioTrack.PLAYSTATE_PAUSED != audioTrack.getPlayState())
					{
						// we can take a while to actually pause; 
						//		let's not get all paranoid, just one check here trying to be gentle ;)
						audioTrack.pause();
					}

					// we're supposed to be paused; 
					//	   sleep a moment or two to avoid thrashing on endTime = now() 
					try
					{
						// Pausing polls every 100 ms instead of spinning; an interrupt is ignored.
						Thread.sleep(AUDIO_PAUSE_MS);
					} catch (Exception e) 
					{
						e.getLocalizedMessage();
					}
				}

				// mFileposSeek is in ms, and -1 means no request is pending. It is checked after
				// every buffer or pause tick, so a seek also applies while paused.
				if(mFileposSeek >= 0)
				{
					// pickup request to skip to new place in file
					mFilepos = mFileposSeek; mFileposSeek = -1;
					lFileposBytes = cursorMSToBytes(mFilepos, framesize, lfrequency);

					Log.w(LOGTAG, "runPLAY() 82 mFilepos: " + mFilepos +
							" lFileposBytes: " + lFileposBytes +
							" FH.FilePointer: " + mFileHandle.getFilePointer() +
							" audiostartbyte: " + audioStartByte );
					mFileHandle.seek(audioStartByte + lFileposBytes);
					Log.w(LOGTAG, "runPLAY() 84 FH.FilePointer: " + mFileHandle.getFilePointer());
				}

				Log.w(LOGTAG, "runPLAY() 88 lFileposBytes: "+ lFileposBytes +
						" lchunkLen: " + lchunkLen + 
						" mStateThread: " + mStateThread);
				nowTime = System.currentTimeMillis();
			} // end while
			
			Log.d(LOGTAG, "runPLAY() 90 OUT playing while now/end time:" + 
					fmt.format(new Date(nowTime)));

			/* player stopping; release the track */
			audioTrack.stop();
			audioTrack.release();

			// force a pos update to indicate stopped playback
			mFilepos = 0; sendPMsgPos(mFilepos, true);
			
			// In STOP no STOP intent is sent; OPEN is sent on every normal finish.
			if(MPQAudioService.FLG_SRV_STATE_STOP != mStateThread)
			{
				Log.d(LOGTAG, "runPLAY() 94 send startService intent STOP");
				sendSvcIntentStop();
			}

			// schedule the UI for an update so it knows we've finished
			Log.d(LOGTAG, "runPLAY() 97 send startService intent OPEN");
			sendSvcIntentOpen();

		} // end try
		catch (Exception e) 
		{
			// Any failure, including an unsupported format, ends playback as a normal finish does.
			Log.e(LOGTAG, "runPLAY() Playback Failed e:" + e.getLocalizedMessage());
			if(null != audioTrack) audioTrack.release();
			mFilepos = 0; sendPMsgPos(mFilepos, true);
			if(MPQAudioService.FLG_SRV_STATE_STOP != mStateThread) sendSvcIntentStop();
			sendSvcIntentOpen();
		}
		
		Log.d(LOGTAG, "runPLAY() 99"); 

	}
}
