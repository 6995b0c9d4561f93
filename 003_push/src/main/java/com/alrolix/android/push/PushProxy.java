package com.alrolix.android.push;

import android.content.Context;

/**
 * 推送代理<br>
 * 持有应用传入的推送执行器，别名设置都经由它完成。<br>
 */
public class PushProxy {
	
	private static IPushExecutor sExecutor;
	
	/**
	 * 保存推送执行器并初始化
	 * @param ctx		上下文
	 * @param executor	应用提供的推送执行器
	 */
	public static void init(Context ctx, IPushExecutor executor) {
		sExecutor = executor;
		executor.init(ctx);
	}
	
	/**
	 * 设置推送别名，结果通过回调返回
	 * @param alias		别名
	 * @param callback	设置回调
	 */
	public static void setAlias(String alias, ISetCallback callback) {
		// init must run first, because until then sExecutor is null. Tags are always passed as
		// null.
		sExecutor.setAliasAndTags(alias, null, callback);
	}
}
