package com.alrolix.android.sync;

/**
 * @ClassName: SyncServiceEnum
 * @Description: 同步请求的服务名枚举类
 */
public enum SyncServiceEnum {
    // 同步多个表的数据
    SYNC_TABLES,

    // 同步指定表的新增或修改数据
    DATASYNC_REQUEST,

    // 提交指定表的数据
    SUBMIT_TABLE_FILE
}
