/*
 * Stand-in for the AdMob SDK's AdView. The ad service is not rebuilt: the view shows a plain
 * solid placeholder banner with the word "Ad", at the banner's size.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams((int) (adSize.getWidth() * density), (int) (adSize.getHeight() * density)));
        setBackgroundColor(Color.rgb(40, 40, 120));
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setVisibility(GONE);
    }

    /**
     * Shows the placeholder banner.
     */
    public void loadAd(AdRequest request) {
        setText("Ad");
        setVisibility(VISIBLE);
    }
}
