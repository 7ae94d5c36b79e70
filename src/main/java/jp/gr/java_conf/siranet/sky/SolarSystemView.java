/*
 * Renders a top-down, rotatable and zoomable map of the solar system on a View, and places an
 * earth-centered inset in the upper-right square. Each onDraw re-reads the shared Storage
 * singleton for the sky model, date, zoom, pan offset and display flags, then updates the sky to
 * that date. Body positions are rotated by the drag-controlled rotation and tilt, then projected
 * orthographically to the screen by dropping z. Pinch gestures change the zoom in Storage, drags
 * change rotation and tilt, and both trigger a redraw.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Draws the orbits of the planets and comets, with an earth-centered inset in the upper right.
 */
public class SolarSystemView extends View {

	/**
	 * Scratch vectors reused every frame. rotateZ/rotateX change them in place, so each one is
	 * reloaded from a body or an orbit point before it is rotated.
	 */
	Astronomy.Vector3 point, prevPoint, bodyPoint;
	private Paint paint;
	private Path path;
	private RectF viewRect;

	private SkyModel	sky;
	/**
	 * Zoom factor written through to Storage; the projection reads it back from there, not from
	 * this field.
	 */
	float scale = 0.8f;
	private float	originX = 0f;
	private float	originY = 0f;
	/**
	 * Drag-controlled view angles in radians. Tilt is kept within 0 to π/2 by onScroll.
	 */
	private double rotation = 0;
	private double tilt = 0;
	private Storage storage;

	private ScaleGestureDetector scaleDetector;
	private	 GestureDetector	gestureDetector;
	/**
	 * Taken from the display metrics, not from the view's measured size. Field initializers run
	 * after super(context, attrs), so getContext() is already set here.
	 */
	final int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
	final int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
	float	density = AppUtil.getDensity(getContext());

	boolean iauName;
	private boolean bigFont;
	boolean rtl;

	/**
	 * World units to screen pixels: the screen center plus x scaled by half the width and the
	 * zoom, plus the pan offset. With width 1080, scale 0.8, x=1 and no offset, the result is
	 * 540+432=972.
	 */
	private float toScreenX(double x) {
		return screenWidth / 2f + (float)x * screenWidth / 2f * storage.getSolarSystemViewScale() + storage.getOriginX();
	}

	/**
	 * Maps earth-relative coordinates into the inset. Its center is at (3/4·width, 1/4·width), and
	 * one moon distance spans 5/8 of the inset's half-width. With width 1080, x=moon.distance
	 * lands at 810+168.75=978.75.
	 */
	private float toPlanetViewX(double x) {
		return screenWidth * 3f / 4f + (float)x / (float)sky.moon.distance * screenWidth / 4f  * 5f / 8f;
	}

	/**
	 * The y scale also uses screenWidth, so both axes share pixels per unit. The sign is flipped
	 * because screen y grows downward.
	 */
	private float toScreenY(double y) {
		return screenHeight / 2f - (float)y * screenWidth / 2f * storage.getSolarSystemViewScale() + storage.getOriginY();
	}

	private float toPlanetViewY(double y) {
		return screenWidth * 1f / 4f - (float)y / (float)sky.moon.distance * screenWidth / 4f * 5f / 8f;
	}

	/**
	 * Adding half of (ascent+descent) centers the text vertically on y, because ascent is
	 * negative. In RTL mode with local names, the label is right-aligned on the left side of the
	 * point; otherwise it starts offset+3 px to the right.
	 */
	private void drawLabel(Canvas canvas, String s, float x, float y, int offset) {
		double w = paint.measureText(s);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		if (rtl && !iauName) {
			canvas.drawText(s, x - (float)w - (offset + 3), y - (metrics.ascent + metrics.descent) / 2, paint);
		} else {
			canvas.drawText(s, x + offset + 3, y - (metrics.ascent + metrics.descent) / 2, paint);
		}
	}

	/**
	 * Only colorIndex picks the color; magnitude is unused. Low values give bluish tones, high values reddish.
	 */
	private int bodyColor(double colorIndex, double magnitude) {
		int	r, g, b;
		// Bands are checked in ascending order, so the first upper bound that the index falls
		// below wins. For example, 0.65 gives (0xff,0xff,0x80).
		if (colorIndex < -0.3) {
			r = 0x80;
			g = 0x80;
			b = 0xff;
		} else if (colorIndex < -0.1) {
			r = 0xc0;
			g = 0xc0;
			b = 0xff;
		} else if (colorIndex < 0.25) {
			r = 0xff;
			g = 0xff;
			b = 0xff;
		} else if (colorIndex < 0.52) {
			r = 0xff;
			g = 0xff;
			b = 0xc0;
		} else if (colorIndex < 0.75) {
			r = 0xff;
			g = 0xff;
			b = 0x80;
		} else if (colorIndex < 1.15) {
			r = 0xff;
			g = 0xc0;
			b = 0x80;
		} else {
			r = 0xff;
			g = 0x80;
			b = 0x80;
		}
		return Color.argb(255, r, g, b);
	}

