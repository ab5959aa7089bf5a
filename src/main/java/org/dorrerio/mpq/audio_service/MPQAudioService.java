package org.dorrerio.mpq.audio_service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.dorrerio.mpq.mpq_android.MPQMainTabActivity;
import org.dorrerio.mpq.mpq_android.R;
import org.dorrerio.mpq.mpq_android.SessionsDBProvider;

/** Top level Service for audio activities.
 *
 * The service is a foreground service that lifecycle is not tided
 * to the caller's activity.
 *
 * The  user can stop, start, pause, pause_play, seek and monitor the
 * progress of a given audio file.
 */
@SuppressLint("HandlerLeak")
public class MPQAudioService extends Service 
{

    /** Set up tag for logging */
    private static final String LOGTAG = "MPQAudioService";

    /**  Intent filter string to start the service.
     * 
     * The arguments to this intent are: 
     * 
     * ARG_FILENAME is the file to be played
     * 
     * ARG_FILEPOS in the initial read position. -1 presumes the
     * file has been previously opened and the previous offset
     * is being reused.
     */
    public static final String ACTION_PLAY="org.dorrerio.mpq.audio_service.intent.PLAY";

    /**  Intent filter string to start the service.
     * 
     * The arguments to this intent are: 
     * 
     * ARG_FILENAME is the file to be recorded
     * 
     * ARG_FILEPOS is the initial position for recording.  A value of
     * 0 creates a new file for recording.  A positive value is
     * expected as pointing to the file end.
     */
    public static final String ACTION_REC = "org.dorrerio.mpq.audio_service.intent.REC"; 
  
    /**  Intent filter string to open a file without playing or recording.  
     * 
     * The arguments to this intent are: 
     * 
     * ARG_FILENAME is the file to be opened
     * 
     */
    public static final String ACTION_OPEN = "org.dorrerio.mpq.audio_service.intent.OPEN";  
  
    /**  Intent filter string to stop the current action. */
    public static final String ACTION_STOP="org.dorrerio.mpq.audio_service.intent.STOP";

   /**  Intent filter string to pause a play in state PLAY. */
    public static final String ACTION_PAUSE_PLAY = "org.dorrerio.mpq.audio_service.intent.PAUSE_PLAY"; 

    /**  Intent filter string to pause a rec in state REC. */
    public static final String ACTION_PAUSE_REC = "org.dorrerio.mpq.audio_service.intent.PAUSE_REC"; 

    /**  Intent filter string to perform a file seek operation. */
    public static final String ACTION_SEEK = "org.dorrerio.mpq.audio_service.intent.SEEK"; 

    /**  Intent filter string to perform audio analysis. */
    public static final String ACTION_AA = "org.dorrerio.mpq.audio_service.intent.AA"; 

    /**  Intent filter string to delete  files. */
    public static final String ACTION_DEL = "org.dorrerio.mpq.audio_service.intent.DEL"; 

    /**  Intent filter string to bind the service. 
     *   This action should typically not be used in intents.  
     *   The implementation handles service binding directly.
     *   It is documented as it is used internally.
     */
    public static final String ACTION_BIND = "org.dorrerio.mpq.audio_service.intent.BIND"; 


    /** Audio worker thread message id for recording / playing / duration */
    public static final int ARG_PWHAT_RECPLAY      = 0;
    /** Audio worker thread message id to trigger audio analysis */
    public static final int ARG_PWHAT_AA           = 1;
    
    // Argument keys for parent handler args
    /** Audio worker thread arg key for state value */
    public static final String ARG_PMSG_STATE            = "state";
    /** Audio worker thread arg key for current file position */
    public static final String ARG_PMSG_FILEPOS         = "filepos";
    /** Audio worker thread arg key for length of file */
    public static final String ARG_PMSG_FILELEN         = "filelength"; 
    /** Audio worker thread arg key for filename */
    public static final String ARG_PMSG_FILENAME       = "filename";
    /** Audio worker thread arg key for analyzed length of noise in MS */
    public static final String ARG_PMSG_NOISELEN   = "noiselength";
    /** Audio worker thread arg key for file size in KB */
    public static final String ARG_PMSG_FILESIZEKB    = "filesizekb";
    
    /** intent arg key for filename*/
    public static final String ARG_FILENAME         = "org.dorrerio.mpq.audio_service.audio_service_filename";
    /** intent arg key for filename position*/
    public static final String ARG_FILEPOS          = "org.dorrerio.mpq.audio_service.audio_service_fileposition";
    /** intent arg key for delete audio only flag*/
    public static final String ARG_DEL_AUDIO_ONLY   = "org.dorrerio.mpq.audio_service_audio_service_del_audio_only";
    
    /** Service state after init */
    public static final int FLG_SRV_STATE_INIT   = -1;
    /** Service state ready to accept new action request */
    public static final int FLG_SRV_STATE_READY       = 0;
    /** Service state recording */
    public static final int FLG_SRV_STATE_REC          = 1;
    /** Service state playing paused */
    public static final int FLG_SRV_STATE_PAUSE_PLAY   = 2;
    /** Service state paused recording */
    public static final int FLG_SRV_STATE_PAUSE_REC = 3;
    /** Service state stopping */
    public static final int FLG_SRV_STATE_STOP  = 4;
    /** Service state playing */
    public static final int FLG_SRV_STATE_PLAY = 5;
    /** Service state display from meta data only  */
    public static final int FLG_SRV_STATE_DISPLAY   = 6;
    
  
    /** Binder instance for the local binder */
    private IBinder mBinder;
    
    /** Worker thread for requests handling */
    private MPQAudioWorkerThread mWorkerThread;
    
    /** Parent handler.  Used to communicate with worker thread */
    private Handler mParentHandler;
    
    /** service state.	*/
    private int mState = FLG_SRV_STATE_INIT;
  
    /** file name for play/pause_play or rec/pause_rec 
     * this will be null when in STOP state.
     */
    private String mFilename;

    /**  Current position in the file for the current service state in ms
     * 
     *  A value of -1 indicates no file open.
     *  State STOP should have -1.
     * 
     * */
    private long mFilepos;
    
