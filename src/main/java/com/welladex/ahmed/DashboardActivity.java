package com.welladex.ahmed;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Subclasses decide whether the action bar is hidden and whether a content ad is shown.
 */
public abstract class DashboardActivity extends AndromoRecyclerActivity {

    /**
     * Background image view.
     */
    private ImageView backgroundImage;

    /**
     * Index of this activity among the listed activity class names. Default to -1 indicating
     * not found.
     */
    int menuIndex = -1;

    /**
     * If the derived class wants to keep the action bar hidden for this activity, then this
     * method returns {@code true}.
     */
    protected abstract boolean hidesActionBar();

    /**
     * Tells whether this activity has a content ad.
     */
    protected abstract boolean hasContentAd();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Init base
        super.onCreate(savedInstanceState);
        // Check for "always hide action bar" flag
        if(hidesActionBar()) {
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } else {
            // Find the index of this activity among the listed activity class names
            if (menuIndex == -1) {
                String listedNames[] = getActivityClassNames();
                String className = this.getClass().getName();
                String packageName = getPackageName() + ".";
                int i = 0;
                for (String listedName : listedNames) {
                    // Listed names are relative to the package name, so the full class name must
                    // equal the package name, a dot and the entry.
                    if (className.equals(packageName + listedName)) {
                        break;
                    }
                    ++i;
                }
                // i reaches the array length only when the loop finished without a match.
                if(i>=listedNames.length) {
                    // Not in list
                    i = -1;
                }
                menuIndex = i;
            }
        }
        // Done after super.onCreate, so the view lookup happens after the base setup.
        if(hasContentAd()) {
            // Add content ad
            AdHelper.showContentAd(this, (LinearLayout) findViewById(
                    com.welladex.ahmed.R.id.contentAdLayout));
        }
        AdHelper.onActivityCreated();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate dashboard options menu
        MenuInflater inflater = getMenuInflater();
        if(inflater!=null) {
            inflater.inflate(com.welladex.ahmed.R.menu.dashboard_options_menu, menu);
        }

        // Add share action
        MenuItem shareMenu = menu.add(0, com.welladex.ahmed.R.id.share, 0, com.welladex.ahmed.R.string
                .options_menu_share);
        if(shareMenu!=null) {
            // The share item always stays in the action bar, with its own icon.
            shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareMenu.setIcon(com.welladex.ahmed.R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {

        // Call base
        super.onDestroy();

        // Release the background image drawables
        if (backgroundImage != null) {
            // Clears both drawables so the destroyed activity's image view no longer references
            // them.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            // Clear image view reference
            backgroundImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        if(item.getItemId()==com.welladex.ahmed.R.id.share) {
            startActivity(ShareIntents.createShareIntent(this));
            return true;
        }
        if(MenuActions.handleMenuItem(this, item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
