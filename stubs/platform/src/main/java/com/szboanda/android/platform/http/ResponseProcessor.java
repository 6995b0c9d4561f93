package com.szboanda.android.platform.http;

import android.app.Dialog;

import org.xutils.common.Callback;

/**
 * Stands in for the platform library's ResponseProcessor: an xUtils callback whose success is
 * handed to onSuccessTyped, and which dismisses the request's progress dialog when it finishes.
 */
public abstract class ResponseProcessor<T> implements Callback.CommonCallback<T> {
    private Dialog progress;

    void setProgress(Dialog progress) {
        this.progress = progress;
    }

    public abstract void onSuccessTyped(T result);

    @Override
    public void onSuccess(T result) {
        onSuccessTyped(result);
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        ex.printStackTrace();
    }

    @Override
    public void onCancelled(CancelledException cex) {
    }

    @Override
    public void onFinished() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }
}