    /** Length of the current play file in ms
     * 
     * -1 indicates unknown.  
     * Initialize to -1.
     * Reset to -1 with filename changes or state is PLAY.
     * For REC, this value tracks mFilepos during state REC
     * 
     * 
     * */
    private long mFilelen;
    
    /** Current audio volume level from 0 to 1 of the maximum. */
    private int mVolumeLevel;
    
    
    
    /** Hash of listeners to be notified of status changes in the service */
    private HashMap<String, MPQAudioServiceListener> mStateListeners;
    
    /** Audio Manager instance for this object */
    private AudioManager mAM;
    
    // Interface MPQAudioServiceCallback
    /** interface for communication between this service and activities / fragments
     * that intend to use its services.  
     */
    public interface MPQAudioServiceListener 
    {
        /** Callback method to be notified of state changes
         * 
         * The following service states are known:
         *   -1  Initial
         *    0 Ready
         *    1 recording
         *    2  Pause playing
         *    3  Pause recording
         *    4  STOP
         *    5  Playing
         *    6  Display
         *    
         * @param state New state value for the service
         */
        void onMPQAudioServiceStateChange(int state);
        
        /** Callback method to be notified of file position changes
         * 
         * @param filepos New file position.  A value of -1 indicates unknown / param not initialized.
         * @param filelen New size of the current file.  A value of -1 indicates unknown / param not initialized.
         * @param volumeLevel New volume level.  A value of -1 indicates unknown / param not initialized.
         */
        void onMPQAudioServiceAudioChange(long filepos, long filelen, int volumeLevel);
        
        /** Callback method to be notified of Audio Analysis completions
         * 
         * @param fileName 
         * @param audioLenMS Audio length of the file in MS.
         *                   Note the actual file length on disk can
         *                   be signifcantly larger due to padding.
         * @param noiseLenMS Length of the recording that is silence.
        */
        void onMPQAudioServiceAADone(String fileName, long audioLenMS, long noiseLenMS);
        
    }// end interface MPQAudioServiceListener
    
    /************************************************************
     *   Concrete implementation of service methods 
     ***********************************************************/
    /** Service create method
     * 
     * Init state and parent handler.  
     * 
     */
    @Override
    public void onCreate ()
    {
        Log.v(LOGTAG, "onCreate() 00 service created");
        
        // The AudioManager is fetched once and reused for every focus request and release.
        mAM = (AudioManager)getSystemService(AUDIO_SERVICE);
        
        // All file fields start at null or -1, the unknown values the getters and listeners pass
        // on.
        mFilename = null;
        mFilepos = -1;
        mFilelen = -1;
        mVolumeLevel = -1;
          
        // Created without a Looper argument, the handler binds to the thread running onCreate,
        // which is the main thread. Worker messages therefore run here in sequence with
        // onStartCommand and the binder getters, and every listener callback happens on that
        // thread.
        mParentHandler = new Handler()
        {
            /* handle messages from children.
             * 
             * This method needs to do very little work to let child messages through.
             * 
             */
            @Override
            public void handleMessage(Message msg)
            {
                Log.i(LOGTAG, "mParentHndler handleMessage() msg: " + msg + " obj: " + msg.obj);
                Bundle bundle = msg.getData();
                long lAudioPos;
                long lfileLen;
                long laudioLenMS;
                long lsilenceLenMS;
                long lfileSizeKB;
                boolean lUpdateFlag;
                if (bundle == null)
                {
                    Log.e(LOGTAG, "mParentHandler handleMessage() 23 no bundle");
                    return;
                }
                // Analysis results carry no state or position and are handled before the state
                // path. After notifying listeners, the service stops itself whatever its current
                // state.
                if (MPQAudioService.ARG_PWHAT_AA == msg.what)
                {
                    String lfileName = bundle.getString(MPQAudioService.ARG_PMSG_FILENAME);
                    laudioLenMS = bundle.getLong(MPQAudioService.ARG_PMSG_FILELEN, 0);
                    lsilenceLenMS = bundle.getLong(MPQAudioService.ARG_PMSG_NOISELEN, 0);
                    lfileSizeKB = bundle.getLong(MPQAudioService.ARG_PMSG_FILESIZEKB, 0);
                    Log.w(LOGTAG, "mParentHandler handleMessage() 18 AA trigger listeners " 
                        + " file: " + lfileName
                        + " audionLenMS: " + laudioLenMS
                        + " noiselenMS: " + lsilenceLenMS
                        + " fileSizeKB: " + lfileSizeKB);
                    triggerAAListeners(lfileName, laudioLenMS, lsilenceLenMS, lfileSizeKB);
                    stopSelf();
                    return;
                }
                else if (MPQAudioService.ARG_PWHAT_RECPLAY !=  msg.what)
                {
                    Log.e(LOGTAG, "mParentHandler handleMessage() 19 unexpected what: " + msg.what);
                    return;
                }
                lUpdateFlag = false;
                int lstate = bundle.getInt(MPQAudioService.ARG_PMSG_STATE, -1);
                Log.d(LOGTAG, "mParentHandler handleMessage() 12 new lstate: " + lstate + " old mState: " + mState);
                // A missing state key gives -1, which is ignored, so position-only messages never
                // change the state. Any value of 0 or above that differs from mState replaces it
                // and notifies the state listeners.
                if (lstate >= 0)
                {
                    if (lstate != mState)
                    {
                        mState = lstate;
                        triggerStateListeners();
                    }
                }
                // get current file position and file length
                lAudioPos = bundle.getLong(MPQAudioService.ARG_PMSG_FILEPOS, -1);
                Log.d(LOGTAG, "mParentHandler handleMessage() 14 new audioPos: " + lAudioPos + " old audioPos: " + mFilepos);
                if (lAudioPos >= 0)
                {
                    if (lAudioPos != mFilepos)
                    {
                        mFilepos = lAudioPos;
                        // While recording, the length tracks the position, so each position update
                        // also grows the reported length.
                        if (FLG_SRV_STATE_REC == mState)
                        {
                            mFilelen = mFilepos;
                        }
                        lUpdateFlag = true;
                    }
                }
                // A length sent in the same message overrides the REC copy made just above.
                lfileLen = bundle.getLong(MPQAudioService.ARG_PMSG_FILELEN, -1);
                Log.d(LOGTAG, "mParentHandler handleMessage() 16 new filelen: " + lfileLen  + " old filelen: " + mFilelen);
                if (lfileLen >= 0)
                {
                    if (lfileLen != mFilelen)
                    {
                        mFilelen = lfileLen;  lUpdateFlag = true;
                    }
                }
                // Audio listeners fire only when the position or the length actually changed.
                if (lUpdateFlag)
                    triggerAudioListeners();
            }// end handleMessage
        };// end parent handler creation
    }// end onCreate()
    
