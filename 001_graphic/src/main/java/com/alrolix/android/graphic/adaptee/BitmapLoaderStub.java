/*
 * Lets a concrete loader supply only the full four-argument load, since every shorter overload
 * here funnels into it. A subclass must therefore cope with null options, a null callback, or
 * both.
 */
package com.alrolix.android.graphic.adaptee;

import android.view.View;

import com.alrolix.android.graphic.DisplayOption;
import com.alrolix.android.graphic.IBitmapLoader;
import com.alrolix.android.graphic.ILoaderCallbak;

/**
 * 加载器基类<br>
 * 较短的加载方法都转交给完整的load(View, String, DisplayOption, ILoaderCallbak)，缺少的参数传null。<br>
 */
public abstract class BitmapLoaderStub implements IBitmapLoader {

	@Override
	public void load(View view, String url) {
		load(view, url, null, null);
	}

	@Override
	public void load(View view, String url, ILoaderCallbak callbak) {
		load(view, url, null, callbak);
	}

	@Override
	public void load(View view, String url, DisplayOption options) {
		load(view, url, options, null);
	}
}
