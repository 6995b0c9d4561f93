/*
 * Result type passed to HttpTask.sendRequest. Its HttpResponse annotation names
 * SyncResponseProcessor as the parser, and it keeps that processor for callers.
 */
package com.alrolix.android.sync;

import org.xutils.http.annotation.HttpResponse;

/**
 * 接收同步数据返回
 *
 */
@HttpResponse(parser = SyncResponseProcessor.class)
public class DataSyncResponse {
    SyncResponseProcessor mProcessor;

    public DataSyncResponse(SyncResponseProcessor processor) {
        this.mProcessor = processor;
    }

    public SyncResponseProcessor getProcessor() {
        return mProcessor;
    }

}
