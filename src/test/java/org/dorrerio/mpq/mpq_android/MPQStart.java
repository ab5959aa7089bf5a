package org.dorrerio.mpq.mpq_android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The start: launches MPQMainTabActivity in the host, draws its screen into target/mpq-start.png
 * and prints the texts on it. Robolectric keeps the tabs in its TabHost shadow and draws no tab
 * strip, so the tab labels are printed from there. Run with: mvn -B test -Dtest=MPQStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MPQStart {

    @Test
    public void start() throws Exception {
        MPQHost host = new MPQHost();
        MPQMainTabActivity act = Robolectric.setupActivity(MPQMainTabActivity.class);
        host.deliver();
        View root = act.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/mpq-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to target/mpq-start.png; its texts:");
        ShadowTabHost tabs = shadowOf(act.mTabHost);
        StringBuilder line = new StringBuilder("  Tabs:");
        for (int id : new int[] {R.string.frag_tab0_summary, R.string.frag_tab1_list, R.string.frag_tab2_detail}) {
            String label = shadowOf(tabs.getSpecByTag(act.getString(id))).getIndicatorLabel();
            line.append(label.equals(act.mTabHost.getCurrentTabTag()) ? " [" + label + "]" : " " + label);
        }
        System.out.println(line);
        printTexts(root);
    }

    private static void printTexts(View v) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
