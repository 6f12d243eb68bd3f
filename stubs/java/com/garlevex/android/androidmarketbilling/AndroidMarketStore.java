/*
 * Stand-in for Android Market in-app billing, a billing service that is not rebuilt. Every
 * purchase answers unpaid; only SetProductPaid, which a test calls, makes a product paid.
 */
package com.garlevex.android.androidmarketbilling;

import android.app.Activity;
import android.util.Log;

import com.garlevex.android.coregame.OnlineStoreBase;

import java.util.HashSet;
import java.util.Set;

public class AndroidMarketStore extends OnlineStoreBase
{
	static final String STORE_NAME = "android_market";

	private final Set<String> mPaidProducts = new HashSet<String>();

	public void SetProductPaid(String product_id)
	{
		mPaidProducts.add(product_id);
	}

	@Override
	public void Init(Activity context)
	{
		super.Init(context);
		SetIAPAvailable(STORE_NAME, true);
	}

	@Override
	public void RequestPurchaseProduct(String product_id, String game_dev_payload_string)
	{
		boolean paid = mPaidProducts.contains(product_id);
		Log.d(STORE_NAME, "purchase " + product_id + (paid ? " paid" : " unpaid"));
		OnProductStatusChanged(STORE_NAME, product_id, paid ? "Purchased" : "Purchase not completed", paid, game_dev_payload_string);
	}

	@Override
	public void OnPause()
	{
		Log.d(STORE_NAME, "pause");
	}

	@Override
	public void OnResume()
	{
		Log.d(STORE_NAME, "resume");
	}

	@Override
	public void OnStop()
	{
		Log.d(STORE_NAME, "stop");
	}

	@Override
	public void OnDestroy()
	{
		Log.d(STORE_NAME, "destroy");
	}
}
