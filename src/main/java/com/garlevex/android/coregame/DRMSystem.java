/*
 * Base for a licence check: Init stores the activity and callback, and a subclass's DoCheck
 * reports busy state and then success, failure or error through that callback. By default the exit
 * button reads Exit and neither retries nor purchases are allowed.
 */
package com.garlevex.android.coregame;

import android.app.Activity;

/**
 * A licence checking system. It reports the result of DoCheck through its callback.
 */
public abstract class DRMSystem
{
	public interface DRMSystemCallback
	{
		public void OnDRMStartBusy(String message);
		public void OnDRMStopBusy();
		public void OnDRMCheckSuccess();
		public void OnDRMCheckFailure(String error_string);
		public void OnDRMCheckError(String error_string);
	}

	protected Activity mActivity;
	protected DRMSystemCallback mCallback;

	public void Init(Activity activity, DRMSystemCallback callback)
	{
		mActivity = activity;
		mCallback = callback;
	}

	public abstract void DoCheck();

	public String GetExitButtonText()
	{
		return "Exit";
	}

	public boolean AllowRetries()
	{
		return false;
	}

	public boolean AllowPurchases()
	{
		return false;
	}
}
