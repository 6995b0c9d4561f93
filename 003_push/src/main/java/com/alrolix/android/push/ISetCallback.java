/*
 * Reports an alias request's outcome: success, timeout, or failure with an error code.
 */
package com.alrolix.android.push;

public interface ISetCallback {
	
	void onSuccess(String alias);
	
	void onTimeout(String alias);
	
	void onFailuer(int errorCode, String error);
}