    /** Handle action requests
     * 
     * Must be non blocking.  Requests are placed on the
     * wroker thread for processing.  Worker thread will
     * deliver sequential results in the parent handler.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        Log.v(LOGTAG, "onStartCommand() 00 intent: " + intent + " flags: " + flags + " start id: " + startId);

        String lAction;
        
        long lSesId = 0;
        // A sticky restart after the system killed the service brings no intent and no request.
        if (intent == null)
            return Service.START_STICKY;
        lAction = intent.getAction();
        Log.d(LOGTAG, "onStartCommand() 10 intent action: " + lAction);
        if (lAction.equals(ACTION_REC))
        {
            // REC is accepted only from INIT, READY or DISPLAY. Any other state throws out of
            // onStartCommand.
            if (  (FLG_SRV_STATE_INIT != mState)  &&  (mState != FLG_SRV_STATE_READY)
                && (FLG_SRV_STATE_DISPLAY != mState)                )
                throw new IllegalArgumentException(
                   "onStartCommand() illegal permission.  state: " + mState + " lIAction: " + lAction);  
            // Focus and the foreground notification come before the state change. Position and
            // length restart at 0 for a new recording.
            getAudioFocus();
            showForegroundNotification(R.string.notification_aservice_rec);
            mState = FLG_SRV_STATE_REC;
            mFilepos = 0;
            mFilelen = 0;
            Bundle lextraArgs = intent.getExtras();
            if (lextraArgs == null)
                throw new IllegalArgumentException(
                    "onStartCommand() REC missing filename.  state: " + mState + " lIAction: " + lAction);
            // A missing filename keeps mFilename from an earlier OPEN or REC.
            String lFilename = lextraArgs.getString(MPQAudioService.ARG_FILENAME);
            if (lFilename != null)
                mFilename = lFilename;
            // A non-negative ARG_FILEPOS replaces the 0 start, so recording continues from that
            // point.
            long lFilepos = lextraArgs.getLong(MPQAudioService.ARG_FILEPOS, -1);
            if (lFilepos >= 0)
                    mFilepos = lFilepos;
            mWorkerThread =
                new MPQAudioWorkerRecThread(mParentHandler, mFilename, mFilepos, mState, this);
            mWorkerThread.start();
        }
        else if (lAction.equals(ACTION_PAUSE_REC))
        {
            if (  (FLG_SRV_STATE_PAUSE_REC != mState)
                && (FLG_SRV_STATE_REC != mState)         )
                throw new IllegalArgumentException(
                    "onStartCommand() illegal permission.  state: " + mState + " lIAction: " + lAction); 
            // PAUSE_REC toggles. From PAUSE_REC it takes focus back and resumes REC; from REC it
            // releases focus and pauses. The worker learns the new state through sendCMsgState.
            if (FLG_SRV_STATE_PAUSE_REC == mState)
            {
                getAudioFocus();
                showForegroundNotification(R.string.notification_aservice_rec);
                mState= FLG_SRV_STATE_REC;
            }
            else
            {
                releaseAudioFocus();
                showForegroundNotification(R.string.notification_aservice_pause_rec);
                mState= FLG_SRV_STATE_PAUSE_REC;
            }
             sendCMsgState(mState);
        }
        else if (lAction.equals(ACTION_PAUSE_PLAY))
        {
            if (  (FLG_SRV_STATE_PAUSE_PLAY != mState)
                && (FLG_SRV_STATE_PLAY != mState)         )
                throw new IllegalArgumentException(
                    "onStartCommand() illegal permission.  state: " + mState + " lIAction: " + lAction);
            // The same toggle applies to playback, between PLAY and PAUSE_PLAY.
            if (FLG_SRV_STATE_PAUSE_PLAY == mState)
            {
                getAudioFocus();
                showForegroundNotification(R.string.notification_aservice_play);
                mState= FLG_SRV_STATE_PLAY;
            }
            else
            {
                releaseAudioFocus();
                showForegroundNotification(R.string.notification_aservice_pause_play);
                mState= FLG_SRV_STATE_PAUSE_PLAY;

            }
            sendCMsgState(mState);
        }
        else if (lAction.equals(ACTION_PLAY))
        {
            // PLAY is accepted only from INIT or READY.
            if ( (FLG_SRV_STATE_INIT != mState) 
                 && (mState != FLG_SRV_STATE_READY) )
                throw new IllegalArgumentException(
                    "onStartCommand() illegal permission.  state: " + mState + " lIAction: " + lAction);   
            getAudioFocus();
            showForegroundNotification(R.string.notification_aservice_play);
            mState = FLG_SRV_STATE_PLAY;
            String lFilename = null;
            long lFilepos = -1;
            Bundle lextraArgs = intent.getExtras();
            if (lextraArgs != null)
            {
                lFilename = lextraArgs.getString(MPQAudioService.ARG_FILENAME);
                lFilepos = lextraArgs.getLong(MPQAudioService.ARG_FILEPOS, -1);
            }
            // With no worker, a new play worker starts from the supplied name and position or from
            // the stored ones. The length is reset to -1 until the worker reports it.
            if (mWorkerThread == null)
            {
                // filename and file position are optional.
                // null and -1 indicate previously set values.
                if (lFilename != null)
                    mFilename = lFilename;
                if (lFilepos >= 0)
                    mFilepos = lFilepos;
                mFilelen = -1;  // unknown len at this point.
                mWorkerThread = new MPQAudioWorkerPlayThread(mParentHandler, mFilename, mFilepos, mState, this);
                mWorkerThread.start();
            }
            else
            {
                // worker already running.  Update arguments.
                sendCMsgState(mState);
                // With a worker already running, only the state and a non-negative position are
                // forwarded. A filename in the intent is not used in this branch.
                if (lFilepos >= 0)
                    sendCMsgPos(lFilepos);
            }
        }
        else if (lAction.equals(ACTION_STOP))
        {
            // stop method is non blocking.
            stopForeground(true);
            releaseAudioFocus();
            mState = FLG_SRV_STATE_STOP;
            mFilename = null;
            mFilepos = -1;
            mFilelen = -1;
            mVolumeLevel = -1;
            sendCMsgState(mState);
            // The worker reference is cleared only after sendCMsgState, because that call needs
            // the worker's handler to deliver STOP. With the reference null, the next PLAY starts
            // a new play worker instead of messaging this one.
            mWorkerThread = null;
        }
        else if (lAction.equals(ACTION_OPEN))
        {
            // OPEN is accepted from INIT, STOP, READY or DISPLAY.
            if (  (FLG_SRV_STATE_INIT != mState) 
                && (FLG_SRV_STATE_STOP != mState)
                && (FLG_SRV_STATE_READY != mState)   
                && (FLG_SRV_STATE_DISPLAY != mState))
                throw new IllegalArgumentException(
                    "onStartCommand() illegal permission.  state: " + mState + " lIAction: " + lAction);  
            Bundle lextraArgs = intent.getExtras();
            if (lextraArgs == null)
                throw new IllegalArgumentException(
                    "onStartCommand() OPEN missing filename.  state: " + mState + " lIAction: " + lAction);
            String lFilename = lextraArgs.getString(MPQAudioService.ARG_FILENAME);
            // A missing filename leaves every field and the state unchanged. Otherwise the
            // position becomes 0 and the length unknown.
            if (lFilename != null)
            {
                mFilename = lFilename;  
                mFilepos = 0;
                mFilelen = -1;
                // As elsewhere, the filename is appended straight to the storage root and needs
                // its own leading separator.
                File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + lFilename);
                String metaFileName = getMetaFileName(f);
                File fm = new File(metaFileName);  
                Log.d(LOGTAG, "onStartCommand() 42 OPEN f: " + f + " fm: " + fm);
                // The audio file takes precedence: READY if it exists, DISPLAY if only its meta
                // file exists, and INIT if neither does. INIT shows no new notification.
                if (f.exists() )
                {
                    Log.d(LOGTAG, "onStartCommand() 43 f exists");
                    showForegroundNotification(R.string.notification_aservice_ready);
                    mState = FLG_SRV_STATE_READY;
                } 
                else if (fm.exists() )
                {
                    Log.d(LOGTAG, "onStartCommand() 44 f fMeta exists");
                    showForegroundNotification(R.string.notification_aservice_display);
                    mState = FLG_SRV_STATE_DISPLAY;
                } 
                else
                {
                    Log.e(LOGTAG, "onStartCommand() 45 OPEN missing files -> set INIT.  f: " + f + " state: " + mState + " lIAction: " + lAction);
                    mState = FLG_SRV_STATE_INIT;
                }
            }
        }
        else if (lAction.equals(ACTION_SEEK))
        {
            // SEEK is accepted only in PLAY or READY.
            if (  (FLG_SRV_STATE_PLAY != mState)
                && (FLG_SRV_STATE_READY != mState)         )
                throw new IllegalArgumentException(
                    "onStartCommand() illegal permission.  state: " + mState + " lIAction: " + lAction);  
            Bundle lextraArgs = intent.getExtras();
            if (lextraArgs == null)
                throw new IllegalArgumentException(
                    "onStartCommand() SEEK missing pos.  state: " + mState + " lIAction: " + lAction);
            // The position must be stored as an int, because getInt returns 0 when the key is
            // missing or holds another type. Only positive positions are stored and forwarded.
            int lFilepos = lextraArgs.getInt(MPQAudioService.ARG_FILEPOS);
            Log.d(LOGTAG, "onStartCommand() 73 SEEK OLD mFilepos: " + mFilepos + " pos: " + lFilepos);
            if (lFilepos > 0 )
            {
                mFilepos = lFilepos;
                sendCMsgPos(lFilepos);
            }
        }
        else if (lAction.equals(ACTION_AA))
        {
            Bundle lextraArgs = intent.getExtras();
            if (lextraArgs == null)
                throw new IllegalArgumentException(
                    "onStartCommand() AA missing filename.  state: " + mState + " lIAction: " + lAction);
            String lFilename = lextraArgs.getString(MPQAudioService.ARG_FILENAME);
            // Analysis runs on its own thread with no state check and without touching
            // mWorkerThread, so it can run beside a play or record worker. Its result comes back
            // as ARG_PWHAT_AA.
            MPQAAThread laa = new MPQAAThread(mParentHandler, lFilename, 0, mState, this);
            laa.start();
        }
        else if (lAction.equals(ACTION_DEL))
        {
            Bundle lextraArgs = intent.getExtras();
            if (lextraArgs == null)
                throw new IllegalArgumentException(
                    "onStartCommand() DELETE missing filename.  state: " + mState + " lIAction: " + lAction);
            String lFilename = lextraArgs.getString(MPQAudioService.ARG_FILENAME);
            // The filename is appended straight to the storage root and needs its own leading
            // separator.
            File lFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + lFilename);
            boolean lrc = false;
            Log.d(LOGTAG, "onStartCommand() 81 DELETE file: " + lFile);
            if (lFile.exists())
            {
                lrc = lFile.delete();
            }
            Log.d(LOGTAG, "onStartCommand() 83 DELETE file RC: " + lrc );
            // Now delete the corresponding meta file
            boolean ldel_audio_only = lextraArgs.getBoolean(MPQAudioService.ARG_DEL_AUDIO_ONLY, false);
            Log.d(LOGTAG, "onStartCommand() 83BBB DELETE del audio only: " + ldel_audio_only);
            if (! ldel_audio_only)
            {
                // This builds the same name as getMetaFileName. "take.2.wav" splits into take, 2
                // and wav, which maps to meta_dir/2.meta. A name with no dot has no meta file
                // here.
                String[] lcomponents = lFile.getName().split("\\.");
                if (lcomponents.length < 2)
                {
                    Log.e(LOGTAG, "onStartCommand() 84 -> 99  DELETE ignoring meta file, insufficient components: " + lcomponents.toString());
                }
                else
                {
                    String lmetaFileName =  lFile.getParent() + File.separator + "meta_dir" +   File.separator
                       +  lcomponents[lcomponents.length-2] + ".meta";
                    File lFile1 = new File(lmetaFileName);
                    if (lFile1.exists())
                    {
                        // From here on, lrc reports only the meta file deletion.
                        lrc = lFile1.delete();
                    }
                    Log.d(LOGTAG, "onStartCommand() 85 DELETE Meta file RC: " + lrc );
                }
            }
            else
            {
                // delete audio only variant.  Update db
                lSesId = 0;
                Uri luri = SessionsDBProvider.SessionsDB.CONTENT_PRACTICES_FILE_URI;
                String[] lselectionArgs = { lFilename };
                Log.w(LOGTAG, "onStartCommand() 86A del audio only db udpate luri:" + luri + " lselArgs: " + lselectionArgs.toString()); 
                Cursor lcursor = getContentResolver().query(
                        luri,
                        null, null, lselectionArgs, null);
                if (lcursor != null)
                {
                    int lcount = lcursor.getCount();
                    // The session id is taken only when exactly one row matches. Otherwise lSesId
                    // stays 0 and the update below targets id 0.
                    if (1 == lcount)
                    {
                        lSesId = lcursor.getLong(0);
                        Log.w(LOGTAG, "onStartCommand() 86B del lSesId:" + lSesId);                                   
                    }
                    lcursor.close();
                }
                ContentValues newValues = new ContentValues();
                newValues.put(SessionsDBProvider.SessionsDB.PRACTICE_AUDIO_FILE_KB, 0);
                Log.d(LOGTAG, "onStartCommand() 86C del audio only db udpate new val:" + newValues.toString()); 
                luri = ContentUris.withAppendedId(
                    SessionsDBProvider.SessionsDB.CONTENT_PRACTICES_URI, lSesId);
                int lrowCount = getContentResolver().update(luri, newValues, null, null);
               Log.d(LOGTAG, "onStartCommand() 86D del audio update 0 rowCount: " + lrowCount);
            }
            
            // stopSelfResult stops the service only if startId is the most recent start request,
            // so a later request keeps it alive.
            lrc = stopSelfResult(startId);
            Log.d(LOGTAG, "onStartCommand() 87 DELETE stopSelf() RC: " + lrc);
        }
        else
        {
            Log.d(LOGTAG, "onStartCommand() 98 RAISING EXCEPTION");
            throw new IllegalArgumentException("onStartCommand() lIAction: " + lAction);
        }
        // Every accepted action ends here, so listeners get a state callback even when the state
        // did not change.
        triggerStateListeners(); // in case an update has not been triggered already.
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }// end onStartCommand

    /**
     * Bind the service to the current context.
     * 
     * Binding handles query and update of the current service state.
     * It does not handle requests such as start / stop / pause.
     * 
     * Note onUnbind() is ignored on purpose.  
     * Service should reman open independent of the caller.
    */
    @Override
    public IBinder onBind(Intent intent) 
    {
        Log.d(LOGTAG, "onBind() intent: " + intent);
        // A new binder is made on each bind, but the listener map is created only once, so
        // listeners registered through an earlier bind persist.
        mBinder = new LocalBinder();
        if (mStateListeners == null)
            mStateListeners = new HashMap<String, MPQAudioServiceListener>();
        return mBinder;
    }
    
