/*
 * Base for in-app store bridges: a subclass gets its Activity from Init and its portal from
 * SetGamePortal, implements RequestPurchaseProduct, and reports store and product availability and
 * purchase results to native code through the static native methods.
 */
package com.garlevex.android.coregame;

import android.app.Activity;

public abstract class OnlineStoreBase
{
	public Activity mActivity;

	protected GamePortalBase mGamePortal;

	public void SetGamePortal(GamePortalBase game_portal)
	{
		mGamePortal = game_portal;
	}

	protected static native void SetIAPAvailable(String store_name, boolean available);
	public static native void SetIAPProductAvailable(String store_name, String product_id, String product_display_name, String display_price, String description);
	protected static native void OnProductStatusChanged(String store_name, String product_id, String feedback_text, boolean success, String transaction_id);

	public void Init(Activity context)
	{
		mActivity = context;
	}

	/**
	 * Empty hooks for subclasses; the base holds nothing to free.
	 */
	public void OnDestroy()
	{
	}

	public void OnPause()
	{
	}

	public void OnResume()
	{
	}

	public void OnStop()
	{
	}

	abstract public void RequestPurchaseProduct(String product_id, String game_dev_payload_string);
}
