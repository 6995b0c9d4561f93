/*
 * Forwards each four-argument load call unchanged to the loader that BitmapEngine supplies;
 * enable() always reports true and init() does nothing.
 */
package com.alrolix.android.graphic;

import android.content.Context;
import android.view.View;

import com.alrolix.android.graphic.adaptee.BitmapLoaderStub;

/**
 * 兼容方式加载器<br>
 * 将加载请求原样转交给BitmapEngine提供的加载器处理。<br>
 */
public class BitmapHybirdLoader extends BitmapLoaderStub{
	private IBitmapLoader mLoadAdaptee;
	
	public BitmapHybirdLoader(){
		// Fetched once here, so this instance keeps the same delegate for its whole life.
		mLoadAdaptee = BitmapEngine.getAdaptee();
	}

	@Override
	public boolean enable() {
		return true;
	}

	@Override
	public void load(View targetView, String uri, DisplayOption option, ILoaderCallbak callbak) {
		mLoadAdaptee.load(targetView, uri, option, callbak);
	}

	@Override
	public void init(Context context) {
		
	}

}
