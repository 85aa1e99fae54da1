/*
 * Draws a vertical index strip of "#" then A to Z in equal slices of the view's height, and
 * reports the letter under the finger to an optional listener while pressed or dragged.
 */
package com.briritra.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MyLetterListView extends View {

	private static final String LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	private Paint paint = new Paint();

	public MyLetterListView(Context context) {
		super(context);
	}

	public MyLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyLetterListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With 27 letters in a 540px-tall view each slice is 20px, and text size is 80% of that.
		float singleHeight = (float) getHeight() / LETTERS.length();
		paint.setColor(Color.GRAY);
		paint.setAntiAlias(true);
		paint.setTextSize(singleHeight * 0.8f);
		for (int i = 0; i < LETTERS.length(); i++) {
			String letter = String.valueOf(LETTERS.charAt(i));
			// The baseline sits at the bottom of slice i, and x centres the letter's measured
			// width.
			canvas.drawText(letter, (getWidth() - paint.measureText(letter)) / 2, singleHeight * (i + 1), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// With y=105 in a 540px view, 105/540*27 = 5.25 truncates to 5, the letter "E"; positions
		// far outside the view fall outside 0 to 26 and are filtered below.
		int index = (int) (event.getY() / getHeight() * LETTERS.length());
		if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
				&& index >= 0 && index < LETTERS.length() && onTouchingLetterChangedListener != null) {
			onTouchingLetterChangedListener.onTouchingLetterChanged(String.valueOf(LETTERS.charAt(index)));
		}
		// Returning true for every action keeps the MOVE events of the gesture coming.
		return true;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}
}
