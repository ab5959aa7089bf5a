/*
 * Launches the main tab screen with no sessions added and checks its first state: the Sessions tab
 * is current, Summary and Detail tab specs exist, the Sessions tab holds a SessionsListFragment
 * with its list view, and both list totals read zero.
 */
package org.dorrerio.mpq.mpq_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class MPQMainTabActivityTest {

    @Test
    public void startsOnSessionsListBesideSummaryAndDetailTabs() {
        MPQHost host = new MPQHost();
        MPQMainTabActivity act = Robolectric.setupActivity(MPQMainTabActivity.class);
        host.deliver();

        assertEquals("Sessions", act.mTabHost.getCurrentTabTag());
        // Tab specs are read from the Robolectric TabHost shadow, which keeps the tabs there and
        // draws no tab strip.
        ShadowTabHost tabs = shadowOf(act.mTabHost);
        assertNotNull(tabs.getSpecByTag("Summary"));
        assertNotNull(tabs.getSpecByTag("Detail"));
        assertTrue(act.getSupportFragmentManager().findFragmentByTag("Sessions") instanceof SessionsListFragment);
        assertNotNull((ListView) act.findViewById(R.id.listview));
        // With no sessions the totals are zero milliseconds, which the title formats as
        // hours:minutes:seconds.
        assertEquals("Total Len: 00:00:00",
                ((TextView) act.findViewById(R.id.sessions_list_title_total_length)).getText().toString());
        assertEquals("Total Noise: 00:00:00",
                ((TextView) act.findViewById(R.id.sessions_list_title_total_noise)).getText().toString());
    }
}
