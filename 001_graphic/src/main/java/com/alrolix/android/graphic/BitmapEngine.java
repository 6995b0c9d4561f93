/*
 * Keeps one loader for the whole process, starting as an XUtilsBitmapLoader; getAdaptee returns
 * whichever loader setAdaptee stored last, so a swap reaches every later caller.
 */
package com.alrolix.android.graphic;

import com.alrolix.android.graphic.adaptee.XUtilsBitmapLoader;

/**
 * 图片加载引擎<br>
 * 持有实际执行加载的加载器，默认为基于xUtils的加载器。<br>
 */
public class BitmapEngine {
	private static IBitmapLoader sAdaptee = new XUtilsBitmapLoader();
	
	/**
	 * 获取当前的加载器
	 * @return		当前的加载器
	 */
	public static IBitmapLoader getAdaptee() {
		return sAdaptee;
	}
	
	/**
	 * 替换加载器，只影响之后创建的BitmapHybirdLoader
	 * @param adaptee	新的加载器
	 */
	public static void setAdaptee(IBitmapLoader adaptee) {
		sAdaptee = adaptee;
	}
}
