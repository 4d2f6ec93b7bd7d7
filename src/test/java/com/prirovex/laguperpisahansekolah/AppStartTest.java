/*
 * Starts the app under Robolectric and checks that the track list shows one row for each track in
 * the resources, reading each row through its visible text.
 */
package com.prirovex.laguperpisahansekolah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launchListsTheTracksOfTheResources() {
        Device d = Device.start();
        // The rows can appear after start returns, so the test waits up to 5000 ms for them before
        // it counts.
        d.await(() -> d.rows().size() == 3, 5000);
        List<View> rows = d.rows();
        assertEquals(3, rows.size());
        for (int i = 0; i < 3; i++) {
            // Rows keep the list order, so row 0 must contain "Track 1" and row 2 "Track 3".
            assertTrue(text(rows.get(i)).contains("Track " + (i + 1)));
        }
    }

    /**
     * Flattens a view tree into its visible text, one line per TextView. Children that are not
     * VISIBLE are skipped, so a row yields only what the user sees, and a view that is neither
     * kind yields "".
     */
    static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    sb.append(text(group.getChildAt(i)));
                }
            }
        }
        return sb.toString();
    }
}
