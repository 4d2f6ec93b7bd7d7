// Stand-in for the support library's MenuItemCompat under its shrunk name android.support.v4.view.g:
// b(item) shows an indeterminate progress in place of the item's action, a(item) takes it away.
package android.support.v4.view;

import android.view.MenuItem;
import android.widget.ProgressBar;

import com.prirovex.laguperpisahansekolah.AndromoApplication;

public final class g {
    public static MenuItem b(MenuItem item) {
        return item.setActionView(new ProgressBar(AndromoApplication.getContext()));
    }

    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }
}
