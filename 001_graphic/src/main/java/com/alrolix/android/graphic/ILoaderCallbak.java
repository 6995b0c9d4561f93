/*
 * Receives the outcome of one load, keyed by its url, with the error on failure.
 */
package com.alrolix.android.graphic;

/**
 * 加载回调的接口
 *
 */
public interface ILoaderCallbak {
	void loadSuccess(String url);
	void loadFailure(String url, Throwable throwable);
}
