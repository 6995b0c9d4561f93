/*
 * Builds a sync request aimed at the service url of DataSyncManager's current config and copies
 * every resident entry into the query string. A null resident map adds nothing, and the manager
 * must already hold a config.
 */
package com.alrolix.android.sync;

import com.szboanda.android.platform.http.ParamsWrapper;

import java.util.Map;

/**
 * 同步请求参数，发往同步配置的服务地址，并携带配置中的常驻参数
 *
 */
public class DataSyncParams extends ParamsWrapper {

    public DataSyncParams() {
        super(DataSyncManager.getInstance().getParamConfig().getServiceUrl());
        Map<String, String> resident = DataSyncManager.getInstance().getParamConfig().getResident();
        if (resident != null) {
            for (Map.Entry<String, String> entry : resident.entrySet()) {
                addQueryStringParameter(entry.getKey(), entry.getValue());
            }
        }
    }
}
