/*
 * Lists recorded practice sessions in a ListView and shows their summed length and noise above it.
 * Both come from CursorLoaders over the sessions content provider. onResume builds the cursor
 * adapter and its formatting binder, sets placeholder totals, then starts or reattaches two
 * loaders. onCreateLoader picks the URI and projection for each loader id, and onLoadFinished
 * sends each result either to the adapter or to the two total labels. Row taps and the context
 * menu open a session's detail tab in the host activity, delete the session, or start the audio
 * service with its audio file name.
 */
package org.dorrerio.mpq.mpq_android;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.dorrerio.mpq.audio_service.MPQAudioService;

public class SessionsListFragment extends Fragment implements 
    AdapterView.OnItemClickListener,
    LoaderManager.LoaderCallbacks <Cursor>
{

	private static final String LOGTAG = "SessionsListFragment";
	/**
	 * These ids must differ, because onLoadFinished tells the list result from the totals result
	 * only by the loader id.
	 */
	private static final int LDR_SESSIONS = 2;
	private static final int LDR_SESSIONS_TOT = 3;
	
	/**
	 * Used as the context, for view lookup, menu inflation, content resolver access and tab
	 * switching.
	 */
	private MPQMainTabActivity mAct;
	/**
	 * Rebuilt on each onResume. Its cursor comes only from the LDR_SESSIONS loader, and
	 * onLoaderReset clears it again.
	 */
	private SimpleCursorAdapter mAdapterSessions; 
	/**
	 * Looked up in the activity's view tree on each onResume and rewritten when the totals loader
	 * delivers.
	 */
	private TextView mLabelTotLen;
	private TextView mLabelTotNoise;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);		
		Log.d(LOGTAG,"onAttach() 00");
		// The cast means this fragment can only attach to an MPQMainTabActivity; any other host
		// throws ClassCastException here.
		mAct = (MPQMainTabActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
	    // The view is not attached to container here (false), because the fragment manager adds
	    // the returned view itself.
	    View v = inflater.inflate(R.layout.fragment_sessionslist, container, false);	    	
	    return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	    String[] fromColumns = {
		    	SessionsDBProvider.SessionsDB.PRACTICE_DATE_STAMP,
		    	SessionsDBProvider.SessionsDB.PRACTICE_LENGTH_TOTAL,
		    	SessionsDBProvider.SessionsDB.PRACTICE_LENGTH_NOISE
	    };	
	    
	    // Starts with no cursor, so rows appear only once onLoadFinished swaps one in. The three
	    // columns map in order to the three TextViews of each row layout.
	    mAdapterSessions =
	    		new SimpleCursorAdapter(mAct, R.layout.fragment_sessionslist_item, null, fromColumns,
	    			new int[] {R.id.list_date_stamp, R.id.list_length_total, R.id.list_length_noise}
	    		);
	    
	    // view binder to format the date stamp and the lengths
	    mAdapterSessions.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				
				// Column indexes follow the sessions loader's projection: 0 is _ID, 1 the date
				// stamp, 2 the total length and 3 the noise length. Returning false for any other
				// column keeps the adapter's default binding. For example, a row whose column 2
				// holds 90000 ms shows "Len: " followed by longSessionMSecString(90000).
				@Override
				public boolean setViewValue(View aView, Cursor aCursor, int col) {
					boolean lrval=false;
					if (1 == col ) {  
						// handle 'date_stamp'
						long lMSec = aCursor.getLong(col);
						String lStr = SessionsDBProvider.SessionsDB.longDateString(lMSec);
						TextView tv = (TextView) aView;
						tv.setText(lStr);
						lrval=true;
					} else if (2 == col) {
						long lMSec = aCursor.getLong(col);
						String lStr = "Len: " + SessionsDBProvider.SessionsDB.longSessionMSecString(lMSec);
						TextView tv = (TextView) aView;
						tv.setText(lStr);						
						lrval=true;
					} else if (3 == col) {
						long lMSec = aCursor.getLong(col);
						String lStr = "Noise: " + SessionsDBProvider.SessionsDB.longSessionMSecString(lMSec);
						TextView tv = (TextView) aView;
						tv.setText(lStr);						
						lrval=true;
					}
					return lrval;					
				}
			});
	
	    // Looked up through the activity, so the fragment's layout must already be in the
	    // activity's view tree by onResume.
	    mLabelTotLen =  (TextView) mAct.findViewById(R.id.sessions_list_title_total_length);
	    mLabelTotNoise =  (TextView) mAct.findViewById(R.id.sessions_list_title_total_noise);
	    // These placeholders stay until the totals loader delivers exactly one row. They come
	    // first, as initLoader hands over totals already loaded at once.
	    String lStr = "Total Len: ...";
	    mLabelTotLen.setText(lStr);
	    lStr = "Total Noise: ...";
	    mLabelTotNoise.setText(lStr);
	
	    // Prepare the loaders.  Either re-connect with an existing ones, or start new ones.
	    getLoaderManager().initLoader(LDR_SESSIONS, null, this);
	    // The adapter is created above before these calls, because a loader that already holds
	    // data may hand it straight to onLoadFinished, which swaps it into mAdapterSessions.
	    getLoaderManager().initLoader(LDR_SESSIONS_TOT, null, this);
		
	    ListView listView = (ListView) mAct.findViewById(R.id.listview);
	    listView.setAdapter(mAdapterSessions);
	    // The fragment itself handles row taps and context menus through onItemClick and
	    // onCreateContextMenu below.
	    listView.setOnItemClickListener(SessionsListFragment.this);
	    listView.setOnCreateContextMenuListener(SessionsListFragment.this);
	    
	    
	}
	
	@Override
	public void onItemClick(AdapterView<?> aAdapterView, View aView, int aPosition,
			long aRowId) {
		Log.d(LOGTAG,"onItemClick() pos: " + aPosition + ":rowId:" + aRowId);
		// aRowId is the row's _ID, which the cursor adapter takes from the _ID column the sessions
		// loader requests. The detail tab is keyed by it.
		mAct.updateTab(getString(R.string.frag_tab2_detail), aRowId);	
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu aMenu, View aView,
	        ContextMenu.ContextMenuInfo aMenuInfo) {
	    AdapterView.AdapterContextMenuInfo info = null; 
	    
	    try {
	              info = (AdapterView.AdapterContextMenuInfo) aMenuInfo;
	    } catch (ClassCastException e) {
	        Log.e(LOGTAG, "onCreateContextMenu() unable to access menuInfo",e);
	        return;
	    }
	    
	    // getItem returns the adapter's cursor moved to the pressed row, or null while the adapter
	    // holds no cursor; in that case no menu is inflated.
	    Cursor lcurs = (Cursor) mAdapterSessions.getItem(info.position);
	    if (lcurs != null) {	    
	    	MenuInflater inflater = mAct.getMenuInflater();
	    	inflater.inflate(R.menu.sessionslist_context_menu, aMenu);
		
	    	// Column 1 is the date stamp in the sessions loader's projection, so the menu header
	    	// shows the session date.
	    	long ldateMSec = lcurs.getLong(1);
	    	String ldateStr = SessionsDBProvider.SessionsDB.longDateString(ldateMSec);
	    	aMenu.setHeaderTitle(ldateStr);	    	
	    }
	  
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		
		// make sure the cast works
	    try {
	              info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    } catch (ClassCastException e) {
	        Log.e(LOGTAG, "onContextItemSelected() unable to access menuInfo",e);
	        return false;
	    }
	    
	    Log.d(LOGTAG, "onContextItemSelected() 00 item: "+item);
	    Log.d(LOGTAG, "onContextItemSelected() 02   info: "+info +" i.id: "+info.id);
	    // For a row id of 42, this is CONTENT_PRACTICES_URI with "/42" appended, addressing that
	    // one session for the delete and query below.
	    Uri lsessionUri = ContentUris.withAppendedId(SessionsDBProvider.SessionsDB.CONTENT_PRACTICES_URI, info.id);
	    Log.d(LOGTAG, "onContextItemSelected() 04   uri: "+lsessionUri);
	    
	    switch ( item.getItemId() ) {
	     	case R.id.slcontext_open:
	     		Log.d(LOGTAG, "onContextItemSelected() 13 OPEN ");
	     		mAct.updateTab(getString(R.string.frag_tab2_detail), info.id);	
	     		return true;
	     	case R.id.slcontext_delete:
	     		Log.d(LOGTAG, "onContextItemSelected() 14   DELETE");
	     		// No extra selection is passed; the URI alone names the session.
	     		mAct.getContentResolver().delete(lsessionUri, null,null);
	     		Log.d(LOGTAG, "onContextItemSelected() 15   delete finished");
	     		return true;
	     	case R.id.slcontext_aa:
	     		// send command to service
	     		Intent intent = new Intent(mAct, MPQAudioService.class);
	     		intent.setAction(MPQAudioService.ACTION_AA);
	   			
	     		// Only the audio file column of this session is requested, so the file name is
	     		// column 0 of the result.
	     		Cursor lcur = mAct.getContentResolver().query(lsessionUri,
	     				new String[]{SessionsDBProvider.SessionsDB.PRACTICE_AUDIO_FILE},
	     				null,
	     				null,
	     				null);
	     		Log.d(LOGTAG, "onContextItemSelected() 17   cur: "+lcur.toString());
	     		String lfileName = lcur.getString(0);
	     		Log.d(LOGTAG, "onContextItemSelected() 18   NEW filename: "+lfileName);
	     		lcur.close();
	     		
		    	// The file name travels as the ARG_FILENAME extra alongside the ACTION_AA action.
		    	Bundle lextraArgs = new Bundle();
		    	lextraArgs.putString(MPQAudioService.ARG_FILENAME, lfileName);	    
		    	intent.putExtras(lextraArgs);
		    	
		    	mAct.startService(intent);				
	     		
	     		return true;
	     	default:
	     		Log.d(LOGTAG, "onContextItemSelected() 18   ");
	     		// Items not in this menu fall through to the default handling, which returns
	     		// false.
	     		return super.onContextItemSelected(item);
	     }
	}
	
	
	// LoaderManager.LoaderCallback implementations
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.d(LOGTAG,"onCreateLoader() 00 id: "+id);
		Uri luri;
		String[] lproj; // projection; what columns from view to return
		String lselc = null; // selection
		String[] lsela = null; // selection args; none, as there is no selection
		
		// Any id other than LDR_SESSIONS gets the totals query.
		if (LDR_SESSIONS==id) {
			Log.d(LOGTAG,"onCreateLoader() 14 id: "+id);
			// _ID is required because the cursor adapter takes row ids for clicks and the context
			// menu from it. This order fixes the column indexes used by the view binder and the
			// context menu header.
			lproj = new String[] {
					BaseColumns._ID,
					SessionsDBProvider.SessionsDB.PRACTICE_DATE_STAMP,
					SessionsDBProvider.SessionsDB.PRACTICE_LENGTH_TOTAL,
					SessionsDBProvider.SessionsDB.PRACTICE_LENGTH_NOISE
			};
			luri = SessionsDBProvider.SessionsDB.CONTENT_PRACTICES_URI; 
			
		} else {
			// used for totals in title-bar
			Log.d(LOGTAG,"onCreateLoader() 14 id: "+id);
			// Length comes first and noise second, matching onLoadFinished reading them as columns
			// 0 and 1.
			lproj = new String[] {
					SessionsDBProvider.SessionsDB.PRACTICE_LENGTH_TOTAL,
					SessionsDBProvider.SessionsDB.PRACTICE_LENGTH_NOISE
			};
			luri = SessionsDBProvider.SessionsDB.CONTENT_PRACTICES_TOTALS_URI; 
		} 
		Log.d(LOGTAG,"onCreateLoader() 20 id: "+id);
				
		// With no selection, no arguments and no sort order, every row comes back in the
		// provider's default order.
		CursorLoader lcursLoader = 
		new CursorLoader(mAct, 
				luri, 
				lproj, 
				lselc, 
				lsela, 
				null);	    
		
	    Log.d(LOGTAG,"onCreateLoader() 99");
		return lcursLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> aLoader, Cursor data) {
		int id = aLoader.getId();
		Log.d(LOGTAG,"onLoadFinished() 00 id: "+id);
		if (null == data) {
			Log.e(LOGTAG,"onLoadFinished() 02 - data is null - return now");
			return;
		}
		
		// swapCursor does not close the previous cursor; the loader owns and closes its cursors.
		if (LDR_SESSIONS==id) {
			// swap the new cursor in
			mAdapterSessions.swapCursor(data);
		} else if (LDR_SESSIONS_TOT==id)  {
			// Any other row count leaves the placeholder texts from onResume in place. With one
			// row holding 90000 and 3000, the labels read "Total Len: " plus
			// longSessionMSecString(90000) and "Total Noise: " plus longSessionMSecString(3000).
			if (1==data.getCount()) {
				Log.d(LOGTAG,"onLoadFinished() 11 cursor: "+data.toString());
				long ltotal_length = data.getLong(0); // first column
				long ltotal_noise = data.getLong(1); // second column
				Log.d(LOGTAG,"onLoadFinished() 13  tlen: "+ltotal_length + " tnoise: "+ltotal_noise);
				String lStr = "Total Len: " + SessionsDBProvider.SessionsDB.longSessionMSecString(ltotal_length);				 
				mLabelTotLen.setText(lStr);
				lStr = "Total Noise: " + SessionsDBProvider.SessionsDB.longSessionMSecString(ltotal_noise);
				mLabelTotNoise.setText(lStr);
			}
		} else {
			Log.e(LOGTAG,"onLoadFinished() 66 UNHANDLED ID: "+id);
		}
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	    // This is called when the last Cursor provided to onLoadFinished()
	    // above is about to be closed.  We need to make sure we are no
	    // longer using it.
	  Log.d(LOGTAG,"onLoaderReset() 00");  
	  // Runs for either loader. Only the sessions cursor is held by the adapter; the totals were
	  // copied into the labels as text.
	  mAdapterSessions.swapCursor(null);
	}


}
