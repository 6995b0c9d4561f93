/*
 * Loads an image from a url through xUtils and reports the outcome. An ImageView is bound so the
 * library draws into it, while any other View receives the finished drawable as its background.
 * The optional callbak hears success or failure, along with the url.
 */
package com.alrolix.android.graphic.adaptee;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.alrolix.android.graphic.DisplayOption;
import com.alrolix.android.graphic.ILoaderCallbak;

import org.xutils.common.Callback;
import org.xutils.x;

/**
 * 基于xUtils图片加载的加载器<br>
 * ImageView显示为图片，其他View设置为背景。<br>
 */
public class XUtilsBitmapLoader extends BitmapLoaderStub {

	@Override
	public boolean enable() {
		return true;
	}

	@Override
	public void load(final View view, final String url, DisplayOption options, final ILoaderCallbak callbak) {
		Callback.CommonCallback<Drawable> callback = new Callback.CommonCallback<Drawable>() {
			@Override
			public void onSuccess(Drawable result) {
				// ImageViews were already filled by bind, so only other views need the drawable
				// set by hand.
				if (!(view instanceof ImageView)) {
					view.setBackground(result);
				}
				if (callbak != null) {
					callbak.loadSuccess(url);
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				if (callbak != null) {
					callbak.loadFailure(url, ex);
				}
			}

			// A cancelled load reaches neither callbak method, so a caller waiting on one gets no
			// answer.
			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onFinished() {
			}
		};
		if (view instanceof ImageView) {
			x.image().bind((ImageView) view, url, callback);
		} else {
			x.image().loadDrawable(url, null, callback);
		}
	}

	@Override
	public void init(Context context) {
		// Only the application context is used, so any Context works; the cast requires it to be
		// an Application.
		x.Ext.init((Application) context.getApplicationContext());
	}
}
