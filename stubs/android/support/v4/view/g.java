/*
 * Stand-in for the support library's menu item helper, kept under the short name that the screens
 * call: b starts a menu item's refresh spinner, a ends it.
 */
package android.support.v4.view;

import android.view.MenuItem;

import com.mivorio.dev450419.app822831.R;

public class g {

    /** Ends the spinner: the item shows its icon or title again. */
    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }

    /** Starts the spinner: an indeterminate progress bar stands in the item's place. */
    public static MenuItem b(MenuItem item) {
        return item.setActionView(R.layout.refresh_progress);
    }
}
