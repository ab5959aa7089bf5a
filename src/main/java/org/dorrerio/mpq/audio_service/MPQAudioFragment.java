package org.dorrerio.mpq.audio_service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ringdroid.soundfile.CheapSoundFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.dorrerio.mpq.mpq_android.R;
import org.dorrerio.mpq.mpq_android.SessionsDBProvider;

// as fragment
public class MPQAudioFragment extends Fragment {
    
    private Activity mAct;
    
    private final static String LOGTAG = "MPQAudioFragment";
    
	// handler for communication between threads
	private Handler mFragHandler;
    
	
	// local representation of the Service's current audio file name and state
	private String mAudioServiceFileName;
	private long mAudioServiceMSLen;
	private long mAudioServiceMSPos;
	private int mAudioServiceVol;
	
	//  service ref for calls to service, bound flag
	private MPQAudioService mAudioService;
    private boolean mAudioServiceBound = false;
    // service state, one of the MPQAudioService.FLG_SRV_STATE_ values
    private int mAudioServiceState = MPQAudioService.FLG_SRV_STATE_INIT;

	// the cursor control and time label
	private TextView mLabelAudioPos;
	private TextView mLabelAudioLen;

	// buttons for play/rec controls
	private Button mTCButton;
	private Button mStopButton;
	private Button mPracticeButton;
	
	// volume control seek bar and label
	private SeekBar mVolControl;
	private TextView mLabelVolControl;
	private TextView mLabelVolValue;
	

	private WaveformView mAudioWaveformView;
	
	// params for interaction btw waveform listeners and handlers
	private int mAudioWaveformWidth;
	private int mAudioWaveformStartPos;
	private int mAudioWaveformEndPos;
	/**
	 * mAudioWaveformOffset is the current scroll in pixels, and mAudioWaveformOffsetGoal is where
	 * waveformUpdateDisplay eases it to.
	 */
	private int mAudioWaveformOffset;
	private int mAudioWaveformOffsetGoal;
	private int mAudioWaveformMaxPos;
	private int mAudioWaveformZoom;
	private float mAudioWaveformDensity;
	/**
	 * Drops by 80 on each display update. 0 means no fling is in progress.
	 */
	private float mAudioWaveformFlingVelocity;
	
	/**
	 * The scroll offset and x where the current touch began. Finger movement is measured from
	 * these.
	 */
	private int mAudioWaveformTouchInitialOffset;
    private float mAudioWaveformTouchStart;
    private long mAudioWaveformTouchStartMsec;
    private boolean mAudioWaveformTouchDragging;
    
	
	private CheapSoundFile mAudioWaveformSoundFile;
	private ProgressDialog mAudioWaveformProgressDialog;
    private long mAudioWaveformLoadingLastUpdateTime;
    private boolean mAudioWaveformLoadingKeepGoing;
	
	// constructor
	public MPQAudioFragment() {
		Log.d(LOGTAG, "CONSTRUCTOR() 00");
	}

	
	// Fragment lifecycle callback methods - respond to Service status using same methods as Activity
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    Log.d(LOGTAG, "onAttach() 00 getting activity");
	    mAct = activity;  // grab the activity
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    super.onCreateView(inflater, container, savedInstanceState);
	    Log.d(LOGTAG, "onCreateView() 00");
	    
	    // Created here so that posts from the waveform loader thread run on the UI thread.
	    mFragHandler = new Handler();