	public SolarSystemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {

		storage = Storage.getInstance();
		sky = storage.getSolarSystemSky();

		paint = new Paint();
		viewRect = new RectF();
		path = new Path();
		prevPoint = new Astronomy.Vector3();
		point = new Astronomy.Vector3();
		// Each new view resets the stored zoom to the initial 0.8.
		storage.setSolarSystemViewScale(scale);
		bodyPoint = new Astronomy.Vector3();
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				scale *= detector.getScaleFactor();
				storage.setSolarSystemViewScale(scale);
				// This is the same as originX *= factor: the pan offset scales with the zoom, so
				// the point at the screen center stays centered.
				originX += originX * (detector.getScaleFactor() - 1);
				originY += originY * (detector.getScaleFactor() - 1);
				storage.setOriginX(originX);
				storage.setOriginY(originY);
				SolarSystemView.this.invalidate();
				return true;
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
			}
		});

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				super.onLongPress(e);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// The two negations cancel: a drag across the full screen width adds π/4 to
				// rotation. A full-width vertical drag changes tilt by π/2, and the clamps below
				// keep it between edge-on and face-on.
				rotation -= -distanceX / (double)screenWidth / 2. * Math.PI / 2.;
				tilt	+= distanceY / (double)screenWidth / 2. * Math.PI;
				if (tilt < 0) tilt = 0;
				if (tilt > Math.PI / 2) tilt = Math.PI / 2;
				SolarSystemView.this.invalidate();
				return true;
			}

			@Override
			public boolean onDown(MotionEvent event) {
				// Returning true consumes ACTION_DOWN, so this view keeps getting the rest of the
				// gesture.
				return true;
			}
		});
	}

	/**
	 * All paint colors go through here so that night mode converts every one of them.
	 */
	private void setPaintColor(int color) {
		if (storage.getNightMode()) {
			paint.setColor(AppUtil.toNightColor(color));
		} else {
			paint.setColor(color);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Storage is re-read on every frame, so changes made elsewhere show up on the next
		// invalidate. sky.update must run before any position is read.
		storage = Storage.getInstance();
		sky = storage.getSolarSystemSky();
		Calendar calendar = storage.getSolarSystemCalendar();
		Date date = calendar.getTime();
		iauName = storage.getIAUName();
		bigFont = storage.getBigFontSize();
		rtl = storage.getRTL();
		sky.update(date);

		paint.setStrokeWidth(1);
		paint.setAntiAlias(true);
		paint.setTextSize((float)(bigFont ? 1.5 : 1) * 25 * density);
		// viewRect starts as the full screen for off-screen culling. The inset code below
		// overwrites it, so it has to be reset on each frame.
		viewRect.set(0, 0, screenWidth, screenHeight);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		CelestialBody body = sky.sun;
		int color = bodyColor(body.colorIndex, body.magnitude);
		setPaintColor(color);
		// The sun sits at the origin, which rotation and tilt leave fixed, so it is drawn without
		// transforming.
		canvas.drawCircle(toScreenX(0), toScreenY(0), 10, paint);
		drawLabel(canvas, iauName ? sky.sun.iauName : sky.sun.localName, toScreenX(0), toScreenY(0), 10);
		body = sky.earth;
		color = bodyColor(body.colorIndex, body.magnitude);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		setPaintColor(color);
		bodyPoint.setXyz(sky.earth.x, sky.earth.y, sky.earth.z);
		bodyPoint.rotateZ(-rotation);
		bodyPoint.rotateX(-tilt);
		canvas.drawCircle(toScreenX(bodyPoint.x), toScreenY(bodyPoint.y), 10, paint);
		drawLabel(canvas, iauName ? sky.earth.iauName : sky.earth.localName, toScreenX(bodyPoint.x), toScreenY(bodyPoint.y), 10);

		paint.setStyle(Paint.Style.STROKE);
		setPaintColor(Color.argb(128, 255, 255, 255));
		path.reset();
		// The orbit is drawn as 90 chords of 4° each. A segment is drawn only when at least one
		// endpoint is inside the screen rectangle.
		sky.earth.computeEllipticAt(0, prevPoint);
		prevPoint.rotateZ(-rotation);
		prevPoint.rotateX(-tilt);
		for (int i = 1; i < 90; i++) {
			sky.earth.computeEllipticAt(360. * i / 90., point);
			point.rotateZ(-rotation);
			point.rotateX(-tilt);
			float x1 = toScreenX(prevPoint.x);
			float y1 = toScreenY(prevPoint.y);
			float x2 = toScreenX(point.x);
			float y2 = toScreenY(point.y);
			if (viewRect.contains(x1, y1) || viewRect.contains(x2, y2))
				canvas.drawLine(x1, y1, x2, y2, paint);
			prevPoint.copyFrom(point);
		}
		// Closing chord from the last sampled point back to angle 0.
		sky.earth.computeEllipticAt(0, point);
		point.rotateZ(-rotation);
		point.rotateX(-tilt);
		float x1 = toScreenX(prevPoint.x);
		float y1 = toScreenY(prevPoint.y);
		float x2 = toScreenX(point.x);
		float y2 = toScreenY(point.y);
		if (viewRect.contains(x1, y1) || viewRect.contains(x2, y2))
			canvas.drawLine(x1, y1, x2, y2, paint);

		// Each planet repeats the earth procedure: a filled disc and label, then its 90-chord
		// closed orbit.
		for (Planet planet : sky.planets) {
			body = planet;
			color = bodyColor(body.colorIndex, body.magnitude);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			setPaintColor(color);
			bodyPoint.setXyz(planet.x, planet.y, planet.z);
			bodyPoint.rotateZ(-rotation);
			bodyPoint.rotateX(-tilt);
			canvas.drawCircle(toScreenX(bodyPoint.x), toScreenY(bodyPoint.y), 10, paint);
			drawLabel(canvas, iauName ? planet.iauName : planet.localName, toScreenX(bodyPoint.x), toScreenY(bodyPoint.y), 10);

			paint.setStyle(Paint.Style.STROKE);
			setPaintColor(Color.argb(128, 255, 255, 255));
			path.reset();
			planet.computeEllipticAt(0, prevPoint);
			prevPoint.rotateZ(-rotation);
			prevPoint.rotateX(-tilt);
			for (int i = 1; i < 90; i++) {
				planet.computeEllipticAt(360. * i / 90., point);
				point.rotateZ(-rotation);
				point.rotateX(-tilt);
				float fromX = toScreenX(prevPoint.x);
				float fromY = toScreenY(prevPoint.y);
				float toX = toScreenX(point.x);
				float toY = toScreenY(point.y);
				if (viewRect.contains(fromX, fromY) || viewRect.contains(toX, toY))
					canvas.drawLine(fromX, fromY, toX, toY, paint);
				prevPoint.copyFrom(point);
			}
			planet.computeEllipticAt(0, point);
			point.rotateZ(-rotation);
			point.rotateX(-tilt);
			float fromX = toScreenX(prevPoint.x);
			float fromY = toScreenY(prevPoint.y);
			float toX = toScreenX(point.x);
			float toY = toScreenY(point.y);
			if (viewRect.contains(fromX, fromY) || viewRect.contains(toX, toY))
				canvas.drawLine(fromX, fromY, toX, toY, paint);
		}

		// When showComet is off, no comets are drawn. Comets are fixed green discs of radius 5,
		// not colored by bodyColor.
		if (storage.showComet)
		for (Comet comet : sky.comets) {
			color = Color.argb(255, 0, 255, 0);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			setPaintColor(color);
			bodyPoint.setXyz(comet.x, comet.y, comet.z);
			bodyPoint.rotateZ(-rotation);
			bodyPoint.rotateX(-tilt);
			canvas.drawCircle(toScreenX(bodyPoint.x), toScreenY(bodyPoint.y), 5, paint);
			drawLabel(canvas, iauName ? comet.iauName : comet.localName, toScreenX(bodyPoint.x), toScreenY(bodyPoint.y), 5);

			paint.setStyle(Paint.Style.STROKE);
			setPaintColor(Color.argb(128, 255, 255, 255));
			path.reset();
			double e = comet.eccentricity;
			// The eccentricity picks the curve: below 1, a closed ellipse sampled in 1000 steps
			// for smoother long orbits; above 1, an open hyperbola; exactly 1, an open parabola.
			// The open curves get no closing chord.
			if (e < 1) {
				comet.computeEllipticAt(0, prevPoint);
				prevPoint.rotateZ(-rotation);
				prevPoint.rotateX(-tilt);
				for (int i = 1; i < 1000; i++) {
					comet.computeEllipticAt(360. * i / 1000., point);
					point.rotateZ(-rotation);
					point.rotateX(-tilt);
					float fromX = toScreenX(prevPoint.x);
					float fromY = toScreenY(prevPoint.y);
					float toX = toScreenX(point.x);
					float toY = toScreenY(point.y);
					if (viewRect.contains(fromX, fromY) || viewRect.contains(toX, toY))
						canvas.drawLine(fromX, fromY, toX, toY, paint);
					prevPoint.copyFrom(point);
				}
				comet.computeEllipticAt(0, point);
				point.rotateZ(-rotation);
				point.rotateX(-tilt);
				float fromX = toScreenX(prevPoint.x);
				float fromY = toScreenY(prevPoint.y);
				float toX = toScreenX(point.x);
				float toY = toScreenY(point.y);
				if (viewRect.contains(fromX, fromY) || viewRect.contains(toX, toY))
					canvas.drawLine(fromX, fromY, toX, toY, paint);
			} else if (e > 1) {
				// Parameter -0.2 to 0.2 in steps of 0.002, about 200 chords.
				double theta = -0.2;
				comet.computeHyperbolicAt(theta, prevPoint);
				prevPoint.rotateZ(-rotation);
				prevPoint.rotateX(-tilt);
				while (theta <= 0.2) {
					comet.computeHyperbolicAt(theta, point);
					point.rotateZ(-rotation);
					point.rotateX(-tilt);
					float fromX = toScreenX(prevPoint.x);
					float fromY = toScreenY(prevPoint.y);
					float toX = toScreenX(point.x);
					float toY = toScreenY(point.y);
					if (viewRect.contains(fromX, fromY) || viewRect.contains(toX, toY))
						canvas.drawLine(fromX, fromY, toX, toY, paint);
					prevPoint.copyFrom(point);
					theta += 0.002;
				}
			} else {
				// True anomaly from -150° to 150° in 2° steps, 150 chords.
				double theta = Math.toRadians(-150);
				comet.computeParabolicAt(theta, prevPoint);
				prevPoint.rotateZ(-rotation);
				prevPoint.rotateX(-tilt);
				while (theta <= Math.toRadians(150)) {
					comet.computeParabolicAt(theta, point);
					point.rotateZ(-rotation);
					point.rotateX(-tilt);
					float fromX = toScreenX(prevPoint.x);
					float fromY = toScreenY(prevPoint.y);
					float toX = toScreenX(point.x);
					float toY = toScreenY(point.y);
					if (viewRect.contains(fromX, fromY) || viewRect.contains(toX, toY))
						canvas.drawLine(fromX, fromY, toX, toY, paint);
					prevPoint.copyFrom(point);
					theta += Math.toRadians(2);
				}
			}
		}

		// earth-centered inset in the upper right quarter
		setPaintColor(Color.argb(128, 0x00, 0x00, 0x00));

		// The inset is a square of side width/2 in the top-right corner. A translucent black fill
		// dims the map behind it before the white border is drawn.
		viewRect.set(screenWidth / 2, 0, screenWidth, screenWidth / 2);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(viewRect, paint);
		paint.setStyle(Paint.Style.STROKE);
		setPaintColor(Color.argb(128, 255, 255, 255));
		canvas.drawRect(viewRect, paint);

		// Direction of the sun-to-earth vector in the ecliptic plane. It orients the phase halves
		// of both earth and moon.
		double earthAngle = Math.atan2(sky.earth.y, sky.earth.x);

		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);

		// Clipping to the inset keeps the thick orbit line from spilling outside the square.
		// restore() removes the clip again.
		canvas.save();
		viewRect.set(screenWidth / 2, 0, screenWidth, screenWidth / 2);
		canvas.clipRect(viewRect);

		setPaintColor(Color.argb(128, 255, 255, 255));
		path.reset();
		sky.earth.computeEllipticAt(0, prevPoint);
		// Orbit points are shifted by earth's position, so earth sits at the inset center. No
		// rotation or tilt is applied in the inset. The orbit uses 1800 chords of 0.2° each.
		for (int i = 1; i < 1800; i++) {
			sky.earth.computeEllipticAt(360. * i / 1800., point);
			float fromX = toPlanetViewX(prevPoint.x - sky.earth.x);
			float fromY = toPlanetViewY(prevPoint.y - sky.earth.y);
			float toX = toPlanetViewX(point.x - sky.earth.x);
			float toY = toPlanetViewY(point.y - sky.earth.y);
			if (viewRect.contains(fromX, fromY) || viewRect.contains(toX, toY))
				canvas.drawLine(fromX, fromY, toX, toY, paint);
			prevPoint.copyFrom(point);
		}
		sky.earth.computeEllipticAt(0, point);
		float fromX = toPlanetViewX(prevPoint.x - sky.earth.x);
		float fromY = toPlanetViewY(prevPoint.y - sky.earth.y);
		float toX = toPlanetViewX(point.x - sky.earth.x);
		float toY = toPlanetViewY(point.y - sky.earth.y);
		if (viewRect.contains(fromX, fromY) || viewRect.contains(toX, toY))
			canvas.drawLine(fromX, fromY, toX, toY, paint);
		canvas.restore();

		paint.setStrokeWidth(0);

		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.save();
		// Rotating by -earthAngle turns the arc's 0° direction away from the sun, so the gray half
		// (-90° to 90°) is the night side and the colored half (90° to 270°) faces the sun.
		canvas.rotate((float)-Math.toDegrees(earthAngle), toPlanetViewX(0), toPlanetViewY(0));
		setPaintColor(Color.argb(255, 0x80, 0x80, 0x80));
		viewRect.set(toPlanetViewX(0) - 20,  toPlanetViewY(0) - 20, toPlanetViewX(0) + 20,  toPlanetViewY(0) + 20);
		canvas.drawArc(viewRect, -90, 180, true, paint);
		body = sky.earth;
		color = bodyColor(body.colorIndex, body.magnitude);
		setPaintColor(color);
		viewRect.set(toPlanetViewX(0) - 20,  toPlanetViewY(0) - 20, toPlanetViewX(0) + 20,  toPlanetViewY(0) + 20);
		canvas.drawArc(viewRect, 90, 180, true, paint);
		canvas.restore();
		// Labels are drawn after restore() so the text is not rotated.
		drawLabel(canvas, iauName ? sky.earth.iauName : sky.earth.localName, toPlanetViewX(0), toPlanetViewY(0), 20);

		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.save();
		// The moon reuses earth's sun direction, so its lit half faces the same way as earth's.
		float sunAngle = (float)-Math.toDegrees(earthAngle);
		canvas.rotate(sunAngle, toPlanetViewX(sky.moon.posX - sky.earth.x), toPlanetViewY(sky.moon.posY - sky.earth.y));
		setPaintColor(Color.argb(255, 0x80, 0x80, 0x80));
		viewRect.set(toPlanetViewX(sky.moon.posX - sky.earth.x) - 15, toPlanetViewY(sky.moon.posY - sky.earth.y) - 15, toPlanetViewX(sky.moon.posX - sky.earth.x) + 15, toPlanetViewY(sky.moon.posY - sky.earth.y) + 15);
		canvas.drawArc(viewRect, -90, 180, true, paint);
		body = sky.moon;
		color = bodyColor(body.colorIndex, body.magnitude);
		setPaintColor(color);
		viewRect.set(toPlanetViewX(sky.moon.posX - sky.earth.x) - 15, toPlanetViewY(sky.moon.posY - sky.earth.y) - 15, toPlanetViewX(sky.moon.posX - sky.earth.x) + 15, toPlanetViewY(sky.moon.posY - sky.earth.y) + 15);
		canvas.drawArc(viewRect, 90, 180, true, paint);
		canvas.restore();
		String s = iauName ? sky.moon.iauName : sky.moon.localName;
		drawLabel(canvas, s, toPlanetViewX(sky.moon.posX - sky.earth.x), toPlanetViewY(sky.moon.posY - sky.earth.y), 15);

		setPaintColor(Color.argb(192, 255, 255, 255));
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.FILL);
		// The date text is larger than the body labels. It uses a full date with a short time, in
		// the time zone from Storage, and its baseline is 40 dp from the top.
		paint.setTextSize((float)(bigFont ? 1.5 : 1) * 30 * density);
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
		df.setTimeZone(storage.getTimeZone());
		s = df.format(calendar.getTime());
		// In RTL mode the text is right-aligned 10 px from the right edge; otherwise it starts 10
		// px from the left.
		if (rtl) {
			double	w = paint.measureText(s);
			canvas.drawText(s, (float)(screenWidth - 10 - w), 40 * density, paint);
		} else {
			canvas.drawText(s, 10, 40 * density, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (scaleDetector != null) {
			// The progress state is sampled both before and after feeding the event. This way the
			// events that start and end a pinch are consumed too, and never reach the drag
			// detector as a scroll.
			boolean inProgress = scaleDetector.isInProgress();
			scaleDetector.onTouchEvent(event);
			if (inProgress || scaleDetector.isInProgress())
				return true;
		}
		if (gestureDetector != null)
			return gestureDetector.onTouchEvent(event);
		else
			return false;
	}
}
