/*
 * EditText that draws a thin black line along its bottom edge after its normal text and
 * background.
 */
package com.lanbetra.gyjxj.myviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

public class MyTextEdit extends EditText {
	
	private Paint mPaint=new Paint();
	
	/**
	 * Only the XML-style constructor exists, so code must pass an AttributeSet to build this view.
	 */
	public MyTextEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.BLACK);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// super.onDraw runs first, so the underline is painted over the text field rather than
		// hidden beneath it.
		super.onDraw(canvas);
		canvas.drawLine(0, getHeight()-1, getWidth()-1, getHeight()-1, mPaint);
	}

}
