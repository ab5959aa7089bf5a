package org.dorrerio.mpq.mpq_android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.dorrerio.mpq.audio_service.MPQAudioFragment;
import org.dorrerio.mpq.audio_service.MPQAudioService;
import org.dorrerio.mpq.audio_service.MPQAudioService.MPQAudioServiceListener;
import org.dorrerio.mpq.mpq_android.MPQGenDialogFragment.MPQGenDialogListener;
import org.dorrerio.mpq.mpq_android.SessionsDBProvider.SessionsDB;

/**
 * A fragment representing a single Session detail screen.
 * This fragment is contained in a {@link MPQMainTabActivity}.
 */


public class SessionDetailFragment extends Fragment implements
LoaderManager.LoaderCallbacks<Cursor>,
MPQGenDialogListener {
	
	/**
	 * Public constants
	 */
    /**
     * The fragment argument representing the selected item's DB row ID#.
     */
    public static final String ARG_DETAIL_FLAG = "detail_session_flag";
    
    /**
     *    Constants for ARG_DETAIL_FLAG (flag values)
     *              
     *  ARG_DETAIL_FLAG_START indicates start a new one, start recording 
     *  ARG_DETAIL_FLAG_CURRENT present the current session detail
     *      (or 'top' item on list in Tabs)
     *                   any positive <long> is a ROW num...
     */
    public static final long ARG_DETAIL_FLAG_START = -1;
    public static final long ARG_DETAIL_FLAG_CURRENT = 0;

	/**
	 * private Constants
	 */
    private static final String LOGTAG = "SessionDetailFragment";
    
    /**
     * Constants for state / actionFlag / actionId values.
     * 
     *	flagValue = -1 startRecord   mSesActionId = mSesId = n
     *	flagValue =  0 startPlayback mSesActionId = mSesId = n 
     * 
     */
    private static final int FLG_SES_STATE_VIEW = 0;
    private static final int FLG_SES_STATE_EDIT = 1;
    
    private static final int FLG_SES_ACTION_REC = -1;
    private static final int FLG_SES_ACTION_OPEN = 0;
 	
    
    private static final String BNDL_SESSION_ID = "session_id";
    private static final String BNDL_SESSION_STATE = "session_state";
    private static final String BNDL_SESSION_FILENAME = "session_filename";
    
    // base for local unique dialog ids.
    private static final int DLG_SAVE_DISCARD = 10;
    
    private static final int LDR_GOALS = 0;
    private static final int LDR_INSTRUMENTS = 1;
    private static final int LDR_SESSIONS = 2;
    
	/**
	 * Class level variables
	 */
    
    // Current session ID# as DB row.
    private static long mSesId = 0;
    
    /**
     * mSesId, mSesActionFlag and mSesActionId are static, so every instance shares them and they
     * outlive fragment recreation. When an action flag is set and the action id equals mSesId,
     * updateFileName sends OPEN or REC to the audio service once that row's file has loaded.
     */
    private static int  mSesActionFlag = FLG_SES_ACTION_OPEN;
    private static long mSesActionId   = 0;
    
    private MPQMainTabActivity mAct;

	// Counters of currently known max/min row ids.
    private long mSesMax;
    private long mSesMin;
    private long mSesCount;

    // Mode of current session (view / edit)
    private int mSesState;
    
    // widget meta object for dynamic list
    private class SessionDetailWidgetMeta {
    	/**
    	 * An entry left at these defaults, like the _id entry, has no widget and is skipped by
    	 * updateSessionDetailWidgets.
    	 */
    	private static final int WT_INVALID  = -1;
    	private static final int WT_SPINNER  =  0;
    	private static final int WT_EDITTEXT =  1;
    	private static final int WT_TEXTVIEW =  2;
    	    	
    	private String mDBCol;
    	private int mDBColPos; // position in cursor
    	private int mResourceID;
    	private View mUIWidget;
    	private int  mWidgetType; // Spinner vs EditText ...
    	
    	SessionDetailWidgetMeta() {
    		mDBCol        = "";
    		mDBColPos     = -1;
    		mResourceID   = -1;
    		mUIWidget     = null;
    		mWidgetType   = WT_INVALID;
    	}
    }
    
    private List<SessionDetailWidgetMeta> mDetailWidgets = new ArrayList<SessionDetailWidgetMeta>();
    
    private SimpleCursorAdapter mAdapterGoals;
    private SimpleCursorAdapter mAdapterInstruments;

    private String mFileName = null;
    
    private MPQAudioService mAudioService;
    private boolean mAudioServiceBound = false;
    
    // Button Widgets of detail fragment
    private Button mPrevButton = null;
    private Button mNextButton = null;
    private Button mEditLockButton = null;

    // Button listener for mPrevButton
    View.OnClickListener clickerPrev = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(LOGTAG,"Prev onClick() 00");
			
			long lrow=0;
			
			// Get prev _id
			Uri luri = ContentUris.withAppendedId(SessionsDB.CONTENT_PRACTICES_PREV_URI, 
					mSesId);
			Log.d(LOGTAG,"Prev onClick() 10 luri:"+luri);
			
			Cursor lcursor = mAct.getContentResolver().query(luri,null,null,null,null);
		
			// The provider returns the neighbouring row id in column 0. A value of 0 means there
			// is none, which shows the toast.
			lrow = lcursor.getLong(0);
			
			lcursor.close();
 			
			Log.d(LOGTAG,"Prev onClick() 20 lrow:"+lrow+" *** ");

			// TODO clean up getting prev/next & dup detail code
			if (0 != lrow) {
				
   	    	
				// Check for existence of entries in the DB for the new rowid
	 			int lcount=0;
				// A neighbour id is used only if exactly one row has it. Otherwise the bounds are
				// reloaded and the view jumps to the lowest row id.
				if (0 < lrow) {
					lcount=getSessionDetailIdCount(lrow);
				}
				
				// If not already gone, update related data, else reset to min
				if (1 == lcount) {
   					mSesId = lrow;
				} else {
					updateSessionsCount();
					mSesId = mSesMin;
				}
				
				// Pairing OPEN with the new id makes updateFileName send OPEN for the newly
				// shown file.
				mSesActionFlag=FLG_SES_ACTION_OPEN;
				mSesActionId=mSesId;
		
				updateSessionDetailData();
   	    	
			} else {
				Toast.makeText(mAct, getString(R.string.button_detail_prev_msg), Toast.LENGTH_SHORT).show();
			}
		}
   	    
    };

    // Button listener for mNextButton
    View.OnClickListener clickerNext = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(LOGTAG,"Next onClick() 00");

			long lrow=0;
			
			// Get next _id
			Uri luri = ContentUris.withAppendedId(SessionsDB.CONTENT_PRACTICES_NEXT_URI, 
					mSesId);
			Log.d(LOGTAG,"Next onClick() 10 luri:"+luri);
			
			Cursor lcursor = mAct.getContentResolver().query(luri,null,null,null,null);
		
			lrow = lcursor.getLong(0);
			
			lcursor.close();
			
			Log.d(LOGTAG,"Next onClick() 20 lrow:"+lrow+" *** ");

			// TODO clean up getting prev/next & dup detail code
			if (0 != lrow) {
				
   	    	
				// Check for existence of entries in the DB for the new rowid
	 			int lcount=0;
				// A neighbour id is used only if exactly one row has it. Otherwise the bounds are
				// reloaded and the view jumps to the highest row id.
				if (0 < lrow) {
					lcount=getSessionDetailIdCount(lrow);
				}
				
				// If not already gone, update related data, else reset to max
				if (1 == lcount) {
   					mSesId = lrow;
				} else {
					updateSessionsCount();
					mSesId = mSesMax;
				}
				
				mSesActionFlag=FLG_SES_ACTION_OPEN;
				mSesActionId=mSesId;
		
				updateSessionDetailData();
   	    	
			} else {
				Toast.makeText(mAct, getString(R.string.button_detail_next_msg), Toast.LENGTH_SHORT).show();
			}
		}
   	    
    };

    // Button listener for mEditLockButton
    View.OnClickListener clickerEditLock = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(LOGTAG,"EditLock onClick() 00");

			// Unlocking only enables the widgets. Leaving edit mode always goes through the
			// save/discard dialog, whose callbacks reload the row and return to view mode.
			if (FLG_SES_STATE_VIEW == mSesState) {
				mSesState = FLG_SES_STATE_EDIT;
   	    		updateSessionDetailWidgets();
			} else if (FLG_SES_STATE_EDIT == mSesState) {
   	    		// Add or Create the dialog.
   	    		MPQGenDialogFragment ldlg = new MPQGenDialogFragment();
   	    		
   				Bundle args = new Bundle();

   				args.putInt(MPQGenDialogFragment.ARG_DIALOG_TYPE,
   						MPQGenDialogFragment.ARG_DIALOG_TYPE_SAVE_DISCARD);
   				
   				args.putString(MPQGenDialogFragment.ARG_DIALOG_TITLE,
   						getString(R.string.dialog_mpqadd_title_save_discard));
   				
   				// This id comes back in the dialog callbacks, and any other id there throws
   				// IllegalArgumentException.
   				args.putInt(MPQGenDialogFragment.ARG_DIALOG_ID,
   						DLG_SAVE_DISCARD);
   				
   				// The dialog reports to the fragment registered under the detail tab tag.
   				ldlg.setArguments(args);
   				
   				// set SessionDetailFragment as the target frag for the dialog
   				ldlg.setTargetFragment(mAct.getSupportFragmentManager()
   	   					.findFragmentByTag(getString(R.string.frag_tab2_detail)), 0); 
   				
   				ldlg.show(mAct.getSupportFragmentManager(),
   						getString(R.string.frag_dialog_save_discard));
   				
			}
		}
   	    
    };
    
    // detect audio service state
    private ServiceConnection mAServiceConnection = new ServiceConnection() {
    	@Override
		public void onServiceConnected(ComponentName className,
				IBinder service_binder) {
    		// We've bound to LocalService, cast the IBinder and get LocalService instance
			MPQAudioService.LocalBinder binder = (MPQAudioService.LocalBinder) service_binder;
			// The listener is registered under this fragment's tag, and the same tag removes it on
			// disconnect.
			mAudioService = binder.getService();
			
			// register as a listener to get updates to the service.
			mAudioService.setListenerBnd(
					aserviceListener,
					getTag());

			mAudioServiceBound = true;

			Log.w(LOGTAG,
					"mAServiceConnection "
					+"onServiceConnected() 99 got State: "
					+ mAudioService.getStateBnd());

		}

    	@Override
		public void onServiceDisconnected(ComponentName className) {
    		// This is called when the connection with the service has been
    		// unexpectedly disconnected -- that is, its process crashed.
    		if (null != mAudioService) {
    			mAudioService.delListenerBnd(getTag());
    		}
    		mAudioServiceBound = false;
    		Log.w(LOGTAG,
    				"mAServiceConnection "
					+"onServiceDisconnected() 99 classname: "+className);
		}
    };

    private MPQAudioServiceListener aserviceListener = new MPQAudioServiceListener() {

		@Override
		public void onMPQAudioServiceStateChange(int newState) {
			Log.w(LOGTAG,
					"aserviceListener "
					+" onMPQAudioServiceStateChange() 00 "
					+ " new State: " + newState);

			updateSessionDetailWidgets();
		}
		

		@Override
		public void onMPQAudioServiceAudioChange(long newPos,
				long fileLen, int newVol) {
			Log.w(LOGTAG,
					"aserviceListener "
					+" onMPQAudioServiceAudioChange() 00 "
					+ " new Pos: " + newPos
					+ " new Vol: " + newVol);
		}


		@Override
		public void onMPQAudioServiceAADone(String fileName, long audioLenMS,
				long noiseLenMS) {
			Log.w(LOGTAG,
					"aserviceListener "
					+" onMPQAudioServiceAADone() 00 COMMENTED OUT FOR NOW *** ONE LAYER LOWER *** filename: "
					+ fileName
					+ " audio: " + audioLenMS
					+ " noise: " + noiseLenMS
					+ " mFileName: " + mFileName
					+ " mSesId: " + mSesId
					);

			Log.w(LOGTAG,
					"aserviceListener "
					+" onMPQAudioServiceAADone() 99 "
					);
		}

	};
	
	
	// bind to the audio service as early as possible
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	
    	Log.d(LOGTAG,"onAttach() 00");

		Log.d(LOGTAG,"onAttach() 10 activity:"+activity.getLocalClassName());

		mAct = (MPQMainTabActivity) activity;
		
		Log.d(LOGTAG,"onAttach() 30 - binding to audio service");
		
		Intent intent = new Intent(mAct, MPQAudioService.class);
		// The bind intent carries an explicit action as well as the service component.
		intent.setAction(MPQAudioService.ACTION_BIND);
		mAct.bindService(intent,
				mAServiceConnection, Context.BIND_AUTO_CREATE);
		
		Log.d(LOGTAG,"onAttach() 99");
    }
    
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(LOGTAG,"onCreate() 00");

    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);

    	Log.d(LOGTAG,"onCreateView() 00 mSesId:"+mSesId);

        if (savedInstanceState != null) {
        	Log.d(LOGTAG,
					"onCreateView() 10   found bundle:"
					+ savedInstanceState.toString());

            mSesState = savedInstanceState.getInt(
            		BNDL_SESSION_STATE);
   
            
            mFileName = savedInstanceState.getString(
            		BNDL_SESSION_FILENAME);
            
            Log.d(LOGTAG,
					"onCreateView() 11   found BNDL State:"
					+ mSesState
					+ " filename: "+mFileName);
            
        } else {
        	mSesState = FLG_SES_STATE_VIEW;
        	
        	Log.d(LOGTAG,
					"onCreateView() 14   init NO BNDL State:"
					+ mSesState);
        }
     
        long lflag=ARG_DETAIL_FLAG_CURRENT;
		if (null != getArguments()) {
			// A missing flag defaults to ARG_DETAIL_FLAG_CURRENT.
			lflag=getArguments().getLong(ARG_DETAIL_FLAG,ARG_DETAIL_FLAG_CURRENT);
			Log.d(LOGTAG,"onCreateView() 20   found args lflag:"+lflag);
		} else {
			Log.d(LOGTAG,"onCreateView() 21   NO args   default lflag:"+lflag);
		}
        
		// A negative flag creates a new row and marks it for recording. A positive flag is a row
		// id to open. Zero reuses the saved id, or, with no saved state, the static mSesId kept
		// from before.
		if (ARG_DETAIL_FLAG_CURRENT>lflag) {

				// if flag = start, create a new row, set id, set state...
			    mSesId = newSessionDetailData();
			    
			    mSesActionFlag=FLG_SES_ACTION_REC;
			    mSesActionId=mSesId;
	
			    Log.d(LOGTAG,
					"onCreateView() 30   add new mSesId:"
					+mSesId);
						    
		} else if (ARG_DETAIL_FLAG_CURRENT<lflag) {
				// next check if flag val is > get & set mSesId, state...
				mSesId =  lflag;
				
			    mSesActionFlag=FLG_SES_ACTION_OPEN;
			    mSesActionId=mSesId;
			    
			    Log.d(LOGTAG,
						"onCreateView() 60   get try mSesId:"
						+mSesId
						+" state:"+mSesState);
		} else if (ARG_DETAIL_FLAG_CURRENT==lflag) {
			
			if (savedInstanceState != null) {
				mSesId =  savedInstanceState.getLong(
						BNDL_SESSION_ID);
			}
		    mSesActionFlag=FLG_SES_ACTION_OPEN;
		    mSesActionId=mSesId;
		    
		    Log.d(LOGTAG,
				"onCreateView() 70   savedInstance not null mSesId:"
				+mSesId
				+" state:"+mSesState);
		}
		
		int lcount=0;
		
		// Check for existence of entries in the DB for the new rowid
			
		if (0 < mSesId) {
			lcount=getSessionDetailIdCount(mSesId);
		}
			
		// An id of 0, or an id whose row is gone, falls back to the highest row id, opened for
		// viewing. This also replaces a REC action set above if its row cannot be found.
		if ((1 != lcount) || (0 == mSesId)) {

    	    updateSessionsCount();

    	    // If previous check failed (not found above)
    	    // reset to max row id... 
			mSesId= mSesMax;
		    mSesActionFlag=FLG_SES_ACTION_OPEN;
			mSesActionId=mSesId;
			
		} // else the value came in on args or saved, it's been checked

		Log.d(LOGTAG,	"onCreateView() 76   mSesId: "+mSesId
				+" mSesActionId: "+mSesActionId+" mSesAF: "+mSesActionFlag);
	
		
        Log.d(LOGTAG,"onCreateView() 80 audio fragment load start");
        
		String fragStr = getString(R.string.frag_audio_ui); 
		int fragView = R.id.frag_audio;
		FragmentManager fm = getChildFragmentManager();
		MPQAudioFragment mpqaf =
				(MPQAudioFragment)fm.findFragmentByTag(fragStr);
		// The audio fragment is looked up by tag in the child manager, so recreation reuses the
		// existing one instead of adding a second.
		if (null == mpqaf) {
			Log.d(LOGTAG,"onCreateView() 87 null audio fragment - creating new");
			FragmentTransaction fmt = fm.beginTransaction();
			mpqaf = new MPQAudioFragment();
			fmt.replace(fragView, mpqaf, fragStr);
			fmt.commit();
		}

		Log.d(LOGTAG,"onCreateView() 99 mSesId:"+mSesId);

        // inflate before the next code gets the widget resources from it's UI
        return inflater.inflate(R.layout.fragment_sessiondetail, container, false);
    }


    // Note: At this point -- the view is created but the data isn't loaded.
    // Get pointers to all the ui elements intended to be presented, create
    // adapters for spinners etc...
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {    	
        Log.d(LOGTAG,"onActivityCreated() 00   ");
        
        super.onActivityCreated(savedInstanceState);
                
        // Prepare specifics for all the fields to be presented of the data in the UI, use the layout widget ids 
        // as the key to get those widgets as well as provide the 
        // column name and position to get them from the cursor ...
        // 
 
        int lcol=0;

        SessionDetailWidgetMeta wm;

        // These entries follow the cursor projection order used by the sessions loader, and
        // mDBColPos must equal the entry's index. onLoadFinished and the save handler read them by
        // fixed positions 1 to 7, skipping 0, which is _id. Adding, removing or reordering an
        // entry means changing all three places.
        wm = new SessionDetailWidgetMeta();
        wm.mDBCol=SessionsDB._ID;
        wm.mDBColPos=lcol++;
        mDetailWidgets.add(wm);
        
        wm = new SessionDetailWidgetMeta();
        wm.mResourceID=R.id.detail_text_datetime;
        wm.mUIWidget=mAct.findViewById(wm.mResourceID);
        wm.mWidgetType=SessionDetailWidgetMeta.WT_EDITTEXT;
        wm.mDBCol=SessionsDB.PRACTICE_DATE_STAMP;
        wm.mDBColPos=lcol++;
        mDetailWidgets.add(wm);
        
        wm = new SessionDetailWidgetMeta();
        wm.mResourceID=R.id.detail_text_length;
        wm.mUIWidget=mAct.findViewById(wm.mResourceID);
        wm.mWidgetType=SessionDetailWidgetMeta.WT_EDITTEXT;
        wm.mDBCol=SessionsDB.PRACTICE_LENGTH_TOTAL;
        wm.mDBColPos=lcol++;
        mDetailWidgets.add(wm);
        
        wm = new SessionDetailWidgetMeta();
        wm.mResourceID=R.id.detail_text_noiselength;
        wm.mUIWidget=mAct.findViewById(wm.mResourceID);
        wm.mWidgetType=SessionDetailWidgetMeta.WT_EDITTEXT;
        wm.mDBCol=SessionsDB.PRACTICE_LENGTH_NOISE;
        wm.mDBColPos=lcol++;
        mDetailWidgets.add(wm);
        
        wm = new SessionDetailWidgetMeta();
        wm.mResourceID=R.id.label_audio_file;
        wm.mUIWidget=mAct.findViewById(wm.mResourceID);
        wm.mWidgetType=SessionDetailWidgetMeta.WT_TEXTVIEW;
        wm.mDBCol=SessionsDB.PRACTICE_AUDIO_FILE;
        wm.mDBColPos=lcol++;
        mDetailWidgets.add(wm);

        wm = new SessionDetailWidgetMeta();
        wm.mResourceID=R.id.detail_spinner_goal;
        wm.mUIWidget=mAct.findViewById(wm.mResourceID);
        wm.mWidgetType=SessionDetailWidgetMeta.WT_SPINNER;
        wm.mDBCol=SessionsDB.PRACTICE_GOAL_ID;
        wm.mDBColPos=lcol++;
        mDetailWidgets.add(wm);
        
        wm = new SessionDetailWidgetMeta();
        wm.mResourceID=R.id.detail_text_notes;
        wm.mUIWidget=mAct.findViewById(wm.mResourceID);
        wm.mWidgetType=SessionDetailWidgetMeta.WT_EDITTEXT;
        wm.mDBCol=SessionsDB.PRACTICE_NOTES;
        wm.mDBColPos=lcol++;
        mDetailWidgets.add(wm);
        
        wm = new SessionDetailWidgetMeta();
        wm.mResourceID=R.id.detail_spinner_instrument;
        wm.mUIWidget=mAct.findViewById(wm.mResourceID);
        wm.mWidgetType=SessionDetailWidgetMeta.WT_SPINNER;
        wm.mDBCol=SessionsDB.PRACTICE_INSTRUMENT_ID;
        wm.mDBColPos=lcol++;
        mDetailWidgets.add(wm);
        
        // Add adapters
        
        // Setup mAdapterGoals for spinner widget
        // SimpleCursorAdapter uses layout id android.R.id
        // for bindObject method setup in getView ...
	    mAdapterGoals= 
	    		new SimpleCursorAdapter( 
	    				mAct,
	    				android.R.layout.simple_spinner_item, 
	    				null, 
	    				new String[] {SessionsDB.GOAL_NAME}, 
	    				new int[] {android.R.id.text1}
	    				);

	    mAdapterGoals.setDropDownViewResource(
	    		android.R.layout.simple_spinner_dropdown_item);

	    mAdapterInstruments= 
	    		new SimpleCursorAdapter( 
	    				mAct,
	    				android.R.layout.simple_spinner_item, 
	    				null, 
	    				new String[] {SessionsDB.INSTRUMENT_NAME}, 
	    				new int[] {android.R.id.text1}
	    				);

	    mAdapterInstruments.setDropDownViewResource(
	    		android.R.layout.simple_spinner_dropdown_item);
	    

        // Prepare the loaders
        getLoaderManager().initLoader(LDR_INSTRUMENTS, null, this);
        getLoaderManager().initLoader(LDR_GOALS, null, this);

        // Get the spinner from the UI
        Spinner para = (Spinner)mAct.findViewById(R.id.detail_spinner_instrument);
        para.setAdapter(mAdapterInstruments);
        // Get the spinner from the UI
        Spinner parg = (Spinner)mAct.findViewById(R.id.detail_spinner_goal);
        // The spinners get their adapters before the sessions loader starts, because that loader's
        // result calls setSelection on them. Its projection is built from mDetailWidgets, which is
        // filled above.
        parg.setAdapter(mAdapterGoals);

        // Prepare the Session Detail Data loader (always last)
        getLoaderManager().initLoader(LDR_SESSIONS, null, this);

        Log.d(LOGTAG,"onActivityCreated() 99");

    }

    @Override
    public void onStart() {
    	super.onStart();
        Log.d(LOGTAG,"onStart() 00");
        // onAttach makes the first bind; after a stop the service is bound again here.
        if (!mAudioServiceBound && null != mAudioService) {
        	mAct.bindService(new Intent(mAct, MPQAudioService.class).setAction(MPQAudioService.ACTION_BIND),
        			mAServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }
    

    @Override
    public void onResume() {
    	super.onResume();
        Log.d(LOGTAG,"onResume() 00");
                
        mPrevButton = (Button) mAct.findViewById(R.id.buttonDetailScrollPrev);
        mPrevButton.setOnClickListener(clickerPrev);
        
        mNextButton = (Button) mAct.findViewById(R.id.buttonDetailScrollNext);
        mNextButton.setOnClickListener(clickerNext);

        mEditLockButton = (Button) mAct.findViewById(R.id.buttonDetailEditLock);
        mEditLockButton.setOnClickListener(clickerEditLock);
        
        updateSessionDetailWidgets(); // make the UI logic choose the proper buttons state etc
                
        Log.d(LOGTAG,"onResume() 99");

    }
    
    @Override
    public void onPause() {
    	super.onPause();
        Log.d(LOGTAG,"onPause() 00");

    }
    
    
    @Override
    public void onStop() {
    	Log.d(LOGTAG,"onStop() 00 bound_flag: " + mAudioServiceBound + " this: " + this);
    	Log.d(LOGTAG, "onStop() 05 mAudioService: " + mAudioService);

        super.onStop();
                          
    	// unbind from the audio service
        if (mAudioServiceBound) {
	   		// Detach our existing connection.
        	try {
        		// unbindService throws IllegalArgumentException for a connection that is not
        		// bound. It is logged and ignored so onStop does not fail on it.
        		mAct.unbindService(mAServiceConnection);
        	} catch (IllegalArgumentException e) {
        		Log.e(LOGTAG,"onStop() HACK FIXME: ignoring 'duplicate' fragments trying to un-bind from service. "
        				+"  exception ex: " + e.getLocalizedMessage());
        		e.printStackTrace();
        	}
        	// An unbind brings no onServiceDisconnected, so the listener is removed here.
        	mAudioService.delListenerBnd(getTag());
        	mAudioServiceBound = false;
        }
    }

    
    @Override
    public void onDetach() {
    	super.onDetach();
        Log.d(LOGTAG,"onDetach() 00");
    }
    
   
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        Log.d(LOGTAG,"onSaveInstanceState() 00");
      
        // Id, mode and file name are restored in onCreateView. The id is used only when the flag
        // argument is 0.
        outState.putLong(
        		BNDL_SESSION_ID,
        		mSesId);
        
        outState.putInt(
        		BNDL_SESSION_STATE,
        		mSesState);
        
        outState.putString(
        		BNDL_SESSION_FILENAME,
        		mFileName);
        
        Log.d(LOGTAG,"onSaveInstanceState() 99 outState.size:"+outState.size());
    }



	@Override
	public void onMPQGenDialogPositiveClick(DialogFragment dialogFrag, int id) {

        Log.d(LOGTAG,"onMPQGenDialogPOS() 00");

   		switch(id) {
		case DLG_SAVE_DISCARD:
	        Log.d(LOGTAG,"Detail CallBack onMPQGenDialogPositiveClick() 10 id SAVE DISCARD");
	        
	        ContentValues newValues = new ContentValues();
	        
	        // Starts at 1 to skip the _id entry. The indexes must follow the order built in
	        // onActivityCreated.
	        int lcol=1;
	        SessionDetailWidgetMeta lwm;
	        Spinner lsp;
	        EditText let;
	        String ltext;
			
	        lwm=mDetailWidgets.get(lcol++);
	        let = (EditText) lwm.mUIWidget;
	        ltext=let.getText().toString();
	        newValues.put(lwm.mDBCol, 
	        		SessionsDB.strDateLong(ltext));
	        
	        lwm=mDetailWidgets.get(lcol++);
	        let = (EditText) lwm.mUIWidget;
	        newValues.put(lwm.mDBCol, 
	        		SessionsDB.strSessionMSecLong(let.getText().toString()));
	        lwm=mDetailWidgets.get(lcol++);
	        let = (EditText) lwm.mUIWidget;
	        newValues.put(lwm.mDBCol, 
	        		SessionsDB.strSessionMSecLong(let.getText().toString()));
	        
	        // Note: skip audio file, cause it's a readonly ro label
	        lcol++;
	        
	        lwm=mDetailWidgets.get(lcol++);
	        lsp = (Spinner) lwm.mUIWidget;
	        // SimpleCursorAdapter reports the _id of the selected row, so the real row id is
	        // stored even though loading maps ids to positions. With no selection the value is
	        // AdapterView.INVALID_ROW_ID.
	        newValues.put(lwm.mDBCol, 
	        		lsp.getSelectedItemId());

	        lwm=mDetailWidgets.get(lcol++);
	        let = (EditText) lwm.mUIWidget;
	        ltext=let.getText().toString();
	        newValues.put(lwm.mDBCol,ltext);

	        lwm=mDetailWidgets.get(lcol++);
	        lsp = (Spinner) lwm.mUIWidget;
	        
	        newValues.put(lwm.mDBCol, 
	        		lsp.getSelectedItemId());
	        
	        // scope the update to the current session row
	        Uri luri =ContentUris.withAppendedId(SessionsDB.CONTENT_PRACTICES_URI, 
	        		mSesId);
	        
			int lrowCount = mAct.getContentResolver()
					.update(
							luri, 
							newValues,
							null,
							null);
	
			Log.d(LOGTAG,"Detail CallBack onMPQGenDialogPositiveClick() 18 newValues:"
								+newValues.toString());
			
			Log.d(LOGTAG,"Detail CallBack onMPQGenDialogPositiveClick() 19  rowCount:"+lrowCount);
	
			mSesState=FLG_SES_STATE_VIEW;
			updateSessionDetailWidgets();
			updateSessionDetailData();
			dialogFrag.dismiss();
	        
			break;
		default:
			throw new IllegalArgumentException("SessionDetailFragment onMPQGenDialogPositiveClick() "
					+"Unknown DLG_ id: "+id );
		} // switch
	}


	@Override
	public void onMPQGenDialogNegativeClick(DialogFragment dialogFrag, int id) {
		Log.d(LOGTAG,"onMPQGenDialogNeg() 00 id: "+id);

   		switch(id) {
		case DLG_SAVE_DISCARD:
			
			mSesState=FLG_SES_STATE_VIEW;
			updateSessionDetailWidgets();
			updateSessionDetailData();
			dialogFrag.dismiss();
	        
			break;
		default:
			throw new IllegalArgumentException("SessionDetailFragment onMPQGenDialogPositiveClick() "
					+"Unknown DLG_ id: "+id );
		} // switch
	}


	/*##############   MPQGenDialogFragment TEMPLATE INTERFACE   END  #################*/


	/*##############  LoaderManager.LoaderCallbacks<Cursor>  BEGIN  ###################*/

 	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		Log.d(LOGTAG,	"onCreateLoader() 00 id: "+id);

		// ASSUMES DATA FROM SAME DB PROVIDER

		String [] lproj = null;
		String lselc = null;

		Uri luri = null;
		String [] lsela = null; // selection args; none, as there is no selection

		if (LDR_INSTRUMENTS==id) {
			Log.d(LOGTAG,
					"onCreateLoader() 10 id: "+id);

			lproj = new String[] { SessionsDB._ID, SessionsDB.INSTRUMENT_NAME };

			luri=SessionsDB.CONTENT_INSTRUMENTS_URI;

		} else if (LDR_GOALS==id) {
			Log.d(LOGTAG,
					"onCreateLoader() 12 id: "+id);

			lproj = new String[] { SessionsDB._ID, SessionsDB.GOAL_NAME };

			luri=SessionsDB.CONTENT_GOALS_URI;

		} else if (LDR_SESSIONS==id) {
			Log.d(LOGTAG,
					"onCreateLoader() 14 id: "+id);

			lproj = new String[mDetailWidgets.size()];
			
			SessionDetailWidgetMeta lwm;
			for (int i=0;i<mDetailWidgets.size();i++) {
				lwm=mDetailWidgets.get(i);
				lproj[i]=lwm.mDBCol;
				Log.d(LOGTAG,
						"onCreateLoader() 15a lproj["+i+"]: "+lproj[i]);
			}

			luri=SessionsDB.CONTENT_PRACTICES_URI;
			luri=ContentUris.withAppendedId(luri, mSesId);
			// Refreshes min, max and count on every session load, so the label and the Prev/Next
			// bounds match the row shown.
			updateSessionsCount();

		} else {
			Log.d(LOGTAG,
					"onCreateLoader() 16 id: "+id);
			throw new  IllegalArgumentException( "onCreateLoader() id: "+id);
		}

		// Create a CursorLoader on the ContentProvider data
		CursorLoader lcursLoader = 
				new CursorLoader(
						mAct, 
						luri, 
						lproj, 
						lselc, 
						lsela, 
						null); 

		Log.d(LOGTAG,
				"onCreateLoader() 99");

		return lcursLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		int id=loader.getId();

		Log.d(LOGTAG,
				"onLoadFinished() 00 id: "+id );


		if (null==data) {
			Log.d(LOGTAG,
					"onLoadFinished() 02 - data is null - return now");

		} else {
			
			if (LDR_INSTRUMENTS==id) {
				
				Spinner lsp =(Spinner)mAct.findViewById(R.id.detail_spinner_instrument);
				// swapCursor resets the spinner, so the selected position is kept and restored
				// after the new data arrives.
				int lid=lsp.getSelectedItemPosition();
				
				Log.d(LOGTAG,
						"onLoadFinished() 02 Instrument data lid: "+lid );
				
	
				/// fill / refresh the data w/ the updated cursor.
				mAdapterInstruments.swapCursor(data);

				// reset selection
				lsp.setSelection(lid);

			} else if (LDR_GOALS==id) {
				
				Spinner lsp =(Spinner)mAct.findViewById(R.id.detail_spinner_goal);
				int lid=lsp.getSelectedItemPosition();

				mAdapterGoals.swapCursor(data);

				// reset selection
				lsp.setSelection(lid);

			} else if (LDR_SESSIONS==id) {

				Log.d(LOGTAG,
						"onLoadFinished() 10 Session data columns: " +Arrays.toString(data.getColumnNames()));

				Log.d(LOGTAG,
						"onLoadFinished() 12 Session data pos: "+data.getPosition()
						+" count: "+data.getCount()
						+" columnCount: "+data.getColumnCount()
						+" mSesId:"+mSesId
						);

				int lcol=1;
				SessionDetailWidgetMeta lwm =mDetailWidgets.get(lcol++);
				long ltimeMSec=data.getLong(lwm.mDBColPos);
				EditText let = (EditText) lwm.mUIWidget;
				let.setText(SessionsDB.longDateString(ltimeMSec));

				lwm =mDetailWidgets.get(lcol++);
				ltimeMSec=data.getLong(lwm.mDBColPos);
				let = (EditText) lwm.mUIWidget;
				let.setText(SessionsDB
								.longSessionMSecString(ltimeMSec));

				lwm =mDetailWidgets.get(lcol++);
				ltimeMSec=data.getLong(lwm.mDBColPos);
				let = (EditText) lwm.mUIWidget;
				let.setText(SessionsDB
								.longSessionMSecString(ltimeMSec));

				lwm =mDetailWidgets.get(lcol++);
				String ltext = data.getString(lwm.mDBColPos);
				Log.d(LOGTAG,
						"onLoadFinished() 14 filename:"+ltext+":");
				// This runs before the remaining widgets are filled, and it may switch mSesId and
				// restart the loader.
				updateFileName(ltext);
				TextView ltv = (TextView) lwm.mUIWidget; // ltv for label / read-only text view
				ltv.setText( ""
						+"audio file: "+ltext+"\n"
						+"  sessions _ID:"+data.getLong(0)
						+" min/Max|count:"+mSesMin+"/"+mSesMax+"|"+mSesCount
						);

				// A spinner position is taken as the row id minus one, e.g. goal id 3 selects
				// position 2. This holds only while goal rows are numbered from 1 without gaps in
				// cursor order. An id of 0 stays at position 0.
				lwm =mDetailWidgets.get(lcol++);
				// lid is local INT id value
				int lid=data.getInt(lwm.mDBColPos);
				Log.d(LOGTAG,
						"onLoadFinished() 16 Session DB lid: "+lid+" col: "+lwm.mDBCol);

				//  zero indicates not found/null and is left as is
				if (0<lid) {
					lid--; // adjust the row id to the spinner position
				}
				
				Spinner lsp = (Spinner) lwm.mUIWidget;
				lsp.setPrompt("Goals:");
				lsp.setSelection(lid);

				lwm =mDetailWidgets.get(lcol++);
				ltext = data.getString(lwm.mDBColPos);
				let = (EditText) lwm.mUIWidget;
				let.setText(ltext);

				// Same id-to-position mapping as for goals, applied to the instrument spinner.
				lwm =mDetailWidgets.get(lcol++);
				// lid is local INT id value
				lid=data.getInt(lwm.mDBColPos);
				Log.d(LOGTAG,
						"onLoadFinished() 18 Session DB lid: "+lid+" col: "+lwm.mDBCol);

				//  zero indicates not found/null and is left as is
				if (0<lid) {
					lid--; // adjust the row id to the spinner position
				}
				
				lsp = (Spinner) lwm.mUIWidget;
				lsp.setPrompt("Instruments:");
				lsp.setSelection(lid);
				
				// Every reload of the session row drops edit mode. Unsaved edits are lost if the
				// loader delivers while editing.
				mSesState=FLG_SES_STATE_VIEW;
				updateSessionDetailWidgets();
			} else {
				throw new IllegalArgumentException("onFinishedLoader() getId: "+loader.getId()); 
			}
			Log.d(LOGTAG,"onLoadFinished() 99 id: "+id );
		}
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		int id=loader.getId();

		Log.d(LOGTAG,
				"onLoaderReset() 00");

		if (LDR_INSTRUMENTS==id) {
			// Delete the reference to the existing Cursor
			mAdapterInstruments.swapCursor(null);
		} else if (LDR_GOALS==id) {
			// Delete the reference to the existing Cursor
			mAdapterGoals.swapCursor(null);
		} else if (LDR_SESSIONS==id) {
			// nothing to do
			;
		} else {
			throw new IllegalArgumentException("onLoaderReset() getId: "+loader.getId()); 
		}

	}

	/*##############  LoaderManager.LoaderCallbacks<Cursor>  END  ######################*/

	private void updateFileName(String fn) {
		
		Log.v(LOGTAG,"updateFileName() 00 "
				+" new fn: "+fn
				+" mFilename: "+mFileName
				);
		
		// query the service for a *running* filename
		// and if found, reset the ses_id to that file's ses_id
		Log.d(LOGTAG,
				"updateFileName() 20 AudioService check ..."
				+ " bound:" + mAudioServiceBound );

		// Without a bound service the running-file check is skipped, and only the loaded name is
		// considered.
		if (null == mAudioService || (mAudioServiceBound == false)) {
		  Log.w(LOGTAG,
				"updateFileName() 29   null AudioService ... "
					+ " probably not running previously??? ***");
		} else {
	          
			int lservice_state = mAudioService.getStateBnd();
			String lservice_filename = mAudioService.getFilenameBnd();
	             
			Log.d(LOGTAG,
					"updateFileName() 25 AudioService state:"
						+ lservice_state + " file: "+lservice_filename);
	     
			// Only playing and recording, paused or not, count as running here. STOP is left out,
			// unlike the navigation check in updateSessionDetailWidgets. When the service is
			// running, the row that owns its file wins over the row that was just loaded.
			if (MPQAudioService.FLG_SRV_STATE_PLAY == lservice_state
					|| MPQAudioService.FLG_SRV_STATE_PAUSE_PLAY == lservice_state
					|| MPQAudioService.FLG_SRV_STATE_REC == lservice_state
					|| MPQAudioService.FLG_SRV_STATE_PAUSE_REC == lservice_state
					) {
          
				long lservice_sesid=0;
				
				Log.d(LOGTAG,
						"updateFileName() 26 "
						+ " found running service "
						+ "  old mfile:" + mFileName
						+ " service file: "+lservice_filename);
				
				Uri luri=SessionsDB.CONTENT_PRACTICES_FILE_URI;
				String [] lselectionArgs = { lservice_filename }; 
					
				Log.d(LOGTAG,
						"updateFileName() 27"
						+ " luri:"+luri
						+" lselArgs: "+lselectionArgs.toString());

				// The file URI takes the service's file name as its only selection argument, and
				// exactly one match is required.
				Cursor lcursor = mAct.getContentResolver().query(luri,null,null,lselectionArgs,null);
	     
				if (1==lcursor.getCount()) {
					lservice_sesid=lcursor.getLong(0);

					Log.d(LOGTAG,
							"updateFileName() 28"
							+ " lservice_sesid:"+lservice_sesid
							+" msesid: "+mSesId
							+" mSesActionId: "+mSesActionId
							);
			
					// A REC action means onCreateView inserted a fresh row for a new recording. If
					// the running service already belongs to a different row, that fresh row is
					// deleted so no empty session is left behind. A service row id of 0 deletes
					// nothing.
					if (FLG_SES_ACTION_REC==mSesActionFlag) {
						// a new rec session was created
									
						if (mSesActionId!=lservice_sesid && 0<lservice_sesid) {
							// delete the record that was created for the audio recording
							// since the service associated with another row id this one
							// needs to be cleaned up here, because it's a restart record
			
							Uri lsessionUri = ContentUris.withAppendedId(SessionsDB.CONTENT_PRACTICES_URI, 
									mSesActionId);
			
							Log.d(LOGTAG,
									"updateFileName() 28A   DELETE action_sesid: "+mSesActionId
									+" flag: "+mSesActionFlag);
			
							mAct.getContentResolver().delete(
									lsessionUri,
									null,
									null);
							Log.d(LOGTAG,
									"updateFileName() 28B   delete finished");
						}
					}				  
				}

				lcursor.close();
	     
				// When the service file maps to a row, the view jumps to that row and the pending
				// action is cleared. The early return then skips the intent code below, so the
				// running audio is not restarted. If the file has no row, the service is told to
				// stop and the loaded file is handled as usual.
				if (0<lservice_sesid) {
					if (lservice_sesid!=mSesId) {
						mSesId=lservice_sesid;
						updateSessionDetailData();
						Log.d(LOGTAG,
								"updateFileName() 28C 999   EXIT after finding mismatch running service.");
					} else {
						Log.d(LOGTAG,
							"updateFileName() 28D found service matching session id EXIT.");
					}
					mFileName=lservice_filename;
					mSesActionFlag=FLG_SES_ACTION_OPEN;
					mSesActionId=0;
					return;
				} else {
					
					// no service matching audio file ...

					// reset the audio service
					Intent intent = new Intent(mAct, MPQAudioService.class);
					intent.setAction(MPQAudioService.ACTION_STOP);
					mAct.startService(intent);
					Log.d(LOGTAG,
							"updateFileName() 28E STOP Intent sent");
					
				}
			}
		}
		
		String lfilename=null;
		
		if (null==fn || fn.length()==0) {
			// lfilename stays null
		} else {
			// Stored names are made absolute, e.g. "sdcard/a.wav" becomes "/sdcard/a.wav". A null
			// or empty name leaves mFileName unchanged and sends nothing.
			if (fn.startsWith(File.separator)) {
				lfilename = fn;
			} else {
				lfilename = File.separator+fn; // start fn w/ '/'
			}
		}

		// An intent goes out only when the file differs from the one already handed over. It also
		// requires the pending action to target the row on screen, so reloading the same row does
		// not resend it.
		if ((null != lfilename) && !lfilename.equals(mFileName)) {

			Log.d(LOGTAG,
					"updateFileName() 70 mFileName:"+mFileName
					+":"
					+"being set to lfilename:"+lfilename+":");

			mFileName = lfilename;
			// trigger the audio service with the new file
			
			if (mSesActionId>0 && mSesId==mSesActionId) {
			
		      Intent intent = new Intent(mAct, MPQAudioService.class);

		      if (mSesActionFlag == FLG_SES_ACTION_OPEN) {
		        intent.setAction(MPQAudioService.ACTION_OPEN);
		      } else if (FLG_SES_ACTION_REC==mSesActionFlag) {
		    	intent.setAction(MPQAudioService.ACTION_REC);
		      } else {
		  		Log.e(LOGTAG,
		  				"updateFileName() 73   unexpected mSesActionFlag *** "
		  				+mSesActionFlag);
		      }
			
			  Bundle lextraArgs = new Bundle(); 
			    
			  lextraArgs.putString(MPQAudioService.ARG_FILENAME, mFileName);

			  intent.putExtras(lextraArgs);
	
			  mAct.startService(intent);
	
			  Log.d(LOGTAG,
							"updateFileName() 74 Intent sent"
							+" filename: "+lfilename
							+" action id: "+mSesActionId
							+" action flag: "+mSesActionFlag
							+" mSesId: "+mSesId
							);

			  // Clearing the action here makes the OPEN or REC intent one-shot for the row that
			  // asked for it.
			  mSesActionFlag=FLG_SES_ACTION_OPEN;
			  mSesActionId=0;

			} else {
			  Log.e(LOGTAG,
					"updateFileName() 79   mismatch mSesId/mSesActionId *** "
						+mSesId+"/"+mSesActionId);
			}
		}
		Log.d(LOGTAG,"updateFileName() 99"
				+" fn:"+fn
				+": mFileName:"+mFileName );
	}
	
	private void updateSessionDetailData() {
		// reload the session detail data through its loader
		getLoaderManager().restartLoader(LDR_SESSIONS, null, this);
	}
	
	/*
	 * updateSessionDetailWidgets()
	 * sets enable disabled for widgets w/ any 
	 * changes to state...
	 *
	 */
	private void updateSessionDetailWidgets() {

    	Log.d(LOGTAG,"updateSessionDetailWidgets() 00 state: "+mSesState  );

		Activity la = getActivity();
		
		// Widgets and getString need an attached activity, and the service listener can call this
		// after detach. A loader or the service can also call before onResume has looked up the
		// buttons; onResume calls this again.
		if (null == la || null == mEditLockButton) { // occasionally called with no current activity
			Log.e(LOGTAG,
					"updateSessionDetailWidgets() 05->99  EXIT , called with no current activity "
							+"la:"+la
							+" mAct: "+mAct
							);
			return;
		}

		for (int i=0;i<mDetailWidgets.size();i++) {
			
			SessionDetailWidgetMeta lwm=mDetailWidgets.get(i);
			
			// Only editable widgets are toggled. The read-only label and the _id entry, which has
			// no widget, are skipped.
			if (SessionDetailWidgetMeta.WT_EDITTEXT==lwm.mWidgetType
					|| lwm.mWidgetType==SessionDetailWidgetMeta.WT_SPINNER
					) {
				
				View lev=lwm.mUIWidget;
				
				if (mSesState == FLG_SES_STATE_VIEW) {
					lev.setEnabled(false);
				} else {
					lev.setEnabled(true);
				}
			} 
		} 

		if (mSesState == FLG_SES_STATE_VIEW) {
			mEditLockButton.setText(getString(R.string.button_detail_unlock));
			mPrevButton.setEnabled(true);
			mNextButton.setEnabled(true);
			
			// Next is disabled on the highest row id and Prev on the lowest, using the values from
			// the last updateSessionsCount.
			if (mSesMax == mSesId) {
				mNextButton.setEnabled(false);
			}
			
			if (mSesMin == mSesId) {
				mPrevButton.setEnabled(false);
			}
					
			mAct.mTabHost.getTabWidget().setEnabled(true);

		} else {	
			
			mEditLockButton.setText(getString(R.string.button_detail_save));
			mPrevButton.setEnabled(false);
			mNextButton.setEnabled(false);
			
			mAct.mTabHost.getTabWidget().setEnabled(false); // disable ability to chage tabs! (would allow loss of edit data)
		}  
		
		Log.d(LOGTAG,
                 "updateSessionDetailWidgets() 20 AudioService check ..."
                         + " bound:" + mAudioServiceBound );
 
 if (null == mAudioService || (mAudioServiceBound == false)) {
         Log.w(LOGTAG,
                 "updateSessionDetailWidgets() 29   null AudioService ... "
                         + " probably not running previously??? ***");
 } else {
  
     int lservice_state = mAudioService.getStateBnd();
  
     Log.d(LOGTAG,
             "updateSessionDetailWidgets() 25 AudioService state:"
                     + lservice_state);
  
     // Those four states and STOP lock Prev and Next, so the shown session cannot change while
     // the service is busy with a file.
     if (MPQAudioService.FLG_SRV_STATE_PLAY == lservice_state
    		 || MPQAudioService.FLG_SRV_STATE_PAUSE_PLAY == lservice_state
    		 || MPQAudioService.FLG_SRV_STATE_REC == lservice_state
    		 || MPQAudioService.FLG_SRV_STATE_PAUSE_REC == lservice_state
    		 || MPQAudioService.FLG_SRV_STATE_STOP == lservice_state
    		 ) {
   mPrevButton.setEnabled(false);
   mNextButton.setEnabled(false);
     }
 }

	} // updateSessionDetailWidgets()
	
	private void updateSessionsCount() {

		// TODO clean up getting prev/next & updateSessionsCount code
		Cursor lcur=mAct.getContentResolver().query(SessionsDB.CONTENT_PRACTICES_COUNT_URI, null, null, null, null);

		Log.d(LOGTAG,"updateSessionsCount() 00   "
				+"old mSesMin: "+mSesMin
				+" mSesMax: "+mSesMax
				+" mSesCount: "+mSesCount);

        // The count cursor holds the row count, lowest id and highest id in columns 0, 1 and 2.
        mSesCount=lcur.getLong(0);
        mSesMin=lcur.getLong(1);
        mSesMax=lcur.getLong(2);
        
		Log.d(LOGTAG,"updateSessionsCount() 90   "
				+"NEW mSesMin: "+mSesMin
				+" mSesMax: "+mSesMax
				+" mSesCount: "+mSesCount);

        lcur.close();
	}

	// TODO clean up getting prev/next & dup detail code
	//   get 1 row or 0 rows... anything else is an error
	private int getSessionDetailIdCount (long rowId) {
		int li = 0;

		Uri luri = ContentUris.withAppendedId(SessionsDB.CONTENT_PRACTICES_URI,
				rowId);

		Cursor lcur = mAct.getContentResolver().query(luri, null, null, null,
				null);

		// A null cursor counts as no rows.
		if (null != lcur) {
			li = lcur.getCount();
			lcur.close();
		}

		Log.d(LOGTAG, "getSessionDetailIdCount() 15  count(): " + li);
	
		return li;
	}
	
	private long newSessionDetailData() {
		Log.d(LOGTAG,
				"newSessionDetailData() 00  ");
		
		SimpleDateFormat fileDateFormat =
				new SimpleDateFormat(
						"yyyyMMdd_HHmmss");
		// add new session to db
		long lNowMSec = System.currentTimeMillis();

	 	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mAct);

		String lDirSD = sharedPref.getString(
				getString(R.string.pref_audiodirectory_key),
				getString(R.string.pref_audiodirectory_default)
				);

		// The preference value is used as a prefix with no separator added, so it must end with
		// one. The name has the form <dir>session_yyyyMMdd_HHmmss.wav, so two sessions started
		// within the same second get the same file name.
		String lFileName = lDirSD;

		lFileName+="session_";
		lFileName+= fileDateFormat.format(new Date(lNowMSec));
		lFileName+=".wav";

		Log.d(LOGTAG,
				"newSessionDetailData() 20  filename: "+lFileName);

		ContentValues val = new ContentValues();
		// The stamp is stored in milliseconds from System.currentTimeMillis.
		val.put(
				SessionsDB.PRACTICE_DATE_STAMP, lNowMSec);
		val.put(
				SessionsDB.PRACTICE_AUDIO_FILE, lFileName);
		Uri lNewUri = mAct.getContentResolver()
				.insert(
						SessionsDB.CONTENT_PRACTICES_URI, val);

		// pull raw id from the Uri
		long lNewRow = ContentUris.parseId(lNewUri);

		Log.d(LOGTAG,
				"newSessionDetailData() 99 lNewRow: "
						+ lNewRow);
		
		return lNewRow;
	}



}
