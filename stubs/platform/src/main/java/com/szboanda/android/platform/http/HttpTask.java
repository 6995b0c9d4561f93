package com.szboanda.android.platform.http;

import android.app.ProgressDialog;
import android.content.Context;

import org.xutils.x;

/**
 * Stands in for the platform library's HttpTask: POST requests through xUtils.
 */
public class HttpTask {
    private final Context context;
    private final String message;
    private int timeOut;

    public HttpTask() {
        this(null, null);
    }

    public HttpTask(Context context) {
        this(context, null);
    }

    /**
     * @param message shown in a progress dialog while an asynchronous request runs
     */
    public HttpTask(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    /**
     * @param timeOut the connect timeout in milliseconds
     */
    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    /**
     * Posts on the calling thread.
     *
     * @return the answer parsed into cls, or null when the request or the parsing fails
     */
    public <T> T sendRequest(ParamsWrapper params, Class<T> cls) {
        applyTimeOut(params);
        try {
            return x.http().postSync(params, cls);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts in the background; the processor is called on the main thread.
     */
    public <T> void executePost(ParamsWrapper params, boolean showProgress, ResponseProcessor<T> processor) {
        applyTimeOut(params);
        if (context != null && showProgress) {
            ProgressDialog dialog = new ProgressDialog(context);
            dialog.setMessage(message);
            dialog.show();
            processor.setProgress(dialog);
        }
        x.http().post(params, processor);
    }

    private void applyTimeOut(ParamsWrapper params) {
        if (timeOut > 0) {
            params.setConnectTimeout(timeOut);
        }
    }
}
