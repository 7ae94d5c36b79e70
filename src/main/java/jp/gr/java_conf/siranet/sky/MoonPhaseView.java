/*
 * Draws a moon phase as a dark gray disc with a lit region over it, shaped by the angle beta given
 * to setBeta. onDraw builds one Path from a half circle and a half ellipse whose half width is
 * r·cos(beta). A beta in [0, π) lights the right side, and any other value lights the left. Colors
 * go through the shared Storage night-mode setting on every draw.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MoonPhaseView extends View {
	private Storage storage;
	private Paint paint;
	private RectF bounds;
	private Path path;
	/**
	 * Phase angle in radians, 0 by default, where a equals r and the two halves cancel so nothing
	 * is lit.
	 */
	private double	beta;	

	public MoonPhaseView(Context context) {
		super(context);
		init(context,null,0);
	}

	public MoonPhaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs,0);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		storage = Storage.getInstance();
		paint = new Paint();
        paint.setStrokeWidth(0);
		paint.setAntiAlias(true);
		paint.setStyle(Style.FILL_AND_STROKE);
		setPaintColor(Color.WHITE);
		bounds = new RectF();
		path = new Path();
	}

	private void setPaintColor(int c) {
		if(storage.getNightMode()) c = AppUtil.toNightColor(c);
		paint.setColor(c);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth();
		float h = getHeight();
		// Radius is 30% of the smaller side; for a 200×100 view, r = 100·0.6/2 = 30.
		float r = ((w>h) ? h : w)*0.6f/2;
		// half width of the elliptical terminator
		double a = r*Math.cos(beta);
		setPaintColor(Color.DKGRAY);
		float x = w/2;
		float y = h/2;
		canvas.drawCircle(x, y, r, paint);
		setPaintColor(Color.WHITE);
		// lit area: one half circle closed by the terminator arc
		if(0.0<=beta && beta<Math.PI) {
			path.reset();
			bounds.set(x-r, y-r, x+r, y+r);
			path.addArc(bounds, -90, 180);
			// The ellipse half is swept opposite to the circle half, so under the default non-zero
			// winding fill it cuts out of it, leaving a crescent; for beta = π/3, a = 0.5r.
			if(a>=0) {
				bounds.set((float)(x-a), y-r, (float)(x+a), y+r);
				path.addArc(bounds, 90, -180);
			} else {
				// With a < 0 the ellipse half lies on the far side and is swept the same way, so
				// the two fill as a union, a gibbous shape.
				bounds.set((float)(x+a), y-r, (float)(x-a), y+r);
				path.addArc(bounds, 90, 180);
			}
		} else {
			path.reset();
			bounds.set(x-r, y-r, x+r, y+r);
			path.addArc(bounds, 90, 180);
			if(a>=0) {
				bounds.set((float)(x-a), y-r, (float)(x+a), y+r);
				path.addArc(bounds, -90, -180);
			} else {
				bounds.set((float)(x+a), y-r, (float)(x-a), y+r);
				path.addArc(bounds, -90, 180);
			}
		}
		canvas.drawPath(path, paint);
	}

	/**
	 * Only stores the angle; nothing here redraws, so the new phase appears on the next onDraw.
	 */
	public void setBeta(double beta) {
		this.beta = beta;
	}
}
