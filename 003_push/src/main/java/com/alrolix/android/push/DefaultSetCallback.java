/*
 * Ignores alias success and failure results, and reacts only to timeouts by scheduling a delayed
 * retry.
 */
package com.alrolix.android.push;

import android.os.Handler;

public class DefaultSetCallback implements ISetCallback {
	
	private Handler mDelayHandler;
	
	@Override
	public void onSuccess(String alias) {
	}
	
	@Override
	public void onTimeout(final String alias) {
		if (mDelayHandler == null) {
			// Created on the first timeout and bound to the calling thread's Looper.
			mDelayHandler = new Handler();
		}
		
		// Retry setting the alias after one minute
		mDelayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Passes this same callback, so another timeout schedules another retry.
				PushProxy.setAlias(alias, DefaultSetCallback.this);
			}
		}, 60 * 1000);
	}
	
	@Override
	public void onFailuer(int code, String error) {
	}
	
}
