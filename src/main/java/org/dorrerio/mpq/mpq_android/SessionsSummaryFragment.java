package org.dorrerio.mpq.mpq_android;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Summary tab: the practice minutes of the most recent sessions as a bar chart, oldest on the
 * left, above the Practice button that the layout wires to the activity.
 */
public class SessionsSummaryFragment extends Fragment implements
    LoaderManager.LoaderCallbacks <Cursor>
{
	private static final String LOGTAG = "SessionsSummaryFragment";
	private static final int LDR_RECENT = 4;
	private static final int RECENT_SESSIONS = 7;
	private static final int BAR_COLOR = 0xFF1565C0;

	private MPQMainTabActivity mAct;
	private LinearLayout mChart;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mAct = (MPQMainTabActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_sessionssummary, container, false);
		mChart = (LinearLayout) v.findViewById(R.id.recent_practice_chart);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		getLoaderManager().initLoader(LDR_RECENT, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] lproj = new String[] {
				BaseColumns._ID,
				SessionsDBProvider.SessionsDB.PRACTICE_LENGTH_TOTAL
		};
		// Newest first, so LIMIT keeps the most recent sessions.
		return new CursorLoader(mAct,
				SessionsDBProvider.SessionsDB.CONTENT_PRACTICES_URI,
				lproj,
				null,
				null,
				"practice_date_stamp DESC, _id DESC LIMIT " + RECENT_SESSIONS);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> aLoader, Cursor data) {
		mChart.removeAllViews();
		// The provider hands back null for an empty table, which leaves the chart empty.
		if (null == data) {
			Log.d(LOGTAG, "onLoadFinished() 02 - no sessions");
			return;
		}
		int[] lminutes = new int[data.getCount()];
		int lmax = 0;
		// The rows come newest first; the oldest goes to the left.
		for (int lpos = 0; lpos < lminutes.length; lpos++) {
			data.moveToPosition(lpos);
			int lmin = SessionsDBProvider.SessionsDB.longSessionMinInt(data.getLong(1));
			lminutes[lminutes.length - 1 - lpos] = lmin;
			lmax = Math.max(lmax, lmin);
		}
		int lchartHeight = mChart.getLayoutParams().height;
		for (int lmin : lminutes) {
			View lbar = new View(mAct);
			int lheight = (0 == lmax) ? 0 : lchartHeight * lmin / lmax;
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, lheight, 1);
			lp.setMargins(4, 0, 4, 0);
			lbar.setBackgroundColor(BAR_COLOR);
			mChart.addView(lbar, lp);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> aLoader) {
		mChart.removeAllViews();
	}
}
