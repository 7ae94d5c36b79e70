/*
 * A RelativeLayout that counts touch-downs per calendar day in static fields shared by every
 * instance, and starts intercepting touches from its children once that count exceeds a threshold;
 * setters overwrite the shared state directly.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.util.Date;

public class CustomRelativeLayout extends RelativeLayout {
	static int touchNum = 0;
	static int threshold = 10;
	static String lastDate = null;

	public CustomRelativeLayout(Context context) {
		super(context);
		init(context, null, 0);
	}

	public CustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public CustomRelativeLayout(final Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
	}

	// Counts touch-downs per day; once the count passes the threshold, touches are intercepted.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// The day key is a yyyyMMdd string, so a null lastDate also mismatches and the first
			// touch-down ever starts the count at 1.
			final String now = (String) DateFormat.format("yyyyMMdd", new Date());
			if (!now.equals(lastDate)) {
				touchNum = 0;
				lastDate = now;
			}
			touchNum++;
		}
		// With threshold 10, the 11th touch-down of a day returns true, and so does every later
		// event that day, including moves and ups.
		return touchNum > threshold;
	}

	public void setTouchNum(int num) {
		touchNum = num;
	}

	public int getTouchNum() {
		return touchNum;
	}

	public void setThreshold(int threshold) {
		CustomRelativeLayout.threshold = threshold;
	}

	public int getThreshold() {
		return threshold;
	}

	/**
	 * A value unequal to today's key makes the next touch-down reset the count to zero.
	 */
	public void setAdTouchLastDate(String s) {
		lastDate = s;
	}

	public String getLastDate() {
		return lastDate;
	}
}
