/*
 * Spinner that adds a thin black underline after its standard drawing, so the line sits on top of
 * the widget's content.
 */
package com.lanbetra.gyjxj.myviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Spinner;

public class MySpinner extends Spinner{

	private Paint mPaint=new Paint();
	
	public MySpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A STROKE paint at the default width draws a one-pixel hairline.
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.BLACK);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The line runs from x 0 to getWidth()-1 on the bottom pixel row, so it stays within the
		// view's bounds.
		canvas.drawLine(0, getHeight()-1, getWidth()-1, getHeight()-1, mPaint);
	}

}
