package com.alrolix.android.push.receive;

/**
 * 推送消息体
 */
public class PushBody {
}
