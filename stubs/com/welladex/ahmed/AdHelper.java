/*
 * The placeholder is 50 dp tall and is added last in the layout; onActivityCreated does nothing
 * here.
 */
package com.welladex.ahmed;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the app's ad service, which is not rebuilt here: a content ad is a plain
 * placeholder, a solid grey bar with the word "Ad".
 */
public class AdHelper {

    public static void showContentAd(Activity activity, LinearLayout layout) {
        TextView ad = new TextView(activity);
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.DKGRAY);
        ad.setHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
        layout.addView(ad);
    }

    public static void onActivityCreated() {
    }
}
