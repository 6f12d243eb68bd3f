/*
 * Puts one banner ad into a given layout: Init creates, attaches and loads it once, and Close
 * detaches it so Init can build another.
 */
package com.garlevex.android.coregame;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class InAppAds
{
	AdView mAdView = null;
	String mAdId;
	
	public void Init(Activity context, ViewGroup parent_layout, String ad_id)
	{
		if (mAdView == null)
		{
			mAdId = ad_id;
			// With a null layout nothing is built, so a later Init may still try.
			if (parent_layout != null)
			{		
				mAdView = new AdView(context, AdSize.BANNER, mAdId);
				parent_layout.addView(mAdView);
				mAdView.loadAd(new AdRequest());
			}
		}
	}
	
	public void Close()
	{
		if (mAdView != null)
		{
			ViewGroup parent_view = (ViewGroup)mAdView.getParent();
			parent_view.removeView(mAdView);
			mAdView = null;
		}
	}
}
