package com.alrolix.android.sync;

/**
 * 同步全部数据空类
 *
 */
public class SyncAll {
}
