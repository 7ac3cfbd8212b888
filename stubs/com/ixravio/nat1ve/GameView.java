/*
 * Stand-in for the native game engine's view, which is not available here: a View that shows the
 * screen bitmap it is given.
 */
package com.ixravio.nat1ve;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class GameView extends View {

	private final Bitmap screen;

	public GameView(Context context, int width, int height, Bitmap screen, int depth) {
		super(context);
		this.screen = screen;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(screen.getWidth(), screen.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(screen, 0, 0, null);
	}
}
