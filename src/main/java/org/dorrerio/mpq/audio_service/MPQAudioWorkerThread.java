package org.dorrerio.mpq.audio_service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.RandomAccessFile;

import org.dorrerio.mpq.mpq_android.SessionsDBProvider;

/**
 * Base for the audio worker threads. It holds the shared file, position and state fields, reports
 * them to the parent Handler, and sends commands back to MPQAudioService through Intents.
 */
public abstract class MPQAudioWorkerThread extends Thread
{
    private static final String LOGTAG = "MPQAudioWorkerThread";

    // Common filename in/out -> in for constructor
    protected String        mFilename ;
    // Common state to be in
    protected int           mStateThread = MPQAudioService.FLG_SRV_STATE_INIT;
    // Common filepos in/out -> in for constructor
    protected long          mFilepos;
    // Common pos arg for an invoked seek
    protected long          mFileposSeek;
    // Common file len out value
    protected long          mFilelen;
    // Common volume level
    protected int           mVolumeLevel;

    // Convenient local copy of underlying file handle
    protected RandomAccessFile mFileHandle;

    // For recording, noise length  in out
    protected long          mFilenoise;
    // Parent Service context, can be used to send Intents back to it
    protected Context       mServiceContext;

    // Parent handle for sent messages
    protected Handler       mParentHandler;
    // Child handle for messages from child threads to methods here.
    protected Handler       mChildHandler;

    // For playing only, for PMsgPos used for Message throttling
    protected long mAudioThrottleTimer;
    protected static final int AUDIO_PAUSE_MS   = 100;
    /**
     * Minimum gap in milliseconds between unforced position messages from sendPMsgPos.
     */
    protected static final int AUDIO_THROTTLE_MSG   = 200;

    /**
     * Handler that other threads use to post state and seek requests to this worker.
     */
    protected Handler getHandler()
    {
        return mWorkerHandler;
    }