	    return inflater.inflate(R.layout.fragment_audio, container, false);
	}
   
    @Override
    public void onStart() {
        super.onStart();
        Log.d(LOGTAG, "onStart() 00");
        
        // bind to the audio service
        Intent intent = new Intent(mAct, MPQAudioService.class);
        intent.setAction(MPQAudioService.ACTION_BIND);
        // BIND_AUTO_CREATE creates the service if it is not running. Its state is picked up in
        // onServiceConnected.
        mAct.bindService(intent, mAServiceConnection, Context.BIND_AUTO_CREATE);
        Log.d(LOGTAG, "onStart() 99");
    }
    
    
    // defer widget look setup until Resume
    @Override
    public void onResume() {
       super.onResume();
       Log.d(LOGTAG, "onResume() 00");

       // initialize the ui display 
       mPracticeButton = (Button) mAct.findViewById(R.id.buttonPracticeToggle);
       mPracticeButton.setOnClickListener(clickerPractice);
       
       // initialize the record/play buttons
       mTCButton = (Button) mAct.findViewById(R.id.buttonAUI_TC);
       mTCButton.setOnClickListener(clickerTC);

       mStopButton = (Button) mAct.findViewById(R.id.buttonAUI_STOP);
       mStopButton.setOnClickListener(clickerStop);

       mVolControl = (SeekBar) mAct.findViewById(R.id.seek_vol_control);
       mVolControl.setVisibility(View.GONE);
       
       // time display related
       mLabelAudioPos = (TextView) mAct.findViewById(R.id.label_cursor_counter);
       mLabelAudioLen = (TextView) mAct.findViewById(R.id.label_total_counter);
       mLabelVolControl = (TextView) mAct.findViewById(R.id.label_vol_control);
       mLabelVolValue = (TextView) mAct.findViewById(R.id.label_vol_value);

       // waveform related
       mAudioWaveformSoundFile = null;   
       mAudioWaveformView = (WaveformView) mAct.findViewById(R.id.wave_form);
       mAudioWaveformView.setListener(waveformListener);  // set listener for scrolling, etc. 
       // The view keeps a file loaded before a pause, and with it its scroll range.
       mAudioWaveformMaxPos = mAudioWaveformView.maxPos();
       
       Log.d(LOGTAG, "onResume() 99");
   }
    
    @Override
    public void onStop() {
    	Log.d(LOGTAG, "onStop() 00 bound_flag: " + mAudioServiceBound + " this: " + this);
    	Log.d(LOGTAG, "onStop() 05 mAudioService: " + mAudioService);

    	super.onStop();
    	
    	if(null != mAudioService) {
    		// ONLY if we are not playing, paused, recording or recording paused - kill the service
    		int ltmpstate = mAudioService.getStateBnd();
    		// While recording or playing, paused or not, the service keeps running after the unbind below, so
    		// recording or playback goes on after the fragment stops. Any other state stops it.
    		if ((MPQAudioService.FLG_SRV_STATE_PLAY != ltmpstate) && 
    			(MPQAudioService.FLG_SRV_STATE_PAUSE_PLAY != ltmpstate) &&
    			(MPQAudioService.FLG_SRV_STATE_REC != ltmpstate) &&
    			(MPQAudioService.FLG_SRV_STATE_PAUSE_REC != ltmpstate) ) {

    			// stop service rather than just unbinding...
    			Intent intent = new Intent(mAct, MPQAudioService.class);
    			mAct.stopService(intent);
    		}
    	} // if null != mAudioService
    	
    	if(mAudioServiceBound) {
    		// Unbind from the service; onStart binds again and onServiceConnected listens again.
    		mAudioService.delListenerBnd(getTag());
    		mAct.unbindService(mAServiceConnection);
    		mAudioServiceBound = false;
    	}
    }
	
	// defer widget look setup until ServicesConnection onServiceConnected  which depends on mAudioService reference 
	private void updateWidgetsLook() {
	    Log.d(LOGTAG, "updateWidgetsLook() 00  current mState: " + mAudioServiceState + " mAWZoom: " + mAudioWaveformZoom);
	    
	    Activity la = getActivity();
	    // Service callbacks can arrive while the fragment has no activity. Nothing is touched
	    // then.
	    if (null == la) {
	    	Log.e(LOGTAG, "updateWidgetsLook() 05->99  EXIT , called with no current activity la:" + la + " mAct: " + mAct);
	    	return;
	    }

	    // Each known state sets the controls from scratch. STOP disables them but leaves the TC
	    // button text as it was. Unknown states change nothing here.
	    if (MPQAudioService.FLG_SRV_STATE_INIT == mAudioServiceState) {
    		mTCButton.setText(R.string.button_aui_play);
    		mTCButton.setEnabled(false);
    		mStopButton.setEnabled(false);
    		mLabelAudioPos.setVisibility(View.INVISIBLE);

            mLabelVolControl.setVisibility(View.GONE);
            mPracticeButton.setVisibility(View.GONE);
	    } else if (MPQAudioService.FLG_SRV_STATE_READY == mAudioServiceState) {
    		mTCButton.setText(R.string.button_aui_play);
    		mTCButton.setEnabled(true);
    		mStopButton.setEnabled(false);
    		mLabelAudioPos.setVisibility(View.VISIBLE);

    		mLabelVolControl.setVisibility(View.GONE);
    		mPracticeButton.setVisibility(View.VISIBLE);
    		mPracticeButton.setText("Backup DB to SD");
    		
	    } else if (MPQAudioService.FLG_SRV_STATE_DISPLAY == mAudioServiceState) {
    		mTCButton.setText(R.string.button_aui_play);
    		mTCButton.setEnabled(false);
    		mStopButton.setEnabled(false);
    		mLabelAudioPos.setVisibility(View.VISIBLE);

	        mLabelVolControl.setVisibility(View.GONE);
	        mPracticeButton.setVisibility(View.GONE);
	    } else if (MPQAudioService.FLG_SRV_STATE_REC == mAudioServiceState) {
    		mTCButton.setText(R.string.button_aui_pause);
    		mTCButton.setEnabled(true);
    		mStopButton.setEnabled(true);
    		mLabelAudioPos.setVisibility(View.INVISIBLE);

    		mLabelVolControl.setVisibility(View.GONE);
    		mPracticeButton.setVisibility(View.GONE);
	    } else if (MPQAudioService.FLG_SRV_STATE_PAUSE_REC == mAudioServiceState) {
    		mTCButton.setText(R.string.button_aui_rec);
    		mTCButton.setEnabled(true);
    		mStopButton.setEnabled(true);
    		mLabelAudioPos.setVisibility(View.INVISIBLE);

    		mLabelVolControl.setVisibility(View.GONE);
    		mPracticeButton.setVisibility(View.GONE);
	    } else if (MPQAudioService.FLG_SRV_STATE_PAUSE_PLAY == mAudioServiceState) {
    		mTCButton.setText(R.string.button_aui_play);
    		mTCButton.setEnabled(true);
    		mStopButton.setEnabled(true);
    		mLabelAudioPos.setVisibility(View.VISIBLE);

    		mLabelVolControl.setVisibility(View.GONE);
    		mPracticeButton.setVisibility(View.GONE);
	    } else if (MPQAudioService.FLG_SRV_STATE_PLAY == mAudioServiceState) {
    		mTCButton.setText(R.string.button_aui_pause);
    		mTCButton.setEnabled(true);
    		mStopButton.setEnabled(true);
    		mLabelAudioPos.setVisibility(View.VISIBLE);

    		mLabelVolControl.setVisibility(View.GONE);
    		mPracticeButton.setVisibility(View.GONE);
	    } else if (MPQAudioService.FLG_SRV_STATE_STOP == mAudioServiceState) {
	    	// disable all
	    	mTCButton.setEnabled(false);
    		mStopButton.setEnabled(false);
    		mLabelAudioPos.setVisibility(View.INVISIBLE);

    		mLabelVolControl.setVisibility(View.GONE);
    		mPracticeButton.setVisibility(View.GONE);
	    } else {

	    	Log.e(LOGTAG, "updateWidgetsLook() 80  (ignoring) UNHANDLED State: " + mAudioServiceState);
	    }
	    
	    // check/update file related state in ui
	    if ((null != mAudioService) && mAudioServiceBound) {

	        String lFileName = mAudioService.getFilenameBnd();
	    	Log.d(LOGTAG, "updateWidgetsLook() 82  current filename: " + mAudioServiceFileName + " new filename: " + lFileName);
	        	
		    if ((null != lFileName) && (lFileName != mAudioServiceFileName)) { 
		    	
		    	mAudioServiceFileName = lFileName;
		    	
		    	// Stays zero until the new file is loaded, so bounds checks pin the scroll offset
		    	// at 0 in the meantime.
		    	mAudioWaveformMaxPos = 0;
		    	
		    	if (MPQAudioService.FLG_SRV_STATE_REC != mAudioServiceState) {    // do not show waveform during recording
		    		waveformLoadFromFile();
		    	}
		        
		        Log.w(LOGTAG, "updateWidgetsLook() 84  SoundFile: " + mAudioWaveformSoundFile + " mAWZoom: " + mAudioWaveformZoom);
		        
		        // The load above runs in the background, so this block uses whatever sound file
		        // was set before it. waveformFinishLoadFromFile repeats these steps once the new
		        // file is ready.
		        if (null != mAudioWaveformSoundFile){
			        // set resources from density so that waveform knows how to render the heights bars
			        DisplayMetrics metrics = new DisplayMetrics();
			        mAct.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			        mAudioWaveformDensity = metrics.density;
			        mAudioWaveformView.setSoundFile(mAudioWaveformSoundFile);
		            mAudioWaveformView.recomputeHeights(mAudioWaveformDensity);
		            mAudioWaveformMaxPos = mAudioWaveformView.maxPos();

		            // check if we have prior zoom level to retain  (ie. orientation change)
				    if (mAudioWaveformZoom > 0) {
				    	mAudioWaveformView.setZoomLevel(mAudioWaveformZoom);
				    }
		        }// if soundfile not null
		    } // filename different 
		    
		    long lFileLenPosMS = mAudioService.getFileLengthMSBnd();
	    	Log.d(LOGTAG, "updateWidgetsLook() 86  current len: " + mAudioServiceMSLen + " new fileLen: " + lFileLenPosMS);
		    // Negative values from the service are ignored, and the last known length or position
		    // is kept.
		    if ((lFileLenPosMS >= 0) && (lFileLenPosMS != mAudioServiceMSLen)){ 
		    	mAudioServiceMSLen = lFileLenPosMS;
		    }
		    
			lFileLenPosMS = mAudioService.getFilePosMSBnd();
	    	Log.d(LOGTAG, "updateWidgetsLook() 87  current pos: " + mAudioServiceMSPos + " new pos: " + lFileLenPosMS);
			if ((lFileLenPosMS >= 0) && (lFileLenPosMS != mAudioServiceMSPos)) {
				mAudioServiceMSPos = lFileLenPosMS;
			}
	    } // if service not null
	    
	    // call the lower-level update
	    updateAudioWidgetsLook();
	}
	
	// Lower level display update that just updates the time displays
	private void updateAudioWidgetsLook() {
	    Log.d(LOGTAG, "updateAudioWidgetsLook() 00  current mState: " + mAudioServiceState + " pos: " + mAudioServiceMSPos + " len: " + mAudioServiceMSLen + " vol: "  + mAudioServiceVol);
	    
		// The position label changes only in idle, paused and playing. While recording it keeps
		// its last text. The length label is always refreshed.
		if(mAudioServiceState == MPQAudioService.FLG_SRV_STATE_READY) {
			mLabelAudioPos.setText(SessionsDBProvider.SessionsDB.longSessionMSecString(mAudioServiceMSPos) + "/");
		} else if ((MPQAudioService.FLG_SRV_STATE_REC == mAudioServiceState) || (MPQAudioService.FLG_SRV_STATE_PAUSE_REC == mAudioServiceState)) {
			// position label is not updated while recording
		} else if ((MPQAudioService.FLG_SRV_STATE_PLAY == mAudioServiceState) || (MPQAudioService.FLG_SRV_STATE_PAUSE_PLAY == mAudioServiceState)) {
			mLabelAudioPos.setText(SessionsDBProvider.SessionsDB.longSessionMSecString(mAudioServiceMSPos) + "/");
		}
		mLabelAudioLen.setText(SessionsDBProvider.SessionsDB.longSessionMSecString(mAudioServiceMSLen));
	}

	// Listener to updates from the USER interface acting on audio controls  (not via ServiceListener interface)
    private View.OnClickListener clickerTC = new View.OnClickListener() {
       public void onClick(View v) {
         Log.d(LOGTAG, "TC onClick() 00  state: " + mAudioServiceState);
         
         Intent intent = new Intent(v.getContext(), MPQAudioService.class);
         
         if ((MPQAudioService.FLG_SRV_STATE_REC == mAudioServiceState) || 
        		 (MPQAudioService.FLG_SRV_STATE_PAUSE_REC == mAudioServiceState)) {
        	 intent.setAction(MPQAudioService.ACTION_PAUSE_REC);
         } else if (MPQAudioService.FLG_SRV_STATE_READY == mAudioServiceState) {
        	 intent.setAction(MPQAudioService.ACTION_PLAY);
         } else if ((MPQAudioService.FLG_SRV_STATE_PLAY == mAudioServiceState) ||
        		 	(MPQAudioService.FLG_SRV_STATE_PAUSE_PLAY == mAudioServiceState)) {
        	 intent.setAction(MPQAudioService.ACTION_PAUSE_PLAY);
         }
		 mAct.startService(intent);
		 
		 waveformUpdateDisplay();
          
         Log.d(LOGTAG, "TC onClick() 99"); 
       }
    };
	
    private View.OnClickListener clickerStop = new View.OnClickListener() {
      public void onClick(View v) {
        Log.d(LOGTAG, "STOP onClick() 00  state: " + mAudioServiceState);
        
        Intent intent = new Intent(v.getContext(), MPQAudioService.class);
	    intent.setAction(MPQAudioService.ACTION_STOP);
		mAct.startService(intent);
		
		// force reset of the position
		mAudioServiceMSPos = 0;
		waveformUpdateDisplay();
     	
        Log.d(LOGTAG, "STOP onClick() 99");
      }
    };
    
    private View.OnClickListener clickerPractice = new View.OnClickListener() {
        public void onClick(View v) {
          Log.d(LOGTAG, "PRACTICE/REC onClick() 00  state: " + mAudioServiceState);
          
          // db export
          Log.w(LOGTAG, "PRACTICE/REC onClick() 10  test delete audio **** state: " + mAudioServiceState);
          FileChannel src = null, dst = null;
          try {
            	File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + mAudioServiceFileName);
            	Log.d(LOGTAG, "PRACTICE/REC onClick() 20 mAudioServiceFileName f: " + f);
            	
            	String lMetaFileName = null;
            	
            	String[] lcomponents = f.getName().split("\\.");
            	if(lcomponents.length < 2) {
                	Log.e(LOGTAG, "PRACTICE/REC onClick() 34 -> 99  DELETE ignoring meta file, insufficient components: " + lcomponents.toString());	
            	} else {
            		// The database copy goes to meta_dir beside the current audio file. A file
            		// name without a dot leaves this null, and the File constructor below then
            		// throws. Every failure ends in the toast.
            		lMetaFileName = f.getParent() + File.separator + "meta_dir" + File.separator + "mpq_practices" + ".db";
            	}
            	Log.d(LOGTAG, "PRACTICE/REC onClick() 39 ldbFileName: " + lMetaFileName);
            	
                File data = Environment.getDataDirectory();
                
                String currentDBPath = "//data//org.dorrerio.mpq.mpq_android//databases//mpq_practices.db";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(lMetaFileName);
        
                src = new FileInputStream(currentDB).getChannel();
                dst = new FileOutputStream(backupDB).getChannel();
                // Copies the whole database file, src.size() bytes starting at byte 0.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
                Toast.makeText(mAct, backupDB.toString(), Toast.LENGTH_SHORT).show();
          } catch (Exception e) {
                try { if (src != null) src.close(); if (dst != null) dst.close(); } catch (IOException ce) { }
                Toast.makeText(mAct, e.toString(), Toast.LENGTH_SHORT).show();
          }
        }
    };
	
    
    // Create ServiceConnection to handle connect/disconnect and get binder that we can use to interact with the service
    private ServiceConnection mAServiceConnection = new ServiceConnection() {

    	// Called when the connection with service established, need to cast from IBinder to LocalBinder and get the service
        @Override
        public void onServiceConnected(ComponentName className, IBinder service_binder) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            MPQAudioService.LocalBinder binder = (MPQAudioService.LocalBinder) service_binder;
            mAudioService = binder.getService();
            
            // set a listener for the service
            mAudioService.setListenerBnd(aserviceListener, getTag());
            // The listener is registered under this fragment's tag. onServiceDisconnected removes
            // it with the same tag.
            mAudioServiceBound = true;
            
            // Get current state to update UI if needed
            mAudioServiceState = mAudioService.getStateBnd();
            // Reading the state on connect makes the controls match a service that was already
            // playing or recording before the bind.
            updateWidgetsLook();

            Log.d(LOGTAG, "mAServiceConnection onServiceConnected() 99 got State: " + mAudioService.getStateBnd());  
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service unexpectedly disconnects -- that is, its process crashed.
        	if( mAudioService != null) {
        		mAudioService.delListenerBnd(getTag());
        	}
            mAudioServiceBound = false;
            
            Log.d(LOGTAG, "mAServiceConnection onServiceDisconnected() 99 classname: " + className);  
        }
    }; // ServiceConnection 



    private MPQAudioService.MPQAudioServiceListener aserviceListener = new MPQAudioService.MPQAudioServiceListener() {

	/* Callback called from AudioService when state changes */
		@Override
		public void onMPQAudioServiceStateChange(int newstate) {
			Log.d(LOGTAG, "aserviceListener  onMPQAudioServiceStateChange() 00  new State: " + newstate);
			mAudioServiceState = newstate;
			updateWidgetsLook(); // call the update method with possible new file/pos/len, etc.
		}
		
	/* Callback called from AudioService when audio (time, vol) changes */
		@Override
		public void onMPQAudioServiceAudioChange(long newpos, long newlen, int newvol) {
			Log.d(LOGTAG, "aserviceListener  onMPQAudioServiceAudioChange() 00  new Pos: " + newpos + " new Vol: " + newvol);
			
			boolean lupdateFlag = false;
			
			// Negative arguments leave the stored value unchanged. The labels are redrawn only if
			// at least one value changed.
			if ( (newpos >= 0 ) && (newpos !=  mAudioServiceMSPos)) {
				mAudioServiceMSPos = newpos;
				lupdateFlag = true;
			}
			
			if ( (newlen >= 0 ) && ( newlen != mAudioServiceMSLen)) {
				mAudioServiceMSLen = newlen;
				lupdateFlag = true;
			}			
			
			if ( (newvol >= 0 ) && ( newvol != mAudioServiceVol)) {
				mAudioServiceVol = newvol;
				lupdateFlag = true;
			}
			
			if (lupdateFlag) {
				// call the lower-level update
				updateAudioWidgetsLook();
			}
		}

	/* Callback called from AudioService when audio finishes */
		@Override
		public void onMPQAudioServiceAADone(String filename, long audioLenMS, long noiseLenMS) {

			// set filename to empty
			Log.w(LOGTAG, "aserviceListener  onMPQAudioServiceAADone() 00 PASS  filename: " + filename + " audio: " + audioLenMS + " noise: " + noiseLenMS);
			// Clearing the name makes the next name the service reports count as new, so
			// updateWidgetsLook loads its waveform.
			mAudioServiceFileName = "";
			updateWidgetsLook();
		}
		

    };

    // WaveformListener for drawing, zoom, touch and fling on the waveform view
    private WaveformView.WaveformListener waveformListener = new WaveformView.WaveformListener() {
        // Each draw asks for another update while the offset has not reached its goal, while
        // playing or while a fling is still moving. waveformUpdateDisplay ends with
        // invalidate, which brings the next draw, so these three conditions keep the animation
        // going.
        public void waveformDraw() {
        	 mAudioWaveformWidth = mAudioWaveformView.getMeasuredWidth();
             if (mAudioWaveformOffsetGoal != mAudioWaveformOffset) {
                 waveformUpdateDisplay();
             } else if (MPQAudioService.FLG_SRV_STATE_PLAY == mAudioServiceState) {
                 waveformUpdateDisplay();
             } else if (mAudioWaveformFlingVelocity != 0) {
                 waveformUpdateDisplay();
             }
        }
        public void waveformZoomIn() {
            mAudioWaveformView.zoomIn();
            mAudioWaveformStartPos = mAudioWaveformView.getStart();
            mAudioWaveformEndPos = mAudioWaveformView.getEnd();
            mAudioWaveformMaxPos = mAudioWaveformView.maxPos();
            mAudioWaveformOffset = mAudioWaveformView.getOffset();
            mAudioWaveformOffsetGoal = mAudioWaveformOffset;
            // Kept so the level is applied again to the next loaded file.
            mAudioWaveformZoom = mAudioWaveformView.getZoomLevel();
            waveformUpdateDisplay();
        }
        public void waveformZoomOut() {
            mAudioWaveformView.zoomOut();
            mAudioWaveformStartPos = mAudioWaveformView.getStart();
            mAudioWaveformEndPos = mAudioWaveformView.getEnd();
            mAudioWaveformMaxPos = mAudioWaveformView.maxPos();
            mAudioWaveformOffset = mAudioWaveformView.getOffset();
            mAudioWaveformOffsetGoal = mAudioWaveformOffset;
            mAudioWaveformZoom = mAudioWaveformView.getZoomLevel();
            waveformUpdateDisplay();
        }
        
        public void waveformTouchStart(float x) {
        	Log.v(LOGTAG, "waveformListener waveformTouchStart() 00 = x: " + x);
            mAudioWaveformTouchDragging = true;
            mAudioWaveformTouchStart = x;
            mAudioWaveformTouchInitialOffset = mAudioWaveformOffset;
            mAudioWaveformFlingVelocity = 0;
            mAudioWaveformTouchStartMsec = System.currentTimeMillis();
        }
        public void waveformTouchMove(float x) {
            // Moving the finger left scrolls forward. From an offset of 100 with the touch started
            // at x 300, a finger at x 250 gives 150.
            mAudioWaveformOffset = waveformBoundsCheck((int)(mAudioWaveformTouchInitialOffset + (mAudioWaveformTouchStart - x)));
            waveformUpdateDisplay();
        }
        public void waveformTouchEnd() {
        	Log.i(LOGTAG, "waveformListener waveformTouchEnd() 00 zoomlevel: " + mAudioWaveformZoom);

            mAudioWaveformTouchDragging = false;
            // The dragged position becomes the resting place, so easing does not pull it back.
            mAudioWaveformOffsetGoal = mAudioWaveformOffset;
            
            // check time since touch, if short move cursor and let the speaker play from there
        	if ((System.currentTimeMillis() - mAudioWaveformTouchStartMsec) < 300) {
        		
        		// A touch that ends within 300 ms of its start counts as a tap. In idle or playing
        		// it asks the service to seek to the tapped spot and shows that position at once.
        		if ( (MPQAudioService.FLG_SRV_STATE_PLAY == mAudioServiceState )
        				|| (MPQAudioService.FLG_SRV_STATE_READY == mAudioServiceState) ) {
        		
        			// now we will message the service to move the play spot
        			Log.w(LOGTAG, "waveformListener waveformTouchEnd() 62 move cursor to touch: " + mAudioWaveformTouchStart + " offset: " + mAudioWaveformOffset);

        			// set the action and put the seek position in as extra    
        			Intent intent = new Intent(mAct, MPQAudioService.class);
        			intent.setAction(MPQAudioService.ACTION_SEEK);
	        
        			// The tap point in waveform pixels is the touch x plus the current scroll
        			// offset.
        			int seekMsec = mAudioWaveformView.pixelsToMillisecs((int)(mAudioWaveformTouchStart + mAudioWaveformOffset));
        			Log.w(LOGTAG, "waveformListener waveformTouchEnd() 64 seekMsec sent from UI: " + seekMsec);

        			// create a Bundle for extra argument and put argument, then add to intent
        			Bundle lextraArgs = new Bundle();
        			lextraArgs.putInt(MPQAudioService.ARG_FILEPOS, seekMsec); 
        			intent.putExtras(lextraArgs);

        			// start the service
        			mAct.startService(intent);

        			// change the state of the music position display
        			mAudioServiceMSPos = seekMsec;
        		
        			// AND call the lower-level update
        			waveformUpdateDisplay();
        		}// if state is idle or playing
        	} // if short touch
        }
        public void waveformFling(float vx) {
            mAudioWaveformTouchDragging = false;
            mAudioWaveformOffsetGoal = mAudioWaveformOffset;
            // The sign is flipped so a rightward fling scrolls back toward the start. The value is
            // truncated to a whole number.
            mAudioWaveformFlingVelocity = (int)(-vx);
            waveformUpdateDisplay();
        }
     };

     /**
      * Moves the waveform one animation step. It follows playback, applies a fling or eases toward
      * the goal, then clamps and redraws. It returns at once while the view has no sound file.
      */
     private void waveformUpdateDisplay() {
         if (!mAudioWaveformView.hasSoundFile()) {
         	Log.e(LOGTAG, "waveformUpdateDisplay() 05->99  EXIT , no associated soundfile");
         	return;
         }
         
    	 // In READY and PLAY the playback cursor is drawn at the service position, and
    	 // the view aims to center it. With the cursor at 1000 pixels and a width of 480 the goal
    	 // becomes 760.
    	 if ((MPQAudioService.FLG_SRV_STATE_PLAY == mAudioServiceState) || (MPQAudioService.FLG_SRV_STATE_READY == mAudioServiceState)) {
             int now = (int)mAudioServiceMSPos;
             int frames = mAudioWaveformView.millisecsToPixels(now);
             mAudioWaveformView.setPlayback(frames);
             waveformSetOffsetGoalNoUpdate(frames - mAudioWaveformWidth / 2);
         }
         if (!mAudioWaveformTouchDragging) {
             int offsetDelta;
             // A fling scrolls by a thirtieth of the velocity on each update and loses 80 per
             // update until it is within ±80, where it stops. For a velocity of 400 the steps are
             // 13, 10, 8, 5 and 2 pixels, 38 in all.
             if (mAudioWaveformFlingVelocity != 0) {
                 offsetDelta = (int)(mAudioWaveformFlingVelocity / 30);
                 if (mAudioWaveformFlingVelocity > 80) {
                     mAudioWaveformFlingVelocity -= 80;
                 } else if (mAudioWaveformFlingVelocity < -80) {
                     mAudioWaveformFlingVelocity += 80;
                 } else {
                     mAudioWaveformFlingVelocity = 0;
                 }
                 mAudioWaveformOffset += offsetDelta;
                 // Same limit as for the offset goal: the view center may not pass maxPos, and
                 // reaching either end ends the fling.
                 if (mAudioWaveformOffset + mAudioWaveformWidth / 2 > mAudioWaveformMaxPos) {
                     mAudioWaveformOffset = mAudioWaveformMaxPos - mAudioWaveformWidth / 2;
                     mAudioWaveformFlingVelocity = 0;
                 }
                 if (mAudioWaveformOffset < 0) {
                     mAudioWaveformOffset = 0;
                     mAudioWaveformFlingVelocity = 0;
                 }
                 mAudioWaveformOffsetGoal = mAudioWaveformOffset;
             } else {
                 // Without a fling the offset eases toward the goal. Gaps over 10 pixels close by
                 // a tenth each update, and smaller gaps by one pixel. A gap of 200 moves 20, then
                 // 18, and so on.
                 offsetDelta = mAudioWaveformOffsetGoal - mAudioWaveformOffset;
                 if (offsetDelta > 10)
                     offsetDelta = offsetDelta / 10;
                 else if (offsetDelta > 0)
                     offsetDelta = 1;
                 else if (offsetDelta < -10)
                     offsetDelta = offsetDelta / 10;
                 else if (offsetDelta < 0)
                     offsetDelta = -1;
                 else
                     offsetDelta = 0;
                 mAudioWaveformOffset += offsetDelta;
             }
         }
         // A final clamp to 0..maxPos. This is looser than the half-width limit above, so a drag
         // can scroll further right than the goal logic ever aims.
         mAudioWaveformOffset = waveformBoundsCheck(mAudioWaveformOffset);
         mAudioWaveformView.setParameters(mAudioWaveformStartPos, mAudioWaveformEndPos, mAudioWaveformOffset);
         mAudioWaveformView.invalidate();
     }

     /**
      * Shows a cancelable progress dialog and decodes the current file with CheapSoundFile on a
      * new thread, so the decode does not run on the UI thread.
      */
     private void waveformLoadFromFile() {
    	 Log.d(LOGTAG, "waveformLoadFromFile() 00  ");
	        mAudioWaveformLoadingLastUpdateTime = System.currentTimeMillis();
	        mAudioWaveformLoadingKeepGoing = true;
	        mAudioWaveformProgressDialog =
	            new ProgressDialog(mAct);
	        mAudioWaveformProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        mAudioWaveformProgressDialog.setTitle(R.string.progress_dialog_loading);
	        mAudioWaveformProgressDialog.setCancelable(true);
	        mAudioWaveformProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            public void onCancel(DialogInterface dialog) {
	                mAudioWaveformLoadingKeepGoing = false;
	            }
	        });
	        mAudioWaveformProgressDialog.show();

	        final CheapSoundFile.ProgressListener listener =
	            new CheapSoundFile.ProgressListener() {
	                public boolean reportProgress(double fractionComplete) {
	                    long now = System.currentTimeMillis();
	                    // The progress bar is redrawn at most once every 100 ms, however often the
	                    // loader reports.
	                    if (now - mAudioWaveformLoadingLastUpdateTime > 100) {
	                        mAudioWaveformProgressDialog.setProgress(
	                            (int)(mAudioWaveformProgressDialog.getMax() * fractionComplete));
	                        mAudioWaveformLoadingLastUpdateTime = now;
	                    }
	                    // This turns false once the dialog is cancelled, and the loader gets this
	                    // flag back on every report.
	                    return mAudioWaveformLoadingKeepGoing;
	                }
	            };
	        
	        // Load the sound file in a background thread
	        new Thread() {
	            public void run() {
	            	Log.d(LOGTAG, "waveformLoadFromFile() thread run() 00 to load cheap soundfile" );

	            	try {
	                    String lFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + mAudioServiceFileName;
	                    
	                    mAudioWaveformSoundFile = CheapSoundFile.create(lFileName, listener, mAct);  
	            		
	            	} catch (Exception e) {
	            		Log.e(LOGTAG, "waveformLoadFromFile() thread run() Exception: " + e.getLocalizedMessage());
	            		e.printStackTrace();
	            		mAudioWaveformSoundFile = null;  // the earlier file is not this file's waveform
	            	}
	            	Log.d(LOGTAG, "waveformLoadFromFile() thread run() 60 got sound file, about to dismiss and call finish()");
	                mAudioWaveformProgressDialog.dismiss();
	                
	                // After a cancel the loaded file is never handed to the view.
	                if (mAudioWaveformLoadingKeepGoing) {
	                	Runnable runnable = new Runnable() {
	                        public void run() {
	                        	Log.d(LOGTAG, "waveformLoadFromFile() thread run() 88 SUB thread to call finishOpen()");
	                        	waveformFinishLoadFromFile();
	                        }
	                    };
	                    // mFragHandler was created on the UI thread in onCreateView, so
	                    // waveformFinishLoadFromFile runs there and not on the loader thread.
	                    mFragHandler.post(runnable);
	                }
	            }
	        }.start();
	        
	        Log.d(LOGTAG, "waveformLoadFromFile() 99  ");
	        
	 } 		// waveformLoadFromFile()

      private void waveformFinishLoadFromFile() {
    	Log.d(LOGTAG, "waveformFinishLoadFromFile() 00  file: " + mAudioServiceFileName);
     	
        // A null sound file, as after a failed load, leaves the view empty.
        if (null == mAudioWaveformSoundFile) {
        	Log.e(LOGTAG, "waveformFinishLoadFromFile() 05->99  EXIT , NULL soundfile");
        	mAudioWaveformView.setSoundFile(null);
        	mAudioWaveformView.invalidate();
        	return;
        }
         
        mAudioWaveformView.setSoundFile(mAudioWaveformSoundFile);
        mAudioWaveformView.recomputeHeights(mAudioWaveformDensity);
        mAudioWaveformMaxPos = mAudioWaveformView.maxPos();
        // A zoom level of 0 means none has been chosen yet. Any earlier level carries over to the
        // newly loaded file.
        if (mAudioWaveformZoom > 0) {
	        mAudioWaveformView.setZoomLevel(mAudioWaveformZoom);
        }
        mAudioWaveformTouchDragging = false;
        // A new file starts scrolled to the beginning, with no fling or drag in progress.
        mAudioWaveformOffset = 0;
        mAudioWaveformOffsetGoal = 0;
        mAudioWaveformFlingVelocity = 0;
        
        waveformResetPositions();
        // The end marker may not run past the last waveform pixel.
        if (mAudioWaveformEndPos > mAudioWaveformMaxPos)
            mAudioWaveformEndPos = mAudioWaveformMaxPos;

        updateWidgetsLook();
        
        Log.d(LOGTAG, "waveformFinishLoadFromFile() 99");
    }

	// Start/restart cursor, start/end markers at beginning
	private void waveformResetPositions() {
	    mAudioWaveformStartPos = mAudioWaveformView.secondsToPixels(0.0);
	    mAudioWaveformEndPos = mAudioWaveformView.getEnd();
	}
	 
	/**
	 * Limits a scroll offset to 0..mAudioWaveformMaxPos. With no file loaded that range is just 0.
	 */
	private int waveformBoundsCheck(int offset) {
	    if (offset < 0) {
	        return 0;
	    }
	    if (offset > mAudioWaveformMaxPos) {
	        return mAudioWaveformMaxPos;
	    }
	    return offset;
	}

	private void waveformSetOffsetGoalNoUpdate(int offset) {
	    // While a finger is on the waveform the goal is left alone, so playback does not pull the
	    // view out from under the drag.
	    if (mAudioWaveformTouchDragging) {
	        return;
	    }

	    mAudioWaveformOffsetGoal = offset;
	    // The goal keeps the view center inside the waveform. It stays at most maxPos minus half
	    // the width and never below 0.
	    if (mAudioWaveformOffsetGoal + mAudioWaveformWidth / 2 > mAudioWaveformMaxPos)
	        mAudioWaveformOffsetGoal = mAudioWaveformMaxPos - mAudioWaveformWidth / 2;
	    if (mAudioWaveformOffsetGoal < 0)
	        mAudioWaveformOffsetGoal = 0;
	}
	
} // Fragment
