package com.alrolix.android.push.stub;

import android.content.Context;

import com.alrolix.android.push.IPushExecutor;
import com.alrolix.android.push.ISetCallback;

import java.util.Set;

/**
 * Stand-in for the push service, which can't be had here: it keeps the alias and tags that it was
 * last given and answers the callback's onSuccess(alias).
 */
public class LocalPushExecutor implements IPushExecutor {
	
	private String mAlias;
	private Set<String> mTags;
	
	@Override
	public void init(Context ctx) {
	}
	
	@Override
	public void setAliasAndTags(String alias, Set<String> tagSet, ISetCallback callback) {
		mAlias = alias;
		mTags = tagSet;
		if (callback != null) {
			callback.onSuccess(alias);
		}
	}
	
	public String getAlias() {
		return mAlias;
	}
	
	public Set<String> getTags() {
		return mTags;
	}
}
