/*
 * Stacks a menu view under a content view in one FrameLayout and opens the menu by sliding the
 * content right with setTranslationX, leaving mBehindOffset pixels of it on screen. moveContent is
 * the single place that moves the content; it shows the menu only while the content is shifted,
 * and dispatchDraw derives the dimming and shadow from the same translation. With touch mode 1,
 * onInterceptTouchEvent records each down point and decides when to take a gesture from the
 * children, and onTouchEvent drags the content and snaps it open or shut on release. setMenu and
 * setContent must both run before the view is first measured or drawn.
 */
package com.drarenex.slidingmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds a menu behind the content. With the full-screen touch mode, a horizontal swipe on the
 * content moves it right to show the menu and left to hide it, and a tap on the content that is
 * still in view hides it.
 */
public class SlidingMenu extends FrameLayout {
	private View mMenu = null;
	private View mContent = null;
	private int mTouchModeAbove = 0;
	/** How much of the content stays in view while the menu is open, in pixels. */
	private int mBehindOffset = 0;
	private Drawable mShadowDrawable = null;
	private int mShadowWidth = 0;
	private float mFadeDegree = 0;
	private final int mTouchSlop;
	/**
	 * Taken at every ACTION_DOWN in onInterceptTouchEvent, which the framework calls for each
	 * down, and read by onTouchEvent for the rest of that gesture.
	 */
	private float mDownX, mDownY, mStartX;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setContent(View view) {
		mContent = view;
		addView(view);
	}

	/** The menu stays behind the content, hidden until the content moves aside. */
	public void setMenu(View view) {
		mMenu = view;
		mMenu.setVisibility(View.INVISIBLE);
		addView(view, 0);
	}

	/** 0 puts the menu on the left, the only side there is. */
	public void setMode(int mode) {
		if (mode != 0) {
			throw new IllegalArgumentException("only the left menu (0) is supported");
		}
	}

	/** 1 lets a swipe anywhere on the content move it; any other mode leaves touches alone. */
	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	/** The menu is dimmed by this fraction while closed, and less as it opens. */
	public void setFadeDegree(float f) {
		mFadeDegree = f;
		invalidate();
	}

	public void showContent() {
		moveContent(0);
	}

	private int getMenuWidth() {
		return getWidth() - mBehindOffset;
	}

	/**
	 * invalidate makes dispatchDraw run again, because the fade and shadow are drawn there from
	 * the translation.
	 */
	private void moveContent(float left) {
		mContent.setTranslationX(left);
		mMenu.setVisibility(left > 0 ? View.VISIBLE : View.INVISIBLE);
		invalidate();
	}

	/**
	 * The menu's right margin is set to mBehindOffset before FrameLayout measures, so a menu
	 * filling the frame comes out exactly getMenuWidth wide.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		((LayoutParams) mMenu.getLayoutParams()).rightMargin = mBehindOffset;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int left = (int) mContent.getTranslationX();
		if (left > 0) {
			canvas.save();
			canvas.clipRect(0, 0, left, getHeight());
			// Alpha runs from 255 × mFadeDegree near closed down to 0 when fully open: with
			// mFadeDegree 0.35, a 900-pixel menu and the content at 450, it is (int) (255 × 0.35 ×
			// 0.5) = 44.
			canvas.drawColor(Color.argb((int) (255 * mFadeDegree * (1 - left / (float) getMenuWidth())), 0, 0, 0));
			canvas.restore();
			if (mShadowDrawable != null) {
				mShadowDrawable.setBounds(left - mShadowWidth, 0, left, getHeight());
				mShadowDrawable.draw(canvas);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mTouchModeAbove != 1) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				mStartX = mContent.getTranslationX();
				// While the menu is open, the content in view takes the whole gesture.
				return mStartX > 0 && mDownX >= mStartX;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(ev.getX() - mDownX);
				// Takes the drag once it passes the slop and is more sideways than upright: with a
				// slop of 16, a move of 20 across and 5 down is taken, while 20 across and 30 down
				// stays with the child.
				return dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
			default:
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mTouchModeAbove != 1) {
			return false;
		}
		float dx = ev.getX() - mDownX;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				// Clamped between 0 and getMenuWidth: from closed, a drag of 300 on a 900-pixel
				// menu leaves the content at 300.
				moveContent(Math.max(0, Math.min(getMenuWidth(), mStartX + dx)));
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A swipe to the right opens the menu; a swipe to the left or a tap closes it.
				moveContent(dx > mTouchSlop ? getMenuWidth() : 0);
				break;
			default:
				break;
		}
		return true;
	}
}