    /* Constructor Initializer
     * Contract: p.mFilepos is positioned to start.
     */
    public MPQAudioWorkerThread(Handler pHandler,
                                String pFilename,
                                long pFilepos,
                                int pState,
                                Context pContext)
    {
        Log.d(LOGTAG, "constructor MPQAudioWorkerThread() 00 state: " 
                        + pState  + " old stateThread: " + mStateThread);
        Log.d(LOGTAG, "constructor MPQAudioWorkerThread() 04 filename: "
                        + pFilename  + " filepos: " + pFilepos);

        mParentHandler               = pHandler;
        mFilename                    = pFilename;
        mFilepos                     = pFilepos;

        // -1 means no seek is pending. mWorkerHandler stores a requested position here.
        mFileposSeek                 = -1;
        // The first unforced position message goes out once the clock moves past construction
        // time.
        mAudioThrottleTimer          = System.currentTimeMillis();
        mStateThread                 = pState      ;
        mServiceContext              = pContext    ;
    }
    /*-----------------------------------------------------------------------
     "Private and Protected Area"
     -----------------------------------------------------------------------*/
    /** Handler defined for this thread to contain worker-bound messages */
    private Handler mWorkerHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Log.w(LOGTAG, "mWorkerHandler handleMessage() 00 msg: " 
                    + msg + " obj: " +  msg.obj);
            Bundle bundle = msg.getData();
            if ( bundle != null )
            {
                // -1 marks a missing key, so a state of -1 can never be requested this way.
                int lstate = bundle.getInt(ARG_CMSG_STATE, -1);
                Log.w(LOGTAG, "mWorkerHandler handleMessage() 12 lstate: " 
                        + lstate + " stateThread: "   + mStateThread);
                if (   ( lstate != -1 )
                    && ( lstate != mStateThread ) 
                   )
                {
                    mStateThread = lstate;
                }
                // A missing key reads as -1. A request for the position already held in mFilepos
                // sets no seek.
                long lfilepos = bundle.getLong(ARG_CMSG_FILEPOS, -1);
                Log.w(LOGTAG, "mWorkerHandler handleMessage() 14 lfilepos: " 
                        + lfilepos + " mFilepos: "   + mFilepos);
                if (   ( lfilepos != -1 ) 
                    && ( lfilepos != mFilepos ) 
                   )
                {
                    // Request a seek; the worker loop picks it up.
                    mFileposSeek = lfilepos;
                }
            }
            else
            {
                Log.e(LOGTAG, "mWorkerHandler handleMessage() 19 no bundle");
            }
        }
    };


    /////////////////////////////////////////////////////////////////
    // For Child messaging, integrate State keeping and inter-thread
    // communication
    // State keeping is integrated with the messageing mechanism, please keep
    // State values in sync with it.
    public final static String ARG_CMSG_STATE   = "state";
    public final static String ARG_CMSG_FILEPOS   = "filepos";

    // Update to the parent the new state it's in.
    protected void sendPMsgState()
    {
        Log.w(LOGTAG, "sendPMsgState() 00 stateThread: " + mStateThread);
        // Position, length and state updates all use ARG_PWHAT_RECPLAY. The parent tells them
        // apart by the bundle key.
        Message messageToParent = new Message();
        Bundle messageData = new Bundle();
        messageToParent.what = MPQAudioService.ARG_PWHAT_RECPLAY;
        messageData.putInt(MPQAudioService.ARG_PMSG_STATE, mStateThread);
        messageToParent.setData(messageData);
        mParentHandler.sendMessage(messageToParent);
    }

    // Update to the parent the new pos ,in bytes
    protected void sendPMsgPos(long cursorPos, boolean ignoreThrottle)
    {
        Log.d(LOGTAG, "sendPMsgPos() 00 cursorPos: " + cursorPos + " ignoreThrottle: " + ignoreThrottle);
        long lnowTime = System.currentTimeMillis() ;

        // Forced messages also restart the 200 ms window. For example, after a forced send at 1000
        // ms, unforced sends are dropped until the clock passes 1200 ms.
        if (    (true == ignoreThrottle     )
             || (lnowTime > mAudioThrottleTimer)
            )
        {
            mAudioThrottleTimer = lnowTime + AUDIO_THROTTLE_MSG;

            Message messageToParent = new Message();
            Bundle messageData = new Bundle();
            messageToParent.what = MPQAudioService.ARG_PWHAT_RECPLAY;
            messageData.putLong(MPQAudioService.ARG_PMSG_FILEPOS, cursorPos);
            messageToParent.setData(messageData);
            mParentHandler.sendMessage(messageToParent);
        }
        
    }

    // Update to the parent the new len
    protected void sendPMsgLen(long fileLen)
    {
        Log.w(LOGTAG, "sendPMsgLen() 00 fileLen: " + fileLen 
                                         + " mFilelen: " + mFilelen);
        Message messageToParent = new Message();
        Bundle messageData = new Bundle();
        messageToParent.what  = MPQAudioService.ARG_PWHAT_RECPLAY;
        messageData.putLong(MPQAudioService.ARG_PMSG_FILELEN, fileLen );
        messageToParent.setData(messageData);
        mParentHandler.sendMessage(messageToParent);
    }

    // Update to the parent the new len - For recording, when AA completes
    protected void sendPMsgAA(String fileName, long fileLen, long noiseLen, long fileSizeKB)
    {
        Log.w(LOGTAG, "sendPMsgAA() 00 filename: " + fileName
        + " fileLen: " + fileLen + " noiseLen: " + noiseLen 
        + " fileSizeKB: " + fileSizeKB);
        Message messageToParent = new Message();
        Bundle messageData = new Bundle();
        messageToParent.what  = MPQAudioService.ARG_PWHAT_AA;
        messageData.putString(MPQAudioService.ARG_PMSG_FILENAME, fileName );
        messageData.putLong(MPQAudioService.ARG_PMSG_FILELEN, fileLen );
        messageData.putLong(MPQAudioService.ARG_PMSG_NOISELEN, noiseLen );
        messageData.putLong(MPQAudioService.ARG_PMSG_FILESIZEKB, fileSizeKB );
        messageToParent.setData(messageData);
        mParentHandler.sendMessage(messageToParent);
    }
    ///////////////////////////////////////////////////////////////
    // Runtime support methods 

    protected void sendSvcIntentStop()
    {
    	 Intent intent = new Intent(mServiceContext,MPQAudioService.class);
 	     intent.setAction(MPQAudioService.ACTION_STOP);
 	     mServiceContext.startService(intent);
    }
    protected void sendSvcIntentOpen()
    {
    	 Intent intent = new Intent(mServiceContext,MPQAudioService.class);
    	 intent.setAction(MPQAudioService.ACTION_OPEN);
    	 Bundle lextraArgs = new Bundle();
    	 // OPEN always carries this thread's own mFilename. AA carries the name it is given.
    	 lextraArgs.putString(MPQAudioService.ARG_FILENAME, mFilename);
    	 intent.putExtras(lextraArgs);
 	     mServiceContext.startService(intent);
    }

    protected void sendSvcIntentAA(String fileName)
    {
    	 Intent intent = new Intent(mServiceContext,MPQAudioService.class);
    	 intent.setAction(MPQAudioService.ACTION_AA);
    	 Bundle lextraArgs = new Bundle();
    	 lextraArgs.putString(MPQAudioService.ARG_FILENAME, fileName);
    	 intent.putExtras(lextraArgs);
 	     mServiceContext.startService(intent);
    }

    /* Audio allocation and control */
    protected long cursorByteToMS(long cursorBytePos, int frameSize, int freqHz )
    {
        // Whole frames only, so a partial trailing frame is dropped. For example, 88200 bytes at
        // frameSize 4 and 44100 Hz gives 22050 frames / 44.1 = 500 ms. A frameSize of 0 throws
        // ArithmeticException.
        double lfreqMS = freqHz / 1000.0;
        long lframeCount = cursorBytePos / frameSize; 
        long lcursorMSPos = (long)(lframeCount / lfreqMS);
        Log.d(LOGTAG, "cursorByteToMS() 99  fileMS str: " 
                                          + SessionsDBProvider.SessionsDB.longSessionMSecString(lcursorMSPos));
        return lcursorMSPos;
    }
    protected long cursorMSToBytes(long cursorMSPos, int frameSize, int freqHz )
    {
        Log.d(LOGTAG, "cursorMSToBytes() 00 cursorBytePos: " + cursorMSPos 
            + " frameSize: " + frameSize + " freqHz: " + freqHz);
        // HARDCODED 1000 millisec to seconds
        double lfreqMS = freqHz / 1000.0;
        // Inverse of cursorByteToMS, truncated to whole frames, so the result is always a multiple
        // of frameSize. For example, 500 ms at 44100 Hz is 22050 frames, times 4 is 88200 bytes.
        long lframeCount = (long)(cursorMSPos * lfreqMS) ; 
        long lcursorBytePos = lframeCount * frameSize;
        Log.d(LOGTAG, "cursorMSToBytes() 99  cursorBytePos: " + lcursorBytePos);
        return lcursorBytePos;
    }

}
