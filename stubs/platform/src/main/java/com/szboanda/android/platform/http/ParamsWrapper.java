package com.szboanda.android.platform.http;

import org.xutils.http.RequestParams;

/**
 * Stands in for the platform library's ParamsWrapper: the parameters of one xUtils request.
 */
public class ParamsWrapper extends RequestParams {

    public ParamsWrapper(String uri) {
        super(uri);
    }
}