    /**  service destroy method
     * 
     */
    @Override
    public void onDestroy()
    {
        Log.d(LOGTAG, "onDestroy()");
        releaseAudioFocus();
    }
    
    /********************************************************
     *   Binder Methods 
     *******************************************************/
    
    /**
     * Binder call to get the current state.
     * @return The current state of the service.
     */
    public int getStateBnd()
    {
        Log.d(LOGTAG, "getStateBnd() 00 state: " + mState);
        return mState;
    }
    
    /**
     * Binder call to get the current file name.
     * @return The current file name or null.
   */
    public String getFilenameBnd()
    {
        Log.d(LOGTAG, "getFilenameBnd() 00 mFilename: " + mFilename);
        String lFilename = null;
        // The name is null in INIT and STOP.
        if (   (FLG_SRV_STATE_REC == mState)
            || (FLG_SRV_STATE_PLAY == mState)
            || (FLG_SRV_STATE_PAUSE_REC == mState)
            || (FLG_SRV_STATE_PAUSE_PLAY == mState) 
            || (mState == FLG_SRV_STATE_READY) 
            || (FLG_SRV_STATE_DISPLAY == mState)   ) 
         {
            lFilename = mFilename;
        }
        return lFilename;
    }
    
    
    /** Get the  file position 
    *
    * @return The current file position.  This value is valid in states
    * PLAY, PAUSE_PLAY, REC, PAUSE_REC and READY.  It is invalid (-1) in most cases.
    */
    public long getFilePosMSBnd()
    {
        Log.d(LOGTAG, "getFilePosMSBnd() 00 mFilename: " + mFilename + " mFilepos: " + mFilepos);
        long lFilepos = -1;
        // The position is reported in READY but not in DISPLAY.
        if (  (FLG_SRV_STATE_REC == mState)
            || (FLG_SRV_STATE_PLAY == mState)
            || (FLG_SRV_STATE_PAUSE_REC == mState)
            || (FLG_SRV_STATE_PAUSE_PLAY == mState) 
            || (mState == FLG_SRV_STATE_READY)  )
        {
            lFilepos = mFilepos;
        }
        return lFilepos;
    }
    
