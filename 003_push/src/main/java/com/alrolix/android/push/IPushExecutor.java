/*
 * Contract for a push backend: initialisation with a Context, and alias-and-tag registration
 * reported through ISetCallback.
 */
package com.alrolix.android.push;

import android.content.Context;

import java.util.Set;

public interface IPushExecutor {
	
	void init(Context ctx);
	
	void setAliasAndTags(String alias, Set<String> tagSet, ISetCallback callback);
}
