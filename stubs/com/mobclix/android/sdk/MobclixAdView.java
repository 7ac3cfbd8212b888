/*
 * Stand-in for the Mobclix SDK, which is not available here: a plain banner View that fetches nothing;
 * a load answers its listener on the main looper.
 */
package com.mobclix.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class MobclixAdView extends View {

	private final int width;
	private final int height;
	private MobclixAdViewListener listener;

	public MobclixAdView(Context context, int width, int height) {
		super(context);
		this.width = width;
		this.height = height;
	}

	public void a(MobclixAdViewListener listener) {
		this.listener = listener;
	}

	public void d() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.a(MobclixAdView.this);
				}
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(width, height);
	}
}
