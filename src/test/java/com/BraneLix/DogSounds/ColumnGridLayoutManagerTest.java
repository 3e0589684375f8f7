package com.BraneLix.DogSounds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Attaches a RecyclerView twice as wide as the screen; returns the span count before layout,
     * then after it.
     */
    private static int[] spanCountsInDoubleWidthView() {
        Activity activity = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        // Twice the screen width, so the count after layout follows the view's width, not the
        // screen's.
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(
                2 * DeviceUtils.getScreenWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT));
        // Read before idling: until layout runs, the count passed to the constructor stands.
        int beforeLayout = layoutManager.getSpanCount();
        shadowOf(Looper.getMainLooper()).idle();
        return new int[] {beforeLayout, layoutManager.getSpanCount()};
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletPicksColumnsFromWidthsAfterLayout() {
        // The ideal column is half the screen's shorter side (720 px); a view two screens wide
        // (1920 px) fits five such columns.
        int[] counts = spanCountsInDoubleWidthView();
        assertEquals(2, counts[0]);
        assertEquals(5, counts[1]);
    }

    @Test
    public void phoneKeepsTheGivenCount() {
        // With the default phone qualifiers, the given count of 2 holds even in a double-width
        // view.
        assertEquals(2, spanCountsInDoubleWidthView()[1]);
    }
}