     /** Get the  volume level
     *
     * @return The current volume level as a value from 0 to 1.  This value is valid only in 
     * states PLAY, PAUSE_PLAY, REC and PAUSE_REC.  It is invalid (-1) in most cases
     * 
     */
    public int getAudioVolBnd()
    {
        Log.d(LOGTAG, "getAudioVolBnd() 00 mFilename: " + mFilename + " mFilepos: " + mFilepos + " mVolumeLevel: " + mVolumeLevel);
        int lVolumeLevel = -1;
        // The volume is reported only in the four active states.
        if (  (FLG_SRV_STATE_REC == mState)
            || (FLG_SRV_STATE_PLAY == mState)
            || (FLG_SRV_STATE_PAUSE_REC == mState)
            || (FLG_SRV_STATE_PAUSE_PLAY == mState) )
        {
            lVolumeLevel = mVolumeLevel;
        }
        return lVolumeLevel;
    }
    
    /** Get the full file length in MS
     *
     * Note: This method involves a disk go.
     * 
     * @return The full file length in MS.  A value 
     * of -1 indicates the file is not open.
     */
    public long getFileLengthMSBnd()
    {
        Log.d(LOGTAG, "getFileLengthMSBnd() 00  filename:" + mFilename + " old mFilelen: " + mFilelen);
        long lMetaLen;
        long lfileMS = -1;
        int lFileSize;
        int lChannels;
        int lSampleRate;
        int lBitRate;
        int lNumFrames;
        int lSilenceLen;
        
        if ( null != mFilename)
        {
            // A non-negative mFilelen is returned without touching the disk. The value computed
            // below is not stored into mFilelen, so later calls made while the length is unknown
            // read the meta file again.
            if (mFilelen >= 0)
            {   // cached value
                Log.d(LOGTAG, "getFileLengthMSBnd() 09  CACHED len:" + mFilelen);
                lfileMS = mFilelen;
            }
            else
            {
                // The name is appended directly to the external storage root, so mFilename is
                // expected to begin with a path separator.
                File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + mFilename);
                String lmetaFileName = getMetaFileName(f);
                Log.d(LOGTAG, "getFileLengthMSBnd() 12 OPEN f: " + f  + " fm: " + lmetaFileName);
                File lmetaFile = new File(lmetaFileName);
                lMetaLen = lmetaFile.length();
                Log.d(LOGTAG, "getFileLengthMSBnd() 14   M File: " + lmetaFile + " MetaLen: " + lMetaLen);
                // A missing, non-regular or empty meta file returns -1.
                if ( (! lmetaFile.isFile())  || (0 == lMetaLen) )
                {
                    Log.w(LOGTAG, "ReadFileMeta() 25 -> 99  EXIT ignoring error, invalid meta file");
                    return lfileMS;
                }
                lFileSize = 0;
                lChannels = 0;
                lSampleRate = 0;
                lBitRate = 0;
                lNumFrames = 0;
                FileInputStream fis = null;
                try
                {
                    // Meta file layout: two lines, an int version, a name object, then ints for
                    // byte size, channels, sample rate, bits per sample, frame count and frame
                    // size. Version 3 adds a trailing silence frame count. An exception returns
                    // -1, as an invalid meta file does.
                    fis = new FileInputStream (lmetaFile);
                    ObjectInputStream ois = new ObjectInputStream (fis);
                    @SuppressWarnings("unused")
                    String lDirname = ois.readLine ();
                    @SuppressWarnings("unused")
                    String lshortFileName = ois.readLine ();
                    int lmetaVersion = ois.readInt ();
                    Log.d(LOGTAG, "ReadFileMeta() 31  metaVersion: " + lmetaVersion);
                    // Versions other than 2 and 3 return -1 without reading further.
                    if (  (3  != lmetaVersion)
                        && (2 != lmetaVersion)                               ) // previous vers without silence info
                    {
                        Log.w(LOGTAG, "ReadFileMeta() 37 -> 99  EXIT ignoring error, invalid meta file version: " + lmetaVersion);
                        ois.close ();
                        return lfileMS;
                    }
                     @SuppressWarnings("unused")
                    String lname = (String) ois.readObject ();
                    lFileSize = ois.readInt (); // sampleSize in bytes
                    lChannels = ois.readInt ();  // Nr of channels
                    lSampleRate = ois.readInt ();  // Sample Rate
                    lBitRate = ois.readInt ();  // bit rate per sample
                    lNumFrames = ois.readInt (); // number of samples
                    @SuppressWarnings("unused")
                    long lFrameSize = ois.readInt (); // frame size in bytes
                    if (3  == lmetaVersion)
                         lSilenceLen = ois.readInt (); // number of frames of silence at the end of the audio
                    ois.close ();
                } 
                catch (Exception e)
                {
                    Log.e(LOGTAG, "ReadFileMeta() Faile to read meta file: " + lmetaFile.toString() + " exception ex: " + e.getLocalizedMessage());
                    e.printStackTrace();
                    try { if (fis != null) fis.close (); } catch (IOException ce) { }
                    return lfileMS;
                }

                // calculate values
                int lframeSize = lBitRate / 8 * lChannels;   // bytes
                long lframeCount = 0;
                // A zero frame size gives 0 frames. A zero sample rate leaves the result at -1.
                if (0 != lframeSize)
                    lframeCount = lFileSize / lframeSize;  // [# frames]
                int lfrequency = lSampleRate;  // [# frames / sec]
                double lfrequencyMS = (double)lfrequency / 1000.0;  // [# frames / ms]
                if (0.0 != lfrequencyMS)
                {
                    lfileMS = (long)(lframeCount / lfrequencyMS);  //  [ms]
                    Log.d(LOGTAG, "getFileSizeMS() 98  fileMS: " + lfileMS 
                        + " fileMS w/o50: " + lNumFrames / lSampleRate);
                }
            }
        }
        Log.d(LOGTAG, "getFileLengthMSBnd() 99 lfileMS: " + lfileMS);
       
