/*
 * Shows three tabs (summary, list, detail) in a TabHost whose shared content area is filled by
 * swapping fragments in updateTab. Tab clicks, the Practice button and the add-session menu item
 * all go through updateTab, which keeps mCurrentTab, mCurrentTabTag and the TabHost selection in
 * step. The goal and instrument menu items open an add-type MPQGenDialogFragment; with no target
 * fragment set, its buttons call back here, and a positive click inserts a row into the goals or
 * instruments table, chosen by the dialog id. The selected tab index is saved and restored when
 * the activity is recreated.
 */
package org.dorrerio.mpq.mpq_android;

import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

public class MPQMainTabActivity extends FragmentActivity 
    implements TabHost.OnTabChangeListener , MPQGenDialogFragment.MPQGenDialogListener
{
    private static final String LOGTAG = "MPQMainTabActivity";
    
    // TabHost to do view tabs management
    protected TabHost mTabHost;
    // Keep a link to the current tab, associated with mTabHost and the current tag.
    private int mCurrentTab;
    private String mCurrentTabTag;

    private static final String BNDL_CURRENT_TAB = "current_tab";
    /**
     * Passed to the dialog as ARG_DIALOG_ID and handed back as dlgId, so the positive click knows
     * which table to fill.
     */
    private static final int DLG_GOALS = 0;
    private static final int DLG_INSTRUMENTS = 1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(LOGTAG," onCreate() 00");
        
        // Load default preferences values
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        

        // Restore saved state if available
        if (savedInstanceState != null)
        {
            Log.d(LOGTAG," onCreate() 10   savedInstance:" + savedInstanceState.size());
            // With no saved state, index 1 opens the list tab on first launch.
            mCurrentTab = savedInstanceState.getInt(BNDL_CURRENT_TAB); 
        }
        else
        {
            Log.d(LOGTAG," onCreate() 11   NO savedInstance");
            mCurrentTab = 1;
            
        }

        // View config
        setContentView(R.layout.activity_mpqmain);

        // Legacy tab management
        mTabHost = (TabHost) findViewById(R.id.TabHost01);
        // Tabs are added before the listener is registered and before setCurrentTab, so a
        // selection here can reach onTabChanged while mCurrentTabTag is still null, and that call
        // loads the tab's fragment through updateTab.
        setupTabs();
        mTabHost.setOnTabChangedListener(this);
        // Start with default tab
        mTabHost.setCurrentTab(mCurrentTab);
        // Recording the tag after the selection lets onTabChanged ignore later events for the tab
        // already shown.
        mCurrentTabTag = mTabHost.getCurrentTabTag();
        
        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Log.d(LOGTAG," onCreate() 99");
    }
    
    /**
     * These lifecycle overrides only call the superclass and log.
     */
    @Override
    protected void onResume()
    {
    	super.onResume();
        Log.d(LOGTAG," onResume()");
    }

    @Override
    protected void onPause()
    {
    	super.onPause();
        Log.d(LOGTAG," onPause()");
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
        Log.d(LOGTAG," onStop()");
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
        Log.d(LOGTAG," onDestroy()");
    }
    
    /**
     * Only the tab index is saved; onCreate reads it back under BNDL_CURRENT_TAB.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save UI state changes to the savedInstanceState.
        super.onSaveInstanceState(savedInstanceState);

        // Store the current tab selected.
        savedInstanceState.putInt(BNDL_CURRENT_TAB, mCurrentTab);

        Log.d(LOGTAG," onSaveInstanceState()");
    }

    @Override
    public void onTabChanged(String tabStr)
    {
        Log.d(LOGTAG, "onTabChanged() 00 tabStr="+tabStr+" mTabHost.currentTab: "+mTabHost.getCurrentTabTag()+ " mCurrentTabTag: " + mCurrentTabTag);
        // The check also stops re-entry: updateTab sets mCurrentTabTag before it calls
        // mTabHost.setCurrentTab, so the onTabChanged that call can trigger finds the same tag and
        // does nothing.
        if (!tabStr.equals(mCurrentTabTag)) 
        {
            // ARG_DETAIL_FLAG_CURRENT lets updateTab reuse an existing detail fragment.
            // ARG_DETAIL_FLAG_START would force a new one.
            updateTab(tabStr, SessionDetailFragment.ARG_DETAIL_FLAG_CURRENT);
        }
        Log.d(LOGTAG, "onTabChanged() 99");
    }

    // Fill the tab headers
    private void setupTabs() 
    {
        mTabHost.setup(); // you must call this before adding your tabs!
        // The order of these three calls fixes the indices 0, 1 and 2 that updateTab assigns to
        // mCurrentTab.
        mTabHost.addTab(newTab(getString(R.string.frag_tab0_summary), android.R.id.tabcontent));
        mTabHost.addTab(newTab(getString(R.string.frag_tab1_list), android.R.id.tabcontent));
        mTabHost.addTab(newTab(getString(R.string.frag_tab2_detail), android.R.id.tabcontent));
    }

    // Technical, create a new top Tab View
    private TabHost.TabSpec newTab(String tag, int tabContentViewId) 
    {
            // The tag and the visible label are the same localized string, so updateTab must
            // compare against the same resource strings.
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
            tabSpec.setIndicator(tag);
            // All tabs share android.R.id.tabcontent; what shows there is whichever fragment
            // updateTab last placed in it.
            tabSpec.setContent(tabContentViewId);
            return tabSpec;
    }

    // Implement a handler for the Practice button defined in XML
    public void onButtonPracticeClick(View v) 
    {
        Log.d(LOGTAG, "onButtonPracticeClick() 00");
        // ARG_DETAIL_FLAG_START always creates a fresh detail fragment.
        updateTab(getString(R.string.frag_tab2_detail), SessionDetailFragment.ARG_DETAIL_FLAG_START);
    }

	@Override
	public void onMPQGenDialogPositiveClick(DialogFragment pDialog, int dlgId)
	{
        Log.d(LOGTAG, "onMPQGenDialogPOS() 00");
	    // Reads the name and description fields from the layout the add-type dialog inflates; both
	    // menu paths that set a dialog id use the add type.
	    EditText editTextAddName = (EditText) pDialog.getDialog().findViewById(R.id.add_name);
	    EditText editTextAddDesc = (EditText) pDialog.getDialog().findViewById(R.id.add_desc);
	    String stringAddName = editTextAddName.getText().toString();
	    String stringAddDesc = editTextAddDesc.getText().toString();

	    // Differentiate the target table based on dialogId
	    
	    ContentValues newValues = new ContentValues();
	    
	    // DLG_GOALS (0) writes GOAL_NAME and GOAL_DESC to the goals URI, DLG_INSTRUMENTS (1)
	    // writes the instrument columns; any other id, such as the dialog's default -1, throws
	    // before anything is inserted. Empty text is inserted as it is.
	    if (DLG_GOALS == dlgId)
	    {
	    	newValues.put( SessionsDBProvider.SessionsDB.GOAL_NAME, stringAddName );
	    	newValues.put( SessionsDBProvider.SessionsDB.GOAL_DESC, stringAddDesc );
			getContentResolver().insert(SessionsDBProvider.SessionsDB.CONTENT_GOALS_URI, newValues);
	    }
	    else if (DLG_INSTRUMENTS == dlgId)
	    {
	    	newValues.put( SessionsDBProvider.SessionsDB.INSTRUMENT_NAME, stringAddName );
	    	newValues.put( SessionsDBProvider.SessionsDB.INSTRUMENT_DESC, stringAddDesc );
			getContentResolver().insert(SessionsDBProvider.SessionsDB.CONTENT_INSTRUMENTS_URI, newValues);
	    }
	    else
	    {
	        throw new IllegalArgumentException("onMPQGenDialogPositiveClick() Unknown DLG_ id: " + dlgId );
	    }

	    // Dismissed only after a successful insert; an unknown id throws first and leaves the
	    // dialog open.
	    pDialog.dismiss();
	}

	@Override
	public void onMPQGenDialogNegativeClick(DialogFragment dialog, int id)
	{
        Log.d(LOGTAG, "onMPQGenDialogNeg() 00 id: " + id);
	    dialog.dismiss();
	}

    
    //////////////////////////////////////////////////////////////////////
    // Menu Item boilerplate.

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.activity_mpqmain, menu);
        return true;
    }

    // Handle all menu items
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.d(LOGTAG, "onOptionsItemSelected() menu item: "+item.toString());

        // Every branch, including unknown items, falls through to return true, so no item is
        // passed to the superclass.
        switch ( item.getItemId() )
        {
        case R.id.menu_session_add:
            updateTab(getString(R.string.frag_tab2_detail), SessionDetailFragment.ARG_DETAIL_FLAG_START);
            break;
        case R.id.menu_goal_add:
        {
            // A fresh dialog is built on each selection; its type, title and id all travel in the
            // arguments bundle that onCreateDialog reads.
            MPQGenDialogFragment ldlg = new MPQGenDialogFragment();
            Bundle args = new Bundle();
            args.putInt(MPQGenDialogFragment.ARG_DIALOG_TYPE
                        , MPQGenDialogFragment.ARG_DIALOG_TYPE_ADD );
            args.putString(MPQGenDialogFragment.ARG_DIALOG_TITLE
                    , getString(R.string.dialog_mpqadd_title_goal ));
            args.putInt(MPQGenDialogFragment.ARG_DIALOG_ID, DLG_GOALS);
            ldlg.setArguments(args);

            // No target fragment set, so the dialog reports back to this Activity.
            ldlg.show(this.getSupportFragmentManager()
                      , getString(R.string.frag_dialog_gen));
            break;
        }
        case R.id.menu_instrument_add:
        {
            MPQGenDialogFragment ldlg = new MPQGenDialogFragment();
            Bundle args = new Bundle();
            args.putInt(MPQGenDialogFragment.ARG_DIALOG_TYPE
                        , MPQGenDialogFragment.ARG_DIALOG_TYPE_ADD );
            args.putString(MPQGenDialogFragment.ARG_DIALOG_TITLE
                    , getString(R.string.dialog_mpqadd_title_instrument ));
            args.putInt(MPQGenDialogFragment.ARG_DIALOG_ID, DLG_INSTRUMENTS);
            ldlg.setArguments(args);
            // Shown under the same fragment tag as the goal dialog; only the title and
            // DLG_INSTRUMENTS differ.
            ldlg.show(this.getSupportFragmentManager()
                      , getString(R.string.frag_dialog_gen));
            break;
        }
        case R.id.menu_settings:
            updatePreferences();
            break;
        default:
            // Do nothing.
            break;
        }

        // Handled, don't dispatch further
        return true;
    }

    /*
     * Update user preferences...
     */
    public void updatePreferences() {
        // Opens the settings screen as a separate activity; defaults were already loaded in
        // onCreate.
        Intent settingsActivity = new Intent(getBaseContext(), MPQSettings.class);
        this.startActivity(settingsActivity);
    }

    /**********************************************************************
     * Update to a new content display
     **********************************************************************/
    public void updateTab(String tabStr, long data)
    {
        Log.d(LOGTAG, "updateTab() 00 tabStr: "+tabStr+" :data: " + data + " mCurrentTabTag: "+mCurrentTabTag);
        // The tag is updated before the transaction and the TabHost sync, so the nested
        // onTabChanged fired by setCurrentTab below is ignored.
        if (!tabStr.equals(mCurrentTabTag)) 
        {
        	mCurrentTabTag = tabStr;
        } 
        // Use support library API
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction fmt = fm.beginTransaction();

        // It's the top container view holding this tab's content
        int tabContentViewId = android.R.id.tabcontent;
        // Each branch sets mCurrentTab to the index that setupTabs gave this tag.
        if (tabStr.equals(this.getString(R.string.frag_tab0_summary)))
        {
            mCurrentTab = 0;
            SessionsSummaryFragment lSumFrag = 
                (SessionsSummaryFragment)fm.findFragmentByTag(tabStr);
            // Reuses a fragment still known under this tag, else makes a new one; replace runs in
            // both cases.
            if (lSumFrag == null) 
            {
                lSumFrag = new SessionsSummaryFragment();
            }
            fmt.replace(tabContentViewId, lSumFrag, tabStr );
        }
        else if (tabStr.equals(this.getString(R.string.frag_tab1_list)))
        {
            mCurrentTab = 1;
            SessionsListFragment lListFrag = 
                (SessionsListFragment)fm.findFragmentByTag(tabStr);
            if (lListFrag == null) 
            {
                lListFrag = new SessionsListFragment();
            }
            fmt.replace(tabContentViewId, lListFrag, tabStr );
        }
        else if (tabStr.equals(this.getString(R.string.frag_tab2_detail)))
        {
            mCurrentTab = 2;
            Log.d(LOGTAG, "updateTab() 80 detail update tab");
            SessionDetailFragment lDetFrag = 
                (SessionDetailFragment)fm.findFragmentByTag(tabStr);
            // Reuse the existing fragment unless a new session is requested;
            // re-attach it if it was detached.
            if (lDetFrag != null && SessionDetailFragment.ARG_DETAIL_FLAG_START != data)
            {
                // A reused detail fragment is only re-attached if detached; if already attached
                // the transaction holds no step for it, and the commit below changes nothing for
                // this tab.
                if (lDetFrag.isDetached())
                {
                    fmt.attach(lDetFrag);
                    Log.d(LOGTAG, "updateTab() 86 detail re-ATTACHed");
                }
                else
                {
                    Log.d(LOGTAG, "updateTab() 88 DETAIL already attached");
                }
            }
            else
            {
                // Reached when no detail fragment exists or data is ARG_DETAIL_FLAG_START; for
                // example, the Practice button always lands here and replaces any current detail
                // fragment with a new one carrying that flag.
                lDetFrag = new SessionDetailFragment();
                Log.d(LOGTAG, "updateTab() 82 detail NEW fragment replace");
                Bundle args = new Bundle();
                args.putLong(SessionDetailFragment.ARG_DETAIL_FLAG, data);
                lDetFrag.setArguments(args);
                fmt.replace(tabContentViewId, lDetFrag, tabStr );
            }
        }
        else
        {
            Log.d(LOGTAG, "updateTab() 98 RAISING EXCEPTION");
            // Throwing before the commit leaves the transaction uncommitted and mCurrentTab
            // unchanged, though mCurrentTabTag already holds the unknown tag.
            throw new IllegalArgumentException("updateTab() tabStr: "+tabStr+" :data: " + data);
        }
            
        // Commit changes
        fmt.commit();

        // Example: choosing add-session while the list tab is shown sets mCurrentTab to 2 while
        // the TabHost is at 1, so setCurrentTab(2) runs and its onTabChanged returns at once
        // because the tag already matches.
        if ( mTabHost.getCurrentTab() != mCurrentTab )
        {
            // Needs to be synced with the TabHost
            mTabHost.setCurrentTab(mCurrentTab);
        }

        Log.d(LOGTAG, "updateTab() 99");
    }
    
}
