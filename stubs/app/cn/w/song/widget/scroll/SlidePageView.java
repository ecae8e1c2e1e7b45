// A stand-in for the third-party SlidePageView widget (cn.w.song.widget.scroll), which no
// registry serves: a small working replacement with the members the app uses.
package cn.w.song.widget.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Shows its child views (from the layout) as pages side by side, one page filling the view at a
 * time. A horizontal swipe longer than a quarter of the width moves to the next or previous
 * page; a shorter one springs back.
 */
public class SlidePageView extends ViewGroup {

	/** Hears each page change with the new position and page view. */
	public interface OnPageViewChangedListener {
		void OnPageViewChanged(int currPagePosition, View currPageView);
	}

	private final Scroller scroller;
	private final int touchSlop;
	private OnPageViewChangedListener listener;
	private int currPagePosition = 0;
	private float downX;
	private float downY;
	private float lastX;
	private boolean dragging = false;

	public SlidePageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnPageViewChangedListener(OnPageViewChangedListener listener) {
		this.listener = listener;
	}

	/** Shows the page at position (clamped to the pages there are). */
	public void setCurrPagePosition(int position) {
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		changePage(clamp(position));
		scrollTo(currPagePosition * getWidth(), 0);
	}

	private int clamp(int position) {
		return Math.max(0, Math.min(position, getChildCount() - 1));
	}

	private void changePage(int position) {
		if (position == currPagePosition) {
			return;
		}
		currPagePosition = position;
		if (listener != null) {
			listener.OnPageViewChanged(position, getChildAt(position));
		}
	}

	/** Animates to the page at position. */
	private void snapTo(int position) {
		changePage(clamp(position));
		int dx = currPagePosition * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx), 400));
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidth, childHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		if (scroller.isFinished()) {
			scrollTo(currPagePosition * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// A mostly horizontal move beyond the touch slop becomes a page drag.
			float dx = Math.abs(ev.getX() - downX);
			if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
				dragging = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			downX = lastX = ev.getX();
			downY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			// Follows the finger, without going past the first or the last page.
			int max = Math.max(0, (getChildCount() - 1) * getWidth());
			int x = getScrollX() + (int) (lastX - ev.getX());
			scrollTo(Math.max(0, Math.min(x, max)), 0);
			lastX = ev.getX();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float moved = ev.getActionMasked() == MotionEvent.ACTION_UP ? ev.getX() - downX : 0;
			int threshold = getWidth() / 4;
			if (moved < -threshold) {
				snapTo(currPagePosition + 1);
			} else if (moved > threshold) {
				snapTo(currPagePosition - 1);
			} else {
				snapTo(currPagePosition);
			}
			dragging = false;
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
