/*
 * Robolectric tests for DashboardActivity as MainActivity and two nested subclasses use it. Each
 * test builds an activity through setup(), which runs it up to the resumed state, and then reads
 * its views, menu or fields. The subclasses override the hooks hidesActionBar and hasContentAd to
 * reach branches that MainActivity does not. The two span-count tests idle the main looper first,
 * because the recycler's width and column count are only known after a layout pass.
 */
package com.welladex.ahmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    /**
     * Hides the action bar and turns the content ad off. It must be public and static so
     * Robolectric can create it by reflection with no enclosing test instance.
     */
    public static class HiddenBarActivity extends DashboardActivity {
        @Override
        protected boolean hidesActionBar() {
            return true;
        }

        @Override
        protected boolean hasContentAd() {
            return false;
        }
    }

    /**
     * Shows the bar again but keeps the parent's no-ad setting; the test expects its menuIndex to
     * be -1, while MainActivity's is 0.
     */
    public static class UnlistedActivity extends HiddenBarActivity {
        @Override
        protected boolean hidesActionBar() {
            return false;
        }
    }

    /**
     * Every test here finds the grid under the same id; this gives null if the layout has no such
     * view.
     */
    private static RecyclerView recycler(DashboardActivity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    @Test
    public void launcherShowsGridAndAdPlaceholder() {
        // setPackage limits resolution to this app, so the next assertion checks that the
        // manifest's launcher entry is MainActivity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.welladex.ahmed");
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        RecyclerView recycler = recycler(activity);
        assertTrue(recycler instanceof DetachingRecyclerView);
        assertTrue(recycler.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertEquals(1, recycler.getAdapter().getItemCount());
        LinearLayout ad = activity.findViewById(R.id.contentAdLayout);
        // The first child of the ad layout is the placeholder TextView that AdHelper adds.
        assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void actionBarHiddenAndMenuIndex() {
        HiddenBarActivity hidden = Robolectric.buildActivity(HiddenBarActivity.class).setup().get();
        assertFalse(hidden.getSupportActionBar().isShowing());
        assertEquals(0, Robolectric.buildActivity(MainActivity.class).setup().get().menuIndex);
        assertEquals(-1, Robolectric.buildActivity(UnlistedActivity.class).setup().get().menuIndex);
    }

    @Test
    public void shareStartsChooserAndHomeGoesToMenuActions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shadow returns the menu built in onCreateOptionsMenu, so a null here would mean the
        // share item was never inflated.
        MenuItem share = shadowOf(activity).getOptionsMenu().findItem(R.id.share);
        assertNotNull(share.getIcon());
        assertTrue(activity.onOptionsItemSelected(share));
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, so the send intent is
        // read from there.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_TEXT));

        // A RoboMenuItem with the home id stands in for the Up button; handling it is expected to
        // finish the activity.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "w1600dp-h1200dp-xlarge-land-mdpi")
    public void largeScreenSpanCountFollowsWidth() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the pending layout, without which the width read next would still be 0.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = recycler(activity);
        // At mdpi one dp is one pixel, so the w1600dp qualifier gives a 1600 px wide grid.
        assertEquals(1600, recycler.getWidth());
        // A 1200 px upright screen with 3 columns aims at 400 px: a 1600 px view gets 4.
        assertEquals(4, ((ColumnGridLayoutManager) recycler.getLayoutManager()).getSpanCount());
    }

    @Test
    public void normalScreenKeepsRequestedSpanCount() {
        // Default qualifiers give a normal screen, where the column count stays at COLUMNS.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AndromoRecyclerActivity.COLUMNS,
                ((ColumnGridLayoutManager) recycler(activity).getLayoutManager()).getSpanCount());
    }

    @Test
    public void destroyDropsAdapter() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView recycler = recycler(controller.get());
        assertNotNull(recycler.getAdapter());
        // Lifecycle steps run in the order Android uses; the recycler was fetched before destroy,
        // so reading it afterwards shows that onDestroy cleared its adapter.
        controller.pause().stop().destroy();
        assertNull(recycler.getAdapter());
    }
}
