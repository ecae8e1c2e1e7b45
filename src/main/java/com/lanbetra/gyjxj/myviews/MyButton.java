/*
 * Button that draws its normal content and then a thin black line along its bottom edge as an
 * underline.
 */
package com.lanbetra.gyjxj.myviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

public class MyButton extends Button {

	private Paint mPaint=new Paint();
	
	/**
	 * The only constructor takes an AttributeSet, which suits inflation from layout XML.
	 */
	public MyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.BLACK);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// y is getHeight()-1 so the line falls on the last pixel row inside the view; at
		// getHeight() it would be clipped away.
		canvas.drawLine(0, getHeight()-1, getWidth()-1, getHeight()-1, mPaint);
	}

}
