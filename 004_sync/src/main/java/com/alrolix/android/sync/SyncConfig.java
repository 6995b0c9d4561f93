/*
 * Holds the settings given to DataSyncManager.init: service URL, a string map, user id, password
 * and org id. Each setter returns this, so a config can be built in one chained expression.
 * SyncSubmitManager stamps queued items with the user and org id, and its submit does nothing
 * while the user id is empty.
 */
package com.alrolix.android.sync;

import java.util.Map;

/**
 * 同步时的参数配置
 *
 */
public class SyncConfig {
    private String serviceUrl;
    private Map<String, String> resident;
    private String userId;
    private String password;
    private String orgid;

    public String getServiceUrl() {
        return serviceUrl;
    }

    public SyncConfig setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
        return this;
    }

    public Map<String, String> getResident() {
        return resident;
    }

    public SyncConfig setResident(Map<String, String> resident) {
        this.resident = resident;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public SyncConfig setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public SyncConfig setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getOrgid() {
        return orgid;
    }

    public SyncConfig setOrgid(String orgid) {
        this.orgid = orgid;
        return this;
    }

}