        return lfileMS;
    }
    
    /** Add a callback listener 
    *
    * @param newListener New callback instance to be added.
    * @param  tag Identifier for this listener.
    */
    public void setListenerBnd(MPQAudioServiceListener newListener, String tag)
    {
        // Binder methods are reached only through LocalBinder from onBind, which has created
        // mStateListeners by then. A null tag is ignored, and a repeated tag replaces the earlier
        // listener.
        Log.d(LOGTAG, "setListenerBnd() 00 newListener: " + newListener  + " tag " + tag + " old size listeners: " + mStateListeners.size());
        if (tag != null)
            mStateListeners.put(tag, newListener);
        else
            Log.w(LOGTAG, "setListenerBnd() 10 NULL tag: " + tag + " NOT adding listener");
    }
    
    /** Remove a callback listener 
    *
    * @param  tag Identifier of the listener to be removed.
    */
    public void delListenerBnd(String tag)
    {
        Log.d(LOGTAG, "delListenerBnd() 00 tag: " + tag + " old size listeners: " + mStateListeners.size());
        // Removing an unknown tag has no effect.
        if (tag != null)
            mStateListeners.remove(tag);
        else
            Log.w(LOGTAG, "delListenerBnd() 10 NULL tag: " + tag + " NOT removing listener");
    }

    /** Generate a full pathname for the meta file for the audio file.   
     * 
     * The meta file is placed in the "meta_dir" subdirectory of the
     * directory holding the audio file.
     * 
     * This method should be modified if the source and meta files go in different directories..
     * 
     * @param audioFile  The audio file of interest.
     * 
     * @return A full path and file name for the meta data file, or null
     * if the audio file name has no extension.
     */
    public static String getMetaFileName(File audioFile)
    {
        Log.d(LOGTAG, "getMetaFileName() 00 audioFile: " + audioFile);
        String lmetaFileName = null;
        
        // "/sdcard/x/rec1.wav" gives "/sdcard/x/meta_dir/rec1.meta". With several dots the
        // second-to-last part is used, so "take.2.wav" gives ".../meta_dir/2.meta". A name with no
        // dot gives null.
        String[] lcomponents = audioFile.getName().split("\\.");
        if (lcomponents.length < 2)
        {
            Log.e(LOGTAG, "getMetaFileName() 84 -> 99  DELETE ignoring meta file, insufficient components: " + lcomponents.toString());
        }
        else
        {
            lmetaFileName =  audioFile.getParent() + File.separator + "meta_dir" + File.separator 
                + lcomponents[lcomponents.length-2] + ".meta";
        }
        Log.d(LOGTAG, "getMetaFileName() 99 lmetaFileName: " + lmetaFileName);
    
        return lmetaFileName;
    }

    /************************************************************
     *   Private Helpers
     ***********************************************************/
    private void showForegroundNotification(int noticeID)
    {
        CharSequence ltitle = getText(R.string.notification_aservice);
        CharSequence ltext;
        Intent intent;
        // Only these six texts are accepted, and any other id throws.
        if (R.string.notification_aservice_rec == noticeID)
            ltext = getText(R.string.notification_aservice_rec);
        else if (R.string.notification_aservice_play == noticeID)
            ltext = getText(R.string.notification_aservice_play);
        else if (R.string.notification_aservice_pause_rec == noticeID)
            ltext = getText(R.string.notification_aservice_pause_rec);
        else if (R.string.notification_aservice_pause_play == noticeID)
            ltext = getText(R.string.notification_aservice_pause_play);
        else if (R.string.notification_aservice_ready == noticeID)
            ltext = getText(R.string.notification_aservice_ready);
        else if (R.string.notification_aservice_display == noticeID)
            ltext = getText(R.string.notification_aservice_display);
        else 
        {
             Log.e(LOGTAG, "showNotification() 20 RAISING EXCEPTION");
            throw new IllegalArgumentException("showNotification() noticeID: " + noticeID);
        }
        
        // Every state uses the same notification id, so each call replaces the single foreground
        // notification. Tapping it opens MPQMainTabActivity.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(ltitle);
        builder.setContentText(ltext);
        
        intent = new Intent(this, MPQMainTabActivity.class);
        PendingIntent lcontentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        builder.setContentIntent(lcontentIntent);
        final Notification n = builder.build();
        startForeground(R.string.notification_aservice, n);    
    }
    
    /** Audio Mgr focus listener */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) 
        {
             // Focus has changed.
               Log.e(LOGTAG, "onAudioFocusChange() listener called focusChange:" + focusChange);
             // Only a permanent loss releases focus. Gains and transient losses are ignored, and
             // playback or recording is not paused here.
             switch (focusChange) 
             {
                 case AudioManager.AUDIOFOCUS_GAIN:
                     break;

                 case AudioManager.AUDIOFOCUS_LOSS:
                     releaseAudioFocus();
                     break;

                 case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                     break;

                 case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                     break;
             }
        }
    };
        
    /** Request focus for audio operations */
    private void getAudioFocus()
    {
        Log.d(LOGTAG, "getAudioFocus() 00  ");

        int lrc = mAM.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC, 
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
        // A refused request is only logged, and the caller carries on.
        if (lrc != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            Log.e(LOGTAG, "getFocus() 30  -- unable to get audio focus.");
    } // end getAudiFocus
  
    /** Release audio focus after use */
    private void releaseAudioFocus()
    {
        Log.d(LOGTAG, "releaseAudioFocus() 00  ");
        mAM.abandonAudioFocus(audioFocusListener);
    } // end releaseAudioFocus

    /** Callback all state listeners to inform of state change */
    private void triggerStateListeners()
    {
        Log.d(LOGTAG, "triggerStateListeners() 00 state: " + mState);
        if (mStateListeners != null)
        {
            Log.d(LOGTAG, "triggerStateListeners() 11 size listeners: " + mStateListeners.size());
            // Listeners must not add or remove listeners from inside a callback, because changing
            // the HashMap during this iteration throws ConcurrentModificationException. Callbacks
            // run in hash map order, not registration order.
            java.util.Set<String> mapKeys = mStateListeners.keySet();
            Iterator<String> itr = mapKeys.iterator();
            String ltag;
            while(itr.hasNext()) 
            {
               ltag = itr.next();
               Log.d(LOGTAG, "triggerStateListeners() 13  in for loop  ltag: " + ltag);
                MPQAudioServiceListener lasl = mStateListeners.get(ltag);
                lasl.onMPQAudioServiceStateChange(mState);
            }
        }
    }// end triggerStateListeners

    /** Callback all listeners for audio positioning */
    private void triggerAudioListeners()
    {
        Log.d(LOGTAG, "triggerAudioListeners() 00 filename: " + mFilename + " pos: " + mFilepos + " len: " + mFilelen + " vol: " + mVolumeLevel);
        Log.d(LOGTAG, "triggerAudioListeners() 10 "
            + " pos : " + SessionsDBProvider.SessionsDB.longSessionMSecString(mFilepos)
            + " len: " + SessionsDBProvider.SessionsDB.longSessionMSecString(mFilelen));
        if (mStateListeners != null)
        {
            Log.w(LOGTAG, "triggerAudioListeners() 21  size listeners: " + mStateListeners.size());
            // The same rule applies here: no listener changes during the callbacks.
            java.util.Set<String> mapKeys = mStateListeners.keySet();
            Iterator<String> itr = mapKeys.iterator();
            String ltag;
            while(itr.hasNext()) 
            {
                ltag = itr.next();
               Log.d(LOGTAG, "triggerAudioListeners() 23  in loop  ltag: " + ltag);
               MPQAudioServiceListener lasl = mStateListeners.get(ltag);
                lasl.onMPQAudioServiceAudioChange(mFilepos, mFilelen, mVolumeLevel);
            }
        }
    }// end triggerAudioListeners
    
    /** Callback all AA listeners on audio analysis completion.
    * 
    * @param fileName  APsolute name of destination file.
    * @param audioLenMS Length of the audio recorded in MS.
    * @param noiseLenMS  Length of the recording that is silence.
    * @param fileSizeKB  Size of the file in KB.
    */
    private void triggerAAListeners(String fileName, long audioLenMS, long noiseLenMS, long fileSizeKB)
    {
        Log.w(LOGTAG, "triggerAAListeners() 00 mFilename: " + mFilename 
            +  " vs AA fileName: " + fileName
            + " audioLenMS: " + audioLenMS 
            + " noiseLenMS: " + noiseLenMS
            + " fileSizeKB: " + fileSizeKB);
        // The session row is updated before listeners are notified, so a listener that reads the
        // database sees the new lengths and size. The size in KB goes only to the database, not to
        // listeners.
        long laaSesId = 0;
        Uri luri = SessionsDBProvider.SessionsDB.CONTENT_PRACTICES_FILE_URI;
        String[] lselectionArgs = { fileName };
        Log.d(LOGTAG, "aserviceListener  onMPQAudioServiceAADone() 27 luri:" + luri + " lselArgs: " + lselectionArgs.toString()); 
        Cursor lcursor = getContentResolver().query(
                luri,
                null, null, lselectionArgs, null);
        // Only exactly one matching row sets the id. Otherwise the update goes to id 0.
        if (1 ==  lcursor.getCount())
        {
            laaSesId = lcursor.getLong(0);
            Log.d(LOGTAG, "aserviceListener  onMPQAudioServiceAADone() 28 laaSesId:" + laaSesId);
        }
        lcursor.close();

// Code for update using the content provider interface..
        ContentValues newValues = new ContentValues();
        newValues.put(SessionsDBProvider.SessionsDB.PRACTICE_LENGTH_TOTAL, audioLenMS);
        newValues.put(SessionsDBProvider.SessionsDB.PRACTICE_LENGTH_NOISE, noiseLenMS);
        newValues.put(SessionsDBProvider.SessionsDB.PRACTICE_AUDIO_FILE_KB, fileSizeKB);
        Log.d(LOGTAG, "aserviceListener  onMPQAudioServiceAADone() 70 aasesid: " + laaSesId
                + " newValues:" + newValues.toString());        
        luri = ContentUris.withAppendedId(
               SessionsDBProvider.SessionsDB.CONTENT_PRACTICES_URI, laaSesId);
        int lrowCount = getContentResolver().update(luri, newValues, null, null);
         
        if (mStateListeners != null)
        {
            Log.d(LOGTAG, "triggerAAListeners() 81  size listeners: " + mStateListeners.size());
            java.util.Set<String> mapKeys = mStateListeners.keySet();
            Iterator<String> itr = mapKeys.iterator();
            String ltag;
            while(itr.hasNext()) 
            {
                ltag = itr.next();
               Log.d(LOGTAG, "triggerAAListeners() 83  in loop  ltag: " + ltag);
                MPQAudioServiceListener lasl = mStateListeners.get(ltag);
                lasl.onMPQAudioServiceAADone(fileName, audioLenMS, noiseLenMS);
            }
        }
        Log.d(LOGTAG, "aserviceListener  onMPQAudioServiceAADone() 99 update rowcount:" + lrowCount);
    }

    /** Message parent to child thread to change state 
     * @param state New state for the child thread.
     */
    private void sendCMsgState(int state)
    {
            Log.d(LOGTAG, "sendCMsgState() 00 state: " + state);
        Message messageToChild = new Message();
        Bundle messageData = new Bundle();
        // The bundle carries mState, not the state argument. Every caller sets mState first and
        // then passes it, so the two values agree.
        messageData.putInt(MPQAudioWorkerThread.ARG_CMSG_STATE, mState);
        messageToChild.setData(messageData);
        if (mWorkerThread != null)
            mWorkerThread.getHandler().sendMessage(messageToChild);
    }  // end sendCMsgState
    
    /** Message parent to child thread to seek to a position
     * @param filepos Position in the file to seek to.
     */
    private void sendCMsgPos(long filepos)
    {
            Log.d(LOGTAG, "sendCMsgPos() 00 filepos: " + filepos);
        Message messageToChild = new Message();
        Bundle messageData = new Bundle();
        // The message what stays at 0 for both kinds of child message; only the bundle key
        // differs.
        messageData.putLong(MPQAudioWorkerThread.ARG_CMSG_FILEPOS, filepos);
        messageToChild.setData(messageData);
        if (mWorkerThread != null)
           mWorkerThread.getHandler().sendMessage(messageToChild);    
    }  // end sendCMsgPos

    
    /********************************************************
     *   Concrete Implementation Classes
     *******************************************************/
    
    /** Binder class for local access to the service.
     *  
     *  Allows the calling activity to access binder methods through an
     *  service instance.
     */
    public class LocalBinder extends Binder
    {
        /**
         * Same-process callers get the service object itself and call the Bnd methods on it
         * directly.
         */
        public MPQAudioService getService()
        {
            return MPQAudioService.this;
        }
    }// end class LocalBinder
    

}// end MPQAudioService class
