/*
 * Stand-in for the AdMob SDK, which is not available here: a plain banner View that fetches nothing;
 * a load answers its listener on the main looper.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {

	private final AdSize size;
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String publisherId) {
		super(activity);
		this.size = size;
		setBackgroundColor(Color.LTGRAY);
	}

	public void a(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.d(AdView.this);
				}
			}
		});
	}

	public void a(AdListener listener) {
		this.listener = listener;
	}

	public void a() {
		listener = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(size.width, size.height);
	}
}
