/*
 * Static helpers the tests use to act on MPQMainTabActivity as a person would. position maps a
 * session's row id to its list position by item id, and row, clickRow and contextItem all go
 * through it, so they throw AssertionError when the session has no row. touch builds multi-pointer
 * MotionEvents and tap sends a down and up pair sharing one down time.
 */
package org.dorrerio.mpq.mpq_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** What a person does on the screens: start the app, read a text, pick a row or a menu item. */
final class Ui {

    /**
     * Private so the holder of static helpers is never instantiated.
     */
    private Ui() {
    }

    static MPQMainTabActivity start(MPQHost host) {
        MPQMainTabActivity act = Robolectric.setupActivity(MPQMainTabActivity.class);
        host.deliver();
        return act;
    }

    static String text(MPQMainTabActivity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    static void click(MPQMainTabActivity act, int id) {
        act.findViewById(id).performClick();
    }

    static int position(MPQMainTabActivity act, long rowId) {
        ListView list = (ListView) act.findViewById(R.id.listview);
        for (int pos = 0; pos < list.getCount(); pos++) {
            // Compares adapter item ids, so rowId is the session's database id, not a position.
            if (list.getItemIdAtPosition(pos) == rowId) {
                return pos;
            }
        }
        throw new AssertionError("no list row for session " + rowId);
    }

    /** The texts of the list row of the session. */
    static String row(MPQMainTabActivity act, long rowId) {
        ListView list = (ListView) act.findViewById(R.id.listview);
        // Builds a fresh row view with nothing to recycle, so the row need not be on screen.
        View v = list.getAdapter().getView(position(act, rowId), null, list);
        return ((TextView) v.findViewById(R.id.list_date_stamp)).getText() + " | "
                + ((TextView) v.findViewById(R.id.list_length_total)).getText() + " | "
                + ((TextView) v.findViewById(R.id.list_length_noise)).getText();
    }

    static void clickRow(MPQMainTabActivity act, long rowId) {
        ListView list = (ListView) act.findViewById(R.id.listview);
        // A null view is passed; the list's item click handling gets the position and the row id.
        list.performItemClick(null, position(act, rowId), rowId);
    }

    /**
     * Long-presses the session's row and picks an item of the context menu that opens; returns
     * the menu's title.
     */
    static String contextItem(MPQMainTabActivity act, int itemId, long rowId) {
        ListView list = (ListView) act.findViewById(R.id.listview);
        int pos = position(act, rowId);
        // getChildAt counts only visible children, so the position is shifted by the first visible
        // one; Robolectric shows the context menu as an AlertDialog, taken on the next line.
        list.showContextMenuForChild(list.getChildAt(pos - list.getFirstVisiblePosition()));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                items.performItemClick(null, i, 0);
                return shadowOf(menu).getTitle().toString();
            }
        }
        throw new AssertionError("no context menu item " + itemId);
    }

    /** A touch event of the pointers at xs, for a gesture that began at down. */
    static void touch(View v, long down, int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow argument order, 0, 1 and so on, so each x keeps its pointer
            // across events of one gesture.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            // Every pointer sits at y = 60.
            coords[i].y = 60;
        }
        // downTime is the gesture start and eventTime is now; pointer count is xs.length, with
        // zero meta and button state, precision 1 and zero device, edge, source and flags.
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs.length,
                props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static void tap(View v, float x) {
        // Both events share this down time so they form one gesture.
        long down = SystemClock.uptimeMillis();
        touch(v, down, MotionEvent.ACTION_DOWN, x);
        touch(v, down, MotionEvent.ACTION_UP, x);
    }
}
