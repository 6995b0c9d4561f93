package com.alrolix.android.graphic;

import android.content.Context;
import android.view.View;

/**
 * 网络图片加载器接口<br>
 * 统一封装网络图片加载行为的公共接口。<br>
 * <br>
 * 主要提供：<br>
 * 	1、带加载回调的加载方法<br>
 *  2、加载器是否生效的状态查询<br>
 *  3、可选的显示配置<br>
 */
public interface IBitmapLoader {
	/**
	 * 返回加载器是否生效
	 * @return		加载器生效条件
	 */
	boolean enable();
	
	/**
	 * 加载网络图片<br>
	 * @param view					需要加载的View容器
	 * @param url					需要加载的网络图片地址
	 */
	void load(View view, String url);
	
	/**
	 * 加载网络图片，不使用DisplayOption
	 * @param view		传入的目标视图
	 * @param url		传入的加载地址
	 * @param callbak	传入的加载回调
	 */
	void load(View view, String url, ILoaderCallbak callbak);
	
	/**
	 * 加载网络图片，不使用回调
	 * @param view		传入的目标视图
	 * @param url		传入的加载地址
	 * @param options	加载配置
	 */
	void load(View view, String url, DisplayOption options);
	
	/**
	 * 加载网络图片
	 * @param view		需要加载的View容器
	 * @param url		需要加载的网络图片地址
	 * @param options	图片显示配置
	 * @param callbak	加载回调
	 */
	void load(View view, String url, DisplayOption options, ILoaderCallbak callbak);
	
	/**
	 * 初始化方法，对加载器相关的全局配置。<br>
	 * @param context	上下文
	 */
	void init(Context context);
}
