/*
 * Draws an interactive sky chart as an Android view. Each onDraw reads the display settings and
 * the device or swipe orientation from Storage, has the SkyModel compute and project positions for
 * the current or offset time, then paints constellation lines, stars, deep-sky objects,
 * satellites, planets, the phased moon, labels, reference circles, the horizon and text readouts.
 * Touch input goes three ways: a pinch detector changes the stored scale, a gesture detector turns
 * the view through updateSwipeRotation on scrolls and flings, and a swipe detector adds to
 * swipeZeta. A Handler on the main looper runs two self-reposting loops, the search pulse and the
 * fling, and each stops when its flag clears. Label objects are allocated once and reused every
 * frame, laid out so lower-magnitude star labels win overlaps and constellation names move clear
 * of them.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class SkyView extends View {

    /**
     * Whole-display size in pixels, read once at construction. toScreenX and toScreenY centre the
     * chart on these values, while the clipping tests use viewBounds, which comes from the view's
     * own width and height.
     */
    final int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
    final int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
    /**
     * Pixels per density unit; every text size and the readout baseline of 40 density units are
     * multiplied by it.
     */
    float density = AppUtil.getDensity(getContext());
    /**
     * Zoom factor, copied from storage at the start of each onDraw. The pinch listener writes to
     * storage, not to this field, so a zoom shows on the next draw.
     */
    float scale;
    /**
     * Posts both the pulse and the fling runnables on the UI thread, so they never run at the same
     * time as onDraw or touch handling.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keeps the fling loop reposting. Every touch event, loss of visibility and loss of window
     * focus clear it, and each onFling decides it again.
     */
    private boolean flinging = false;
    /**
     * Flipped by a double tap. It gates constellation lines and names, star names, the ecliptic,
     * both equators, cardinal points and the crosshair, but not the horizon or the text readouts.
     */
    private boolean overlaysVisible;
    private Storage storage;
    /**
     * Current alpha and radius of the search pulse ring. The pulse runnable writes them and onDraw
     * reads them.
     */
    private int pulseAlpha;
    private int pulseRadius;
    /**
     * Generation number of the pulse loop. Each startPulse raises it, so an older loop sees a
     * mismatch on its next tick and stops reposting.
     */
    private int pulseChain;
    /**
     * Cached visibility of the parent's four direction indicators, so setVisibility is called only
     * when the wanted state changes.
     */
    private boolean eastIndicatorShown;
    private boolean westIndicatorShown;
    private boolean northIndicatorShown;
    private boolean southIndicatorShown;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Text rotation in degrees, 0, 90, 180 or 270, chosen in onDraw from pitch and roll. It keeps
     * its last value when no threshold matches and starts at 0.
     */
    private double screenRotation;
    /**
     * The view's own rectangle, set at the top of each onDraw and used for every on-screen test.
     */
    private RectF viewBounds;
    private SwipeDetector swipeDetector;
    /**
     * Three entries reused each frame to order the sun, planets[0] and planets[1] by their
     * distance from earth.
     */
    private SortEntry[] sortEntries = new SortEntry[]{
            new SortEntry(0, 0.0),
            new SortEntry(0, 0.0),
            new SortEntry(0, 0.0)};
    private Paint paint;
    private RectF arcRect;
    private Path path;
    private SkyModel skyCatalog;
    /**
     * While false, the pulse loop stops reposting. The visibility and focus callbacks set it and
     * restart the loop.
     */
    boolean animating;
    /**
     * View direction filled by the Astronomy rotate calls. Its longitude is shown as azimuth and
     * its latitude as altitude, and its latitude also shapes the horizon ellipse.
     */
    Astronomy.SpherePoint orientation;
    boolean rtl;
    boolean navigationalStars;
    /**
     * Swipe mode flag, refreshed from storage in onDraw and in the visibility and focus callbacks.
     * When it is false, scroll, fling and swipe input are ignored and the sensor angles drive the
     * view.
     */
    boolean swipeMove;
    boolean iauName;
    boolean galacticEquator;
    boolean messier;
    boolean pole;
    /**
     * Pointer count of the previous scroll event. It starts at 0, so the first scroll of the
     * view's life is only recorded and not applied.
     */
    int lastPointerCount;
    /**
     * Set by a scroll that follows or has several pointers. While it is set, a fling is consumed
     * without starting motion.
     */
    boolean multiTouch;
    /**
     * 361 star labels allocated once and reused every frame. After layoutStarLabels only the first
     * labelCount entries are live, and labelCount cannot exceed 361 because slots are fetched by
     * that index.
     */
    ArrayList<Label> labelSlots;
    int labelCount;
    /**
     * 89 reusable constellation-name labels. nameCount counts how many were filled this frame and
     * is also used as the fetch index.
     */
    ArrayList<Label> nameLabels;
    int nameCount;
    private boolean bigFontSize;

    /**
     * Pairs a draw code with a distance. Its natural order is by descending value, so Arrays.sort
     * puts the largest distance first.
     */
    static class SortEntry implements Comparable {
        int index;
        double value;

        SortEntry(int id, double val) {
            index = id;
            value = val;
        }

        /**
         * Reversed comparison: values 1.0 and 0.7 give −1, so the entry holding 1.0 sorts ahead of
         * the one holding 0.7.
         */
        public int compareValue(SortEntry sortEntry) {
            if (value > sortEntry.value)
                return -1;
            else
                if (value < sortEntry.value)
                    return 1;
                else
                    return 0;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Overwrites both fields so the same three objects can serve every frame without
         * allocation.
         */
        public void set(int id, double val) {
            index = id;
            value = val;
        }

        @Override
        public int compareTo(Object sortEntry) {
            return compareValue((SortEntry)sortEntry);
        }
    }

    /**
     * Constructor used for layout inflation. All setup happens in init with default style 0.
     */
    public SkyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Measures the text with the current paint, so the text size must already be set. The stored
     * width adds pad, which is the object's radius, and the field scale, matching the gap
     * drawLabel leaves between the point and the text. For example, 100 px of text with pad 7 and
     * scale 2 stores a width of 109. Height is descent minus ascent, the full line height because
     * ascent is negative. Depth takes the object's magnitude for the later sort.
     */
    private void fillLabel(Label label, String name, final float x, final float y, float pad, double depth) {
        Paint.FontMetrics fontMetrics;
        float width = paint.measureText(name);
        fontMetrics = paint.getFontMetrics();
        label.set(name, x, y, width + (pad + scale), fontMetrics.descent - fontMetrics.ascent, pad, depth);
    }

    /**
     * Moves constellation name l1 in the rotated text frame when its box overlaps star label l2;
     * l2 never moves. T is the bearing from l1 to l2, with screen y flipped to point up and the
     * text rotation removed. u compares the horizontal gap with the reach that can overlap, and v
     * compares the vertical gap with half the summed heights. Both below 1 means the boxes
     * overlap.
     */
    private void separateLabels(Label l1, Label l2) {
        double theta = Math.atan2(-l2.y + l1.y, l2.x - l1.x);
        double rotation = Math.toRadians(-screenRotation);
        double distance = Math.hypot(l2.x - l1.x, l2.y - l1.y);
        double nameWidth1 = l1.width;
        double nameWidth2 = l2.width;
        double height1 = l1.height;
        double height2 = l2.height;
        // rotation is 0, −π/2, −π or −3π/2, so T can range from −π to 5π/2. A single add or
        // subtract of 2π brings it into 0 to 2π.
        double T = theta - rotation;
        if (T < 0.) T += 2.0 * Math.PI;
        if (2.0 * Math.PI < T) T -= 2.0 * Math.PI;
        double u, v;
        if (rtl && !iauName) {
            // l1 is drawn centred, and in this mirrored layout l2's text runs left from its point.
            // If l2 lies left of l1, only l1's half-width can reach it. If l2 lies right, l2's
            // full width plus l1's half-width can reach it.
            if (Math.PI / 2 < T && T <= 3 * Math.PI / 2)
                u = -Math.cos(T) * distance / (nameWidth1/2);
            else
                u = Math.cos(T) * distance / (nameWidth2 + nameWidth1/2);
            // Negating sin below the 0 to π range keeps v non-negative, so v measures the vertical
            // gap on either side.
            if (0 < T && T <= Math.PI)
                v = Math.sin(T) * distance / (height1/2 + height2/2);
            else
                v = -Math.sin(T) * distance / (height1/2 + height2/2);
            // The shift is the summed half-heights minus the vertical gap, applied along the
            // text's own up axis; sin and cos of rotation turn it into screen x and y. For
            // example, with rotation 0, heights of 30 and 30, and l2 10 px above, l1.y grows by 30
            // − 10 = 20, leaving a 30 px gap.
            if (u < 1.0 && v < 1.0) {
                if (0 < T && T <= Math.PI) {
                    l1.x = (float) (l1.x + (height1/2 + height2/2 - Math.sin(T) * distance) * Math.sin(rotation));
                    l1.y = (float) (l1.y + (height1/2 + height2/2 - distance * Math.sin(T)) * Math.cos(rotation));
                } else {
                    l1.x = (float) (l1.x - (height1/2 + height2/2 + Math.sin(T) * distance) * Math.sin(rotation));
                    l1.y = (float) (l1.y - (height1/2 + height2/2 + distance * Math.sin(T)) * Math.cos(rotation));
                }
            }
        } else {
            // Left-to-right layout: l2's text runs right from its point, so the wide reach applies
            // when l2 lies left of l1.
            if (Math.PI / 2 < T && T <= 3 * Math.PI / 2)
                u = -Math.cos(T) * distance / (nameWidth2 + nameWidth1/2);
            else
                u = Math.cos(T) * distance / (nameWidth1/2);
            if (0 < T && T <= Math.PI)
                v = Math.sin(T) * distance / (height1/2 + height2/2);
            else
                v = -Math.sin(T) * distance / (height1/2 + height2/2);
            // The shift is the same as in the mirrored branch; only the horizontal reach in u
            // differs between the two layouts.
            if (u < 1.0 && v < 1.0) {
                if (0 < T && T <= Math.PI) {
                    l1.x = (float) (l1.x + (height1/2 + height2/2 - Math.sin(T) * distance) * Math.sin(rotation));
                    l1.y = (float) (l1.y + (height1/2 + height2/2 - distance * Math.sin(T)) * Math.cos(rotation));
                } else {
                    l1.x = (float) (l1.x - (height1/2 + height2/2 + Math.sin(T) * distance) * Math.sin(rotation));
                    l1.y = (float) (l1.y - (height1/2 + height2/2 + distance * Math.sin(T)) * Math.cos(rotation));
                }
            }
        }
    }

    /**
     * Hides star label l2 when its box overlaps star label l1, using the same rotated bearing T as
     * separateLabels. Both labels grow from their points on the same side. The reach that can
     * overlap is therefore the full width of whichever label grows toward the other. The test
     * gives the same result for the pair in either order, so in layoutStarLabels the label reached
     * first in sort order hides the other.
     */
    private void suppressOverlap(Label l1, Label l2) {
        double theta = Math.atan2(-l2.y + l1.y, l2.x - l1.x);
        double rotation = Math.toRadians(-screenRotation);
        double distance = Math.hypot(l2.x - l1.x, l2.y - l1.y);
        double nameWidth1 = l1.width;
        double nameWidth2 = l2.width;
        double height1 = l1.height;
        double height2 = l2.height;
        double T = theta - rotation;
        if (T < 0.) T += 2.0 * Math.PI;
        if (2.0 * Math.PI < T) T -= 2.0 * Math.PI;
        double u, v;
        // Mirrored layout: text runs left, so l1's width counts when l2 lies to its left and l2's
        // width counts when l2 lies to its right.
        if (rtl && !iauName) {
            if (Math.PI / 2 < T && T <= 3 * Math.PI / 2)
                u = -Math.cos(T) * distance / nameWidth1;
            else
                u = Math.cos(T) * distance / nameWidth2;
            if (0 < T && T <= Math.PI)
                v = Math.sin(T) * distance / (height1/2 + height2/2);
            else
                v = -Math.sin(T) * distance / (height1/2 + height2/2);
            // Only l2 changes here; l1 is never hidden by this call.
            if (u < 1.0 && v < 1.0) {
                l2.visible = false;
            }
        } else {
            // Left-to-right layout: text runs right, so l2's width counts when l2 is on the left
            // and l1's width counts otherwise.
            if (Math.PI / 2 < T && T <= 3 * Math.PI / 2)
                u = -Math.cos(T) * distance / nameWidth2;
            else
                u = Math.cos(T) * distance / nameWidth1;
            if (0 < T && T <= Math.PI)
                v = Math.sin(T) * distance / (height1/2 + height2/2);
            else
                v = -Math.sin(T) * distance / (height1/2 + height2/2);
            if (u < 1.0 && v < 1.0) {
                l2.visible = false;
            }
        }
    }

    /**
     * Maps projected x to pixels. 0 is the display centre and ±1/scale reaches an edge. With a
     * 1080 px wide display and scale 2, x = 0.5 gives 540 + 0.5·540·2 = 1080, the right edge.
     */
    private float toScreenX(double x) {
        return (screenWidth / 2.0f + (float) (x) * screenWidth / 2 * scale);
    }

    /**
     * Uses screenWidth, not screenHeight, as the unit, so both axes keep the same pixels per
     * projected unit. Projected y grows upward, hence the minus sign.
     */
    private float toScreenY(double y) {
        return (screenHeight / 2.0f - (float) (y) * screenWidth / 2 * scale);
    }

    /**
     * The scale argument shadows the field and sets only the radius; starColor still reads the
     * field for alpha. A body passes when it is flagged visible, has hasCoordinates set or a
     * magnitude within vm, and is above the horizon unless belowHorizon is set.
     */
    private void drawStar(Canvas canvas, double vm, boolean belowHorizon, Planet planet, float scale) {
        if (planet.visible &&
                (planet.hasCoordinates || planet.magnitude <= vm) &&
                (belowHorizon || !(planet.altitude <= 0))) {
            int r = starRadius(planet.magnitude, scale);
            // The disc is drawn when any corner of its bounding square lies in the view, so a body
            // just past an edge still shows the part that overlaps.
            if (viewBounds.contains(toScreenX(planet.xPos) - r, toScreenY(planet.yPos) - r) ||
                    viewBounds.contains(toScreenX(planet.xPos) + r, toScreenY(planet.yPos) - r) ||
                    viewBounds.contains(toScreenX(planet.xPos) - r, toScreenY(planet.yPos) + r) ||
                    viewBounds.contains(toScreenX(planet.xPos) + r, toScreenY(planet.yPos) + r)) {
                setPaintColor(starColor(planet.colorIndex, planet.magnitude));
                canvas.drawCircle(toScreenX(planet.xPos), toScreenY(planet.yPos), r, paint);
            }
        }
    }

    /**
     * Applies the same three tests, corner check and colouring as drawStar to skyCatalog.sun.
     */
    private void drawSun(Canvas canvas, double vm, boolean belowHorizon, float scale) {
        if (skyCatalog.sun.visible &&
                (skyCatalog.sun.hasCoordinates || skyCatalog.sun.magnitude <= vm) &&
                (belowHorizon || !(skyCatalog.sun.altitude <= 0))) {
            int r = starRadius(skyCatalog.sun.magnitude, scale);
            if (viewBounds.contains(toScreenX(skyCatalog.sun.xPos) - r,
                    toScreenY(skyCatalog.sun.yPos) - r) ||
                    viewBounds.contains(toScreenX(skyCatalog.sun.xPos) + r,
                            toScreenY(skyCatalog.sun.yPos) - r) ||
                    viewBounds.contains(toScreenX(skyCatalog.sun.xPos) - r,
                            toScreenY(skyCatalog.sun.yPos) + r) ||
                    viewBounds.contains(toScreenX(skyCatalog.sun.xPos) + r,
                            toScreenY(skyCatalog.sun.yPos) + r)) {
                setPaintColor(starColor(skyCatalog.sun.colorIndex, skyCatalog.sun.magnitude));
                canvas.drawCircle(toScreenX(skyCatalog.sun.xPos), toScreenY(skyCatalog.sun.yPos), r, paint);
            }
        }
    }

    /**
     * Draws text centred on (x, y), rotated by screenRotation about that point so it reads
     * upright. The on-screen test uses a square of half-side width/2 around the point, plus the
     * point itself.
     */
    private void drawCardinalText(Canvas canvas, String name, final float x, final float y) {
        float width = paint.measureText(name);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        if (viewBounds.contains(x - width / 2, y - width / 2) ||
                viewBounds.contains(x + width / 2, y - width / 2) ||
                viewBounds.contains(x - width / 2, y + width / 2) ||
                viewBounds.contains(x + width / 2, y + width / 2) ||
                viewBounds.contains(x, y)) {
            canvas.save();
            canvas.rotate((float) screenRotation, x, y);
            // Subtracting (ascent + descent)/2 from y puts the vertical middle of the glyphs on y,
            // because ascent is negative.
            canvas.drawText(name, x - width / 2, y - (fontMetrics.ascent + fontMetrics.descent) / 2, paint);
            canvas.restore();
        }
    }

    /**
     * Every colour in this view passes through here, so night mode converts all drawing at once.
     * Alpha set in the colour is passed along with it.
     */
    private void setPaintColor(int color) {
        if (storage.getNightMode())
            paint.setColor(AppUtil.toNightColor(color));
        else
            paint.setColor(color);
    }

    /**
     * Draws a star label beside its point. Left-to-right layouts start the text pad + scale to the
     * right of the point. Right-to-left layouts, unless IAU names are on, end the text that far to
     * the left. The on-screen test is a square of half-side width + pad + scale around the point,
     * plus the point itself.
     */
    private void drawLabel(Canvas canvas, String label, final float x, final float y, float pad) {
        float width = paint.measureText(label);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // IAU names always use the left-to-right placement, matching the same condition in
        // separateLabels and suppressOverlap.
        if (rtl && !iauName) {
            if ((viewBounds.contains(x - (width + pad) - scale, y - (width + pad) - scale) ||
                    viewBounds.contains(x + (width + pad) + scale, y - (width + pad) - scale) ||
                    viewBounds.contains(x - (width + pad) - scale, y + (width + pad) + scale) ||
                    viewBounds.contains(x + (width + pad) + scale, y + (width + pad) + scale) ||
                    viewBounds.contains(x, y))) {
                canvas.save();
                canvas.rotate((float) screenRotation, x, y);
                canvas.drawText(label, x - width - (pad + scale), y - (fontMetrics.ascent + fontMetrics.descent) / 2, paint);
                canvas.restore();
            }
        } else {
            if ((viewBounds.contains(x - (width + pad) - scale, y - (width + pad) - scale) ||
                    viewBounds.contains(x + (width + pad) + scale, y - (width + pad) - scale) ||
                    viewBounds.contains(x - (width + pad) - scale, y + (width + pad) + scale) ||
                    viewBounds.contains(x + (width + pad) + scale, y + (width + pad) + scale) ||
                    viewBounds.contains(x, y))) {
                canvas.save();
                canvas.rotate((float) screenRotation, x, y);
                canvas.drawText(label, x + (pad + scale), y - (fontMetrics.ascent + fontMetrics.descent) / 2, paint);
                canvas.restore();
            }
        }
    }

    /**
     * Color from the color index, alpha from the magnitude and the scale.
     */
    private int starColor(double colorIndex, double magnitude) {
        // The defaults are overwritten by every branch below.
        int r = 128, g = 128, b = 255;

        // Piecewise linear ramp. Below −0.30 the colour is fixed at (128,128,255). Up to 0.00, red
        // and green rise to 255. Up to 0.60, blue falls from 255 to 128. Up to 1.15, green falls
        // to 128. Above that it is fixed at (255,128,128). Each piece meets its neighbour at the
        // boundary, so the colour has no jumps.
        if (colorIndex < -0.30) {
            r = 128;
            g = 128;
            b = 255;
        } else if (colorIndex < 0.00) {
            // For example, colorIndex −0.15 gives 255 − 19.05/0.30 = 191.5, so red and green are
            // both 191.
            r = (int) (255 + (colorIndex) * -127 / -0.30);
            g = r;
            b = 255;
        } else if (colorIndex < 0.60) {
            r = 255;
            g = 255;
            // For example, colorIndex 0.30 gives 128 + 0.30·127/0.60 = 191.5, so blue is 191.
            b = (int) (128 + (colorIndex - 0.60) * 127 / -0.60);
        } else if (colorIndex < 1.15) {
            r = 255;
            // At 0.60 this gives 255 and at 1.15 it gives 128; the divisor is 0.60 − 1.15.
            g = (int) (128 + (colorIndex - 1.15) * 127 / -0.5499999999999999);
            b = 128;
        } else {
            r = 255;
            g = 128;
            b = 128;
        }

        // Fainter stars and lower zoom give lower alpha. This uses the field scale, not the radius
        // scale passed in by the callers. Magnitude 5 at scale 2 gives −400 + 575 − 100 = 75.
        // Magnitude 1 at scale 4 gives 495, which is then clamped.
        int alpha = (int) ((-magnitude) * 80) + 575 + (int) ((scale - 4.0f) * 50);

        // Clamped to the 0 to 255 range that Color.argb takes.
        if (alpha > 255) alpha = 255;
        if (alpha < 0) alpha = 0;

        return Color.argb(alpha, r, g, b);
    }

    /**
     * Linear in magnitude: (0.1 + (6 − m)·0.7)·scale pixels, truncated, and at least 1. Magnitude
     * 1 at scale 2 gives 3.6·2 = 7.2, so 7. Magnitude 6 gives 0.2, truncated to 0 and raised to 1.
     */
    private int starRadius(double magnitude, float scale) {
        int radius;
        if (magnitude < -12.0) {
            radius = (int) (scale * 11);
        } else {
            // Anything at magnitude 6.14 or fainter comes out below 1 px and is drawn at the 1 px
            // minimum.
            radius = (int) ((0.1 + -((magnitude - 6) * 4.9 / 7)) * scale);
            if (radius < 1) radius = 1;
        }
        return radius;
    }

    /**
     * Runs once from the constructor. It fetches the shared model, allocates drawing objects and
     * label pools, resets the stored swipe angles, wires the three input detectors and starts the
     * pulse.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Get the storage and the sky model
        storage = Storage.getInstance();
        // The same SkyModel instance is used for the view's whole life; onDraw recomputes its
        // positions each frame.
        skyCatalog = storage.getSky();

        // Paint  objects
        paint = new Paint();
        // arcRect and path are scratch objects that onDraw reuses for the moon, galactic bulge and
        // horizon shapes.
        arcRect = new RectF();
        path = new Path();
        viewBounds = new RectF();
        overlaysVisible = true;
        orientation = new Astronomy.SpherePoint();

        // swipe values
        storage.setSwipeAlpha(0.0);
        // All six swipe values start at zero, so swipe mode begins at the identity rotation with
        // no pending step.
        storage.setSwipeBeta(0.0);
        storage.setSwipeGamma(0.0);
        storage.setSwipeDelta(0.0);
        storage.setSwipeEpsilon(0.0);
        storage.setSwipeZeta(0.0);

        // Pools are filled up front so layout only overwrites existing Label objects.
        labelSlots = new ArrayList<>(361);
        for (int i = 0; i < 361; i++) {
            labelSlots.add(new Label());
        }

        nameLabels = new ArrayList<>(89);
        for (int i = 0; i < 89; i++) {
            nameLabels.add(new Label());
        }

        // Set up a listener for pinch-zoom gestures
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplies the stored zoom by this step's factor, with no limit. Scale 2 with
                // factor 1.1 becomes 2.2. The redraw reads the new value from storage.
                float scale = storage.getScale();
                scale *= detector.getScaleFactor();
                storage.setScale(scale);
                invalidate();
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

        // Handles scroll, fling and double tap. Long press calls the default handling only.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                // Flings are ignored outside swipe mode. After a multi-touch gesture they are
                // consumed without motion.
                if (!swipeMove) {
                    return false;
                }
                if (multiTouch) {
                    return true;
                }
                // Either axis faster than 1000 px/s starts a fling. The velocity decides only
                // whether the sky keeps turning, not how fast.
                if (((velocityX < -1000 || 1000 < velocityX)
                        || (velocityY < -1000 || 1000 < velocityY))) {
                    flinging = true;
                } else {
                    flinging = false;
                }
                if (flinging) {
                    // Each tick reapplies the step last stored as swipeDelta and swipeEpsilon by a
                    // scroll, so the sky keeps turning by that step every 30 ms until flinging is
                    // cleared.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // swipeMove is checked on every tick because the setting can change
                            // mid-fling. The redraw still happens either way.
                            if (swipeMove) {
                                updateSwipeRotation();
                            }
                            invalidate();
                            if (flinging) {
                                handler.postDelayed(this, 30);
                            }
                        }
                    });
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                super.onLongPress(event);
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Hides or restores every overlay gated by overlaysVisible.
                overlaysVisible = !overlaysVisible;
                invalidate();
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
                // Returns false outside swipe mode so the scroll is not consumed.
                if (!swipeMove) {
                    return false;
                }

                int pointerCount = event2.getPointerCount();
                // Only a single-pointer scroll that follows a single-pointer scroll turns the sky.
                // The first single-pointer scroll after a pinch only records the count and leaves
                // multiTouch set.
                if (pointerCount == 1 && lastPointerCount == 1) {
                    lastPointerCount = pointerCount;
                    multiTouch = false;

                    // Converts pixel distance to an angle, with a full display width worth
                    // π/scale. For a 1080 px wide display at scale 1, a 540 px drag to the right
                    // gives distanceX −540 and dx = 540/1080/2·π = π/4. The sign on distanceX
                    // makes a rightward drag positive.
                    double dx = ((double) -distanceX / screenWidth / 2.0 / scale) * Math.PI;
                    double dy = ((double) distanceY / screenWidth / 2.0 / scale) * Math.PI;

                    // swipeDelta = swipeZeta + Math.atan2(dy, dx)
                    double theta = storage.getSwipeZeta() + Math.atan2(dy, dx);
                    storage.setSwipeDelta(theta);

                    // phi, the length of the drag as an angle, is the turn size that
                    // updateSwipeRotation applies about the axis set by swipeDelta.
                    double phi = Math.hypot(dx, dy);
                    storage.setSwipeEpsilon(phi);

                    updateSwipeRotation();
                    invalidate();
                    return true;
                } else {
                    // A multi-pointer scroll is left to the pinch detector and marks the gesture
                    // as multi-touch.
                    lastPointerCount = pointerCount;
                    multiTouch = true;
                    return false;
                }
            }
        });

        swipeDetector = new SwipeDetector(new SwipeDetector.SwipeListener() {
            @Override
            public boolean onSwipe(float dz, float dy, float dx) {
                // Only acts in swipe mode. It adds the reported dz to swipeZeta, which onDraw
                // passes as the fourth swipe angle. Returning false does not stop the other
                // detectors, which onTouchEvent calls regardless.
                if (!swipeMove) {
                    return false;
                }
                double zeta = storage.getSwipeZeta() + dz;
                storage.setSwipeZeta(zeta);
                invalidate();
                return false;
            }
        });
        // The ring starts at full alpha and radius 0.
        pulseAlpha = 255;
        animating = true;
        startPulse();
        eastIndicatorShown = false;
        westIndicatorShown = false;
        northIndicatorShown = false;
        southIndicatorShown = false;
    }

    /**
     * Fills nameLabels with every visible, non-empty, on-screen constellation name. It then moves
     * each one clear of the visible star labels laid out earlier in this frame, and draws all of
     * them centred. It relies on layoutStarLabels having run first, because it reads labelSlots
     * and labelCount.
     */
    private void drawConstellationNames(Canvas canvas) {
        boolean belowHorizon = storage.getBelowHorizon();
        String displayName;

        // The count is reset each frame, and slots are overwritten from index 0.
        nameCount = 0;
        for (int i = 0; i < skyCatalog.constellationNames.size(); i++) {
            AsteroidData name = skyCatalog.constellationNames.get(i);
            if (iauName) {
                displayName = name.iauName;
            } else {
                displayName = name.localName;
            }
            // The on-screen test uses only the name's anchor point, not its text box.
            if (name.visible &&
                    (!"".equals(displayName)) &&
                    ((belowHorizon) || !(name.altitude <= 0)) &&
                    viewBounds.contains(
                        toScreenX(name.xPos), toScreenY(name.yPos))) {
                fillNameLabel(nameLabels.get(nameCount),
                        displayName,
                        toScreenX(name.xPos),
                        toScreenY(name.yPos));
                nameCount++;
            }
        }

        for (int i = 0; i < nameCount; i++) {
            for (int j = 0; j < labelCount; j++) {
                if (labelSlots.get(j).visible) {
                    // Each name is moved against each visible star label in turn; star labels
                    // themselves never move.
                    separateLabels(nameLabels.get(i), labelSlots.get(j));
                }
            }
        }

        for (int i = 0; i < nameCount; i++) {
            Label label = nameLabels.get(i);
            // Names whose Label is marked not visible are still drawn, at alpha 48 instead of 112.
            if (label.visible) {
                setPaintColor(Color.argb(112, 128, 255, 255));
                drawCardinalText(canvas, label.text, label.x, label.y);
            } else {
                setPaintColor(Color.argb(48, 128, 255, 255));
                drawCardinalText(canvas, label.text, label.x, label.y);
            }
        }
    }

    /**
     * Collects a label for every body that onDraw draws and that has a non-empty name. It sorts
     * the labels by magnitude, hides overlapping ones and draws them. The scale parameter is
     * starScale from onDraw and only sets the radii; fillLabel and drawLabel read the field scale
     * for the text gap.
     */
    private void layoutStarLabels(Canvas canvas, float scale) {
        double vm = storage.getVM();
        boolean belowHorizon = storage.getBelowHorizon();
        String name;

        // Every slot's depth is reset to 9999. Unused slots then sort after the filled ones, whose
        // depth is their magnitude, so the filled labels stay at indices below labelCount after
        // the sort.
        labelCount = 0;
        for (int i = 0; i < 361; i++) {
            labelSlots.get(i).depth = 9999.0;
        }

        // Uses the same three tests as drawSun, so a label appears only where its body is drawn.
        if (skyCatalog.sun.visible &&
                (skyCatalog.sun.hasCoordinates || skyCatalog.sun.magnitude <= vm) &&
                (belowHorizon || !(skyCatalog.sun.altitude <= 0))) {
            if (iauName) {
                name = skyCatalog.sun.iauName;
            } else {
                name = skyCatalog.sun.localName;
            }
            // An empty name yields no label, even though the body itself is still drawn.
            if (!"".equals(name)) {
                int r = starRadius(skyCatalog.sun.magnitude, scale);
                if ((viewBounds.contains(toScreenX(skyCatalog.sun.xPos) - r,
                        toScreenY(skyCatalog.sun.yPos) - r) ||
                        viewBounds.contains(toScreenX(skyCatalog.sun.xPos) + r,
                                toScreenY(skyCatalog.sun.yPos) - r) ||
                        viewBounds.contains(toScreenX(skyCatalog.sun.xPos) - r,
                                toScreenY(skyCatalog.sun.yPos) + r) ||
                        viewBounds.contains(toScreenX(skyCatalog.sun.xPos) + r,
                                toScreenY(skyCatalog.sun.yPos) + r))) {
                    // pad is the drawn radius r, so the text starts just past the disc's edge.
                    fillLabel(labelSlots.get(labelCount),
                            name,
                            toScreenX(skyCatalog.sun.xPos), toScreenY(skyCatalog.sun.yPos),
                            r,
                            skyCatalog.sun.magnitude);
                    labelCount++;
                }
            }
        }

        if (skyCatalog.moon.visible &&
                (skyCatalog.moon.hasCoordinates || skyCatalog.moon.magnitude <= vm) &&
                (belowHorizon || !(skyCatalog.moon.altitude <= 0))) {
            if (iauName) {
                name = skyCatalog.moon.iauName;
            } else {
                name = skyCatalog.moon.localName;
            }
            if (!"".equals(name)) {
                int r = starRadius(skyCatalog.moon.magnitude, scale);
                if ((viewBounds.contains(toScreenX(skyCatalog.moon.xPos) - r,
                        toScreenY(skyCatalog.moon.yPos) - r) ||
                        viewBounds.contains(toScreenX(skyCatalog.moon.xPos) + r,
                                toScreenY(skyCatalog.moon.yPos) - r) ||
                        viewBounds.contains(toScreenX(skyCatalog.moon.xPos) - r,
                                toScreenY(skyCatalog.moon.yPos) + r) ||
                        viewBounds.contains(toScreenX(skyCatalog.moon.xPos) + r,
                                toScreenY(skyCatalog.moon.yPos) + r))) {
                    fillLabel(labelSlots.get(labelCount),
                            name,
                            toScreenX(skyCatalog.moon.xPos), toScreenY(skyCatalog.moon.yPos),
                            r, skyCatalog.moon.magnitude);
                    labelCount++;
                }
            }
        }

        for (int i = 0; i < skyCatalog.planets.length; i++) {
            // Uses the same planet filter as onDraw: in navigational mode only indices 1 to 4 get
            // labels.
            if (!navigationalStars || (i >= 1 && 4 >= i)) {
                Planet planet = skyCatalog.planets[i];
                if (planet.visible &&
                        (planet.hasCoordinates || planet.magnitude <= vm) &&
                        (belowHorizon || !(planet.altitude <= 0))) {
                    if (iauName) {
                        name = planet.iauName;
                    } else {
                        name = planet.localName;
                    }
                    if (!"".equals(name)) {
                        int r = starRadius(planet.magnitude, scale);
                        if ((viewBounds.contains(toScreenX(planet.xPos) - r,
                                toScreenY(planet.yPos) - r) ||
                                viewBounds.contains(toScreenX(planet.xPos) + r,
                                        toScreenY(planet.yPos) - r) ||
                                viewBounds.contains(toScreenX(planet.xPos) - r,
                                        toScreenY(planet.yPos) + r) ||
                                viewBounds.contains(toScreenX(planet.xPos) + r,
                                        toScreenY(planet.yPos) + r))) {
                            fillLabel(labelSlots.get(labelCount),
                                    name,
                                    toScreenX(planet.xPos), toScreenY(planet.yPos),
                                    r, planet.magnitude);
                            labelCount++;
                        }
                    }
                }
            }
        }

        // Comets and meteors get labels only when their display toggles in storage are on, as in
        // drawing.
        if (storage.showComet) {
            for (Comet comet : skyCatalog.comets) {
                if (comet.visible &&
                        (comet.hasCoordinates || comet.magnitude <= vm) &&
                        (belowHorizon || !(comet.altitude <= 0))) {
                    if (iauName) {
                        name = comet.iauName;
                    } else {
                        name = comet.localName;
                    }
                    if (!"".equals(name)) {
                        int r = starRadius(comet.magnitude, scale);
                        if (viewBounds.contains(toScreenX(comet.xPos) - r,
                                    toScreenY(comet.yPos) - r) ||
                                viewBounds.contains(toScreenX(comet.xPos) + r,
                                        toScreenY(comet.yPos) - r) ||
                                viewBounds.contains(toScreenX(comet.xPos) - r,
                                        toScreenY(comet.yPos) + r) ||
                                viewBounds.contains(toScreenX(comet.xPos) + r,
                                        toScreenY(comet.yPos) + r)) {
                                fillLabel(labelSlots.get(labelCount),
                                        name,
                                        toScreenX(comet.xPos), toScreenY(comet.yPos),
                                        r, comet.magnitude);
                                labelCount++;
                        }
                    }
                }
            }
        }

        if (storage.showMeteor) {
            for (CelestialBody meteor : skyCatalog.meteors) {
                if (meteor.visible &&
                        (meteor.hasCoordinates || meteor.magnitude <= vm) &&
                        (belowHorizon || !(meteor.altitude <= 0))) {
                    if (iauName) {
                        name = meteor.iauName;
                    } else {
                        name = meteor.localName;
                    }
                    if (!"".equals(name)) {
                        int r = starRadius(meteor.magnitude, scale);
                        if (viewBounds.contains(toScreenX(meteor.xPos) - r,
                                toScreenY(meteor.yPos) - r) ||
                                viewBounds.contains(toScreenX(meteor.xPos) + r,
                                        toScreenY(meteor.yPos) - r) ||
                                viewBounds.contains(toScreenX(meteor.xPos) - r,
                                        toScreenY(meteor.yPos) + r) ||
                                viewBounds.contains(toScreenX(meteor.xPos) + r,
                                        toScreenY(meteor.yPos) + r)) {
                            fillLabel(labelSlots.get(labelCount),
                                    name,
                                    toScreenX(meteor.xPos), toScreenY(meteor.yPos),
                                    r, meteor.magnitude);
                            labelCount++;
                        }
                    }
                }
            }
        }

        for (CelestialBody star : skyCatalog.stars) {
            // In navigational mode only stars with the navigational flag set are kept. The star drawing
            // loop uses the same test.
            if (navigationalStars && !star.navigational)
                continue;
            // Stars use their magnitude for both radius and depth, so a lower magnitude puts the
            // label earlier in the overlap pass.
            if (star.visible &&
                    (star.hasCoordinates || star.magnitude <= vm) &&
                    ((belowHorizon) || !(star.altitude <= 0))) {
                if (iauName) {
                    name = star.iauName;
                } else {
                    name = star.localName;
                }
                if (!"".equals(name)) {
                    int r = starRadius(star.magnitude, scale);
                    if (viewBounds.contains(toScreenX(star.xPos) - r,
                            toScreenY(star.yPos) - r) ||
                            viewBounds.contains(toScreenX(star.xPos) + r,
                                    toScreenY(star.yPos) - r) ||
                            viewBounds.contains(toScreenX(star.xPos) - r,
                                    toScreenY(star.yPos) + r) ||
                            viewBounds.contains(toScreenX(star.xPos) + r,
                                    toScreenY(star.yPos) + r)) {
                        fillLabel(labelSlots.get(labelCount),
                                name,
                                toScreenX(star.xPos), toScreenY(star.yPos),
                                r, star.magnitude);
                        labelCount++;
                    }
                }
            }
        }

        if (messier) {
            for (CelestialBody messierObject : skyCatalog.messierObjects) {
                if (messierObject.visible &&
                        (messierObject.hasCoordinates || messierObject.magnitude <= vm) &&
                        (belowHorizon || !(messierObject.altitude <= 0))) {
                    if (iauName) {
                        name = messierObject.iauName;
                    } else {
                        name = messierObject.localName;
                    }
                    if (!"".equals(name)) {
                        // This radius matches the fixed 2·starScale disc drawn for these objects,
                        // not a magnitude-based one.
                        int r = (int) (scale * 2);
                        if (viewBounds.contains(toScreenX(messierObject.xPos) - r,
                                toScreenY(messierObject.yPos) - r) ||
                                viewBounds.contains(toScreenX(messierObject.xPos) + r,
                                        toScreenY(messierObject.yPos) - r) ||
                                viewBounds.contains(toScreenX(messierObject.xPos) - r,
                                        toScreenY(messierObject.yPos) + r) ||
                                viewBounds.contains(toScreenX(messierObject.xPos) + r,
                                        toScreenY(messierObject.yPos) + r)) {
                            fillLabel(labelSlots.get(labelCount),
                                    name,
                                    toScreenX(messierObject.xPos), toScreenY(messierObject.yPos),
                                    r, messierObject.magnitude);
                            labelCount++;
                        }
                    }
                }
            }
        }

        for (PassPredictor passPredictor : skyCatalog.satellites) {
            // Only the two pass predictors with these names are shown, each gated by its own
            // storage toggle. All other entries in satellites are skipped here and in drawing.
            if (("NORAD25544".equals(passPredictor.name) && storage.getISS()) ||
                    ("NORAD48274".equals(passPredictor.name) && storage.getCSS())) {
                // The same tests as the satellite drawing loop in onDraw.
                if (passPredictor.visible &&
                        (passPredictor.hasCoordinates || passPredictor.magnitude <= vm) &&
                        ((belowHorizon) || !(passPredictor.altitude <= 0))) {
                    if (iauName) {
                        name = passPredictor.iauName;
                    } else {
                        name = passPredictor.localName;
                    }
                    if (!"".equals(name)) {
                        int r = (int) (scale * 2);
                        if (viewBounds.contains(toScreenX(passPredictor.xPos) - r,
                                toScreenY(passPredictor.yPos) - r) ||
                                viewBounds.contains(toScreenX(passPredictor.xPos) + r,
                                        toScreenY(passPredictor.yPos) - r) ||
                                viewBounds.contains(toScreenX(passPredictor.xPos) - r,
                                        toScreenY(passPredictor.yPos) + r) ||
                                viewBounds.contains(toScreenX(passPredictor.xPos) + r,
                                        toScreenY(passPredictor.yPos) + r)) {
                            fillLabel(labelSlots.get(labelCount),
                                    name,
                                    toScreenX(passPredictor.xPos), toScreenY(passPredictor.yPos),
                                    r, passPredictor.magnitude);
                            labelCount++;
                        }
                    }
                }
            }
        }

        if (pole) {
            for (CelestialBody pole : skyCatalog.poles) {
                if (pole.visible &&
                        (pole.hasCoordinates || pole.magnitude <= vm) &&
                        (belowHorizon || !(pole.altitude <= 0))) {
                    // Poles, the galactic centre and the highlighted body always use localName,
                    // whatever iauName is set to.
                    name = pole.localName;
                    // An empty localName skips the label even if iauName is set.
                    if (!"".equals(name)) {
                        int r = (int) (scale * 2);
                        if (viewBounds.contains(toScreenX(pole.xPos) - r,
                                toScreenY(pole.yPos) - r) ||
                                viewBounds.contains(toScreenX(pole.xPos) + r,
                                        toScreenY(pole.yPos) - r) ||
                                viewBounds.contains(toScreenX(pole.xPos) - r,
                                        toScreenY(pole.yPos) + r) ||
                                viewBounds.contains(toScreenX(pole.xPos) + r,
                                        toScreenY(pole.yPos) + r)) {
                            fillLabel(labelSlots.get(labelCount),
                                    name,
                                    toScreenX(pole.xPos), toScreenY(pole.yPos),
                                    r, pole.magnitude);
                            labelCount++;
                        }
                    }
                }
            }
        }

        if (galacticEquator) {
            if (skyCatalog.galacticCenter.visible &&
                    (skyCatalog.galacticCenter.hasCoordinates || skyCatalog.galacticCenter.magnitude <= vm) &&
                    (belowHorizon || !(skyCatalog.galacticCenter.altitude <= 0))) {
                // Uses localName regardless of the iauName setting.
                name = skyCatalog.galacticCenter.localName;
                if (!"".equals(name)) {
                    int r = (int) (scale * 2);
                    if (viewBounds.contains(toScreenX(skyCatalog.galacticCenter.xPos) - r,
                            toScreenY(skyCatalog.galacticCenter.yPos) - r) ||
                            viewBounds.contains(toScreenX(skyCatalog.galacticCenter.xPos) + r,
                                    toScreenY(skyCatalog.galacticCenter.yPos) - r) ||
                            viewBounds.contains(toScreenX(skyCatalog.galacticCenter.xPos) - r,
                                    toScreenY(skyCatalog.galacticCenter.yPos) + r) ||
                            viewBounds.contains(toScreenX(skyCatalog.galacticCenter.xPos) + r,
                                    toScreenY(skyCatalog.galacticCenter.yPos) + r)) {
                        fillLabel(labelSlots.get(labelCount),
                                name,
                                toScreenX(skyCatalog.galacticCenter.xPos), toScreenY(skyCatalog.galacticCenter.yPos),
                                r, skyCatalog.galacticCenter.magnitude);
                        labelCount++;
                    }
                }
            }
        }

        // The highlighted body may be null, in which case no label is added.
        CelestialBody highlighted = skyCatalog.highlighted;
        if (highlighted != null) {
            if (highlighted.visible &&
                    (highlighted.hasCoordinates || highlighted.magnitude <= vm) &&
                    (belowHorizon || !(highlighted.altitude <= 0))) {
                name = highlighted.localName;
                if (!"".equals(name)) {
                    int r = (int) (scale * 2);
                    if (viewBounds.contains(toScreenX(highlighted.xPos) - r,
                            toScreenY(highlighted.yPos) - r) ||
                            viewBounds.contains(toScreenX(highlighted.xPos) + r,
                                    toScreenY(highlighted.yPos) - r) ||
                            viewBounds.contains(toScreenX(highlighted.xPos) - r,
                                    toScreenY(highlighted.yPos) + r) ||
                            viewBounds.contains(toScreenX(highlighted.xPos) + r,
                                    toScreenY(highlighted.yPos) + r)) {
                        fillLabel(labelSlots.get(labelCount),
                                name,
                                toScreenX(highlighted.xPos), toScreenY(highlighted.yPos),
                                r, highlighted.magnitude);
                        labelCount++;
                    }
                }
            }
        }

        // Sorts all 361 slots, not just the live ones, so slot order changes every frame.
        Collections.sort(labelSlots, new Comparator() {
            @Override
            public int compare(Object object1, Object object2) {
                return compareDepth((Label)object1, (Label)object2);
            }

            // Ascending depth puts the lowest magnitude first.
            int compareDepth(Label label1, Label label2) {
                double depth1 = label1.depth;
                double depth2 = label2.depth;
                if (depth1 > depth2)
                    return 1;
                else
                    if (depth1 < depth2)
                        return -1;
                    else
                        return 0;
            }
        });

        // Labels already hidden are skipped as the outer label. Because the test gives the same
        // result for a pair in either order, the earlier, lower-magnitude label of an overlapping
        // pair stays visible.
        for (int i = 0; i < labelCount; i++) {
            if (labelSlots.get(i).visible) {
                for (int j = 0; j < labelCount; j++) {
                    if (i != j) {
                        suppressOverlap(labelSlots.get(i), labelSlots.get(j));
                    }
                }
            }
        }

        for (int i = 0; i < labelCount; i++) {
            Label label = labelSlots.get(i);
            // Hidden labels are still drawn, at half the alpha, 64 instead of 128.
            if (label.visible) {
                setPaintColor(Color.argb(128, 255, 255, 255));
                drawLabel(canvas, label.text, label.x, label.y, label.pad);
            } else {
                setPaintColor(Color.argb(64, 255, 255, 255));
                drawLabel(canvas, label.text, label.x, label.y, label.pad);
            }
        }
    }

    /**
     * Names get no pad and a depth of 9999. Their width is the bare text width because
     * drawCardinalText centres them on the point.
     */
    private void fillNameLabel(Label label, String name, final float x, final float y) {
        Paint.FontMetrics fontMetrics;
        float width = paint.measureText(name);
        fontMetrics = paint.getFontMetrics();
        label.set(name, x, y, width, fontMetrics.descent - fontMetrics.ascent, 0.0f, 9999.0);
    }

    /**
     * Each tick fades the ring by 12 and grows it by 8 px, every 70 ms. It restarts after 22
     * ticks, about 1.5 s, at a largest drawn radius of 168 px. The tick only updates the values;
     * onDraw reads them on its next pass. The chain stops when animating is false or a newer
     * chain has started.
     */
    public void startPulse() {
        // Bumping the counter retires any loop already running. The first tick runs on the next
        // message, not after 70 ms.
        final int chain = ++pulseChain;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Alpha falls 255, 243, …, 3 and then goes below zero on the 22nd tick, which
                // resets it to 255 and the radius to 0.
                pulseAlpha = pulseAlpha - 12;
                pulseRadius = pulseRadius + 8;
                if (pulseAlpha < 0) {
                    pulseAlpha = 255;
                    pulseRadius = 0;
                }
                // Both conditions are checked after the update, so a stopped loop applies one
                // final tick.
                if (animating && chain == pulseChain) {
                    handler.postDelayed(this, 70);
                }
            }
        });
    }

    /**
     * Composes the stored view rotation with one swipe step and stores the result back as three
     * angles. A unit vector is turned by the stored rotation (Z by alpha, Y by beta, Z by gamma).
     * It is then turned by the step: X by delta, Z by −epsilon, X by −delta, which is a turn of
     * epsilon about an axis set by delta. Tracking where z and x end up recovers the new angles.
     */
    public void updateSwipeRotation() {
        double alpha = storage.getSwipeAlpha();
        double beta = storage.getSwipeBeta();
        double gamma = storage.getSwipeGamma();
        double delta = storage.getSwipeDelta();
        double epsilon = storage.getSwipeEpsilon();
        double a, b, c, d;

        Astronomy.Vector3 z = new Astronomy.Vector3(0, 0, 1);
        z.rotateZ(alpha);
        z.rotateY(beta);
        z.rotateZ(gamma);
        // The delta, −epsilon, −delta sandwich tilts the turn axis by delta and then tilts it
        // back.
        z.rotateX(delta);
        z.rotateZ(-epsilon);
        z.rotateX(-delta);
        // a is the polar angle of the turned z axis, in the range 0 to π, and is stored as beta.
        a = Math.acos(z.z);
        b = Math.sin(a);
        // When the turned z axis sits on the pole, sin a is 0 and its azimuth is undefined. c is
        // then 0, and the whole turn about z ends up in d.
        if (b == 0) {
            c = 0;
        } else {
            // b is positive here, so dividing by −b only negates both components. c is the turned
            // axis's azimuth plus π, stored as gamma.
            c = Math.atan2(z.y / (-b), z.x / (-b));
        }

        // The x axis is turned the same way, then c and a are undone, which leaves only the
        // remaining turn about z; d reads it off and is stored as alpha.
        Astronomy.Vector3 x = new Astronomy.Vector3(1, 0, 0);
        x.rotateZ(alpha);
        x.rotateY(beta);
        x.rotateZ(gamma);
        x.rotateX(delta);
        x.rotateZ(-epsilon);
        x.rotateX(-delta);
        x.rotateZ(-c);
        x.rotateY(-a);
        d = Math.atan2(x.y, x.x);

        // Only the three angles change. swipeDelta and swipeEpsilon stay as they are, so the next
        // call applies the same step again, which is what the fling loop depends on.
        storage.setSwipeAlpha(d);
        storage.setSwipeBeta(a);
        storage.setSwipeGamma(c);

        x.setXyz(1, 0, 0);
        x.rotateZ(-gamma);
        x.rotateY(-beta);
        x.rotateZ(-alpha);
    }

    /**
     * Recomputes and repaints the whole chart on every call. The order is: read settings, orient,
     * compute and project the sky, then paint back to front. Lines, the search pulse, then stars,
     * Messier objects, satellites, poles, planets, comets and meteors come first. The sun,
     * planets[0] and planets[1] follow by distance, then the moon, the highlight, labels, great
     * circles, the horizon, cardinal points, the crosshair and the text readouts. Later paint
     * covers earlier paint.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        boolean crossHair;
        boolean altitudeAzimuth;
        boolean raDec;
        boolean belowHorizon;
        boolean constellationLine;
        boolean constellationName;
        boolean starName;
        boolean ecliptic;
        boolean equator;
        boolean cardinalPoints;
        double azimuth, pitch, roll;
        double alpha, beta, gamma, delta;
        double limitingVisualMagnitude;
        // Label text scales with zoom up to 3.5; starScale caps disc size at a zoom of 2.
        float fontScale = 3.5f;
        float starScale;

        super.onDraw(canvas);
        // Get parameter values from storage
        limitingVisualMagnitude = storage.getVM();
        // Every setting is read afresh each frame, so a change in storage appears on the next
        // redraw.
        scale = storage.getScale();
        rtl = storage.getRTL();
        crossHair = storage.getCrossHair();
        altitudeAzimuth = storage.getAltitudeAzimuth();
        raDec = storage.getRaDec();
        belowHorizon = storage.getBelowHorizon();
        constellationLine = storage.getConstellationLine();
        constellationName = storage.getConstellationName();
        starName = storage.getStarName();
        // Also read by the label helpers through the field, so it must be set before any label is
        // laid out.
        iauName = storage.getIAUName();
        ecliptic = storage.getEcliptic();
        equator = storage.getEquator();
        galacticEquator = storage.getGalacticEquator();
        cardinalPoints = storage.getCardinalPoints();
        messier = storage.getMessier();
        pole = storage.getPole();
        navigationalStars = storage.getNavigationalStars();
        swipeMove = storage.getSwipeMove();
        bigFontSize = storage.getBigFontSize();

        // The sensor angles are used when swipeMove is false, and the swipe angles when it is
        // true.
        azimuth = storage.getAzimuth();
        pitch = storage.getPitch();
        roll = storage.getRoll();
        alpha = storage.getSwipeAlpha();
        beta = storage.getSwipeBeta();
        gamma = storage.getSwipeGamma();
        // The local delta holds swipeZeta, not swipeDelta. It is the fourth angle of the
        // swipe-mode projection and rotation.
        delta = storage.getSwipeZeta();

        // Get information about the view
        viewBounds.set(0, 0, getWidth(), getHeight());

        // Determine the view direction and the horizon points to its sides
        if (!swipeMove)
            Astronomy.rotateSensorToHorizon(orientation, azimuth, pitch, roll);
        else
            Astronomy.rotateToHorizon(orientation, alpha, beta, gamma, delta);
        // horizonRight and horizonLeft must be moved before the projection below, because the
        // horizon rotation reads horizonRight's projected position.
        skyCatalog.horizonRight.setAzimuth(orientation.longitude + Math.PI / 2);
        // Both side points sit on the horizon at right angles to the view azimuth; horizonRight
        // later gives the horizon's on-screen tilt.
        skyCatalog.horizonRight.setAltitude(0);
        skyCatalog.horizonLeft.setAzimuth(orientation.longitude - Math.PI / 2);
        skyCatalog.horizonLeft.setAltitude(0);

        // Get environment parameters
        double longitude = storage.getLongitude();
        double latitude = storage.getLatitude();
        double sinLatitude = storage.getSinLatitude();
        double cosLatitude = storage.getCosLatitude();
        Date t;
        if (storage.getDateTime()) {
            // With the date-time option on, the view time is the stored calendar moved by the
            // stored day and second offsets; otherwise it is the device clock.
            Calendar calendar = storage.getCalendar();
            calendar.add(Calendar.DAY_OF_MONTH, storage.getOffsetDays());
            calendar.add(Calendar.SECOND, storage.getOffsetSeconds());
            t = calendar.getTime();
        } else {
            t = new Date();
        }

        // Calculate the sky
        skyCatalog.computePositions(longitude, latitude, t, limitingVisualMagnitude, sinLatitude, cosLatitude);

        // Project onto the view
        if (!swipeMove)
            skyCatalog.project(azimuth, pitch, roll, limitingVisualMagnitude);
        else
            skyCatalog.projectRotated(alpha, beta, gamma, delta, limitingVisualMagnitude);

        // determine the screen rotation to make the text upright
        if (Math.toRadians(30) <= roll && roll <= Math.toRadians(150))
            screenRotation = 270;
        // Checked in order, so later tests override earlier ones. A roll of 90° sets 270, but a
        // pitch of 40° then replaces it with 180. If nothing matches, the previous rotation stays.
        if (Math.toRadians(-150) <= roll && roll <= Math.toRadians(-30))
            screenRotation = 90;
        if (pitch >= Math.toRadians(30))
            screenRotation = 180;
        if (pitch <= Math.toRadians(-30))
            screenRotation = 0;

        // Filled, anti-aliased, 1 px paint is the baseline; sections that change the paint set it
        // back.
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // constellation line
        if (overlaysVisible && constellationLine) {
            // Constellation lines share one colour, set once before the loop.
            setPaintColor(Color.argb(224, 128, 128, 255));
            for (int i=0; i<skyCatalog.constellationLines.size(); i++) {
                ConstellationLine cl = skyCatalog.constellationLines.get(i);
                // A line is drawn when both end stars are flagged visible and at least one end is
                // on screen. Unlike the star discs, it ignores the magnitude limit and the
                // horizon.
                if ((viewBounds.contains(toScreenX(skyCatalog.stars.get(cl.startIndex).xPos),
                        toScreenY(skyCatalog.stars.get(cl.startIndex).yPos)) ||
                    (viewBounds.contains(toScreenX(skyCatalog.stars.get(cl.endIndex).xPos),
                        toScreenY(skyCatalog.stars.get(cl.endIndex).yPos)))) &&
                    (skyCatalog.stars.get(cl.startIndex).visible) &&
                    (skyCatalog.stars.get(cl.endIndex).visible)) {
                    canvas.drawLine(toScreenX(skyCatalog.stars.get(cl.startIndex).xPos),
                            toScreenY(skyCatalog.stars.get(cl.startIndex).yPos),
                            toScreenX(skyCatalog.stars.get(cl.endIndex).xPos),
                            toScreenY(skyCatalog.stars.get(cl.endIndex).yPos),
                            paint);
                }
            }
        }

        // For example, scale 5 gives fontScale 3.5 and starScale 2, while scale 1.5 gives 1.5 for
        // both.
        if (scale < 3.5f) fontScale = scale;
        if (scale < 2.0f) starScale = scale; else starScale = 2.0f;

        // draw indicator for specific a celestial object
        SearchEntry name = storage.getSearchStarName();
        // A stored search target gets a pulse ring and direction indicators. With no target, the
        // indicator flags are only reset.
        if (name != null) {
            // Each case below sets hasCoordinates on the searched object. Every draw and label
            // test accepts "hasCoordinates || magnitude <= limit", so the target is drawn and
            // labelled even when it is fainter than the limiting magnitude.
            double xpos, ypos;
            boolean visible;
            // category chooses the list and index chooses the entry. Categories 4, 5, 8 and 9
            // ignore index.
            switch (name.category) {
                case 1: // fixed star
                    // An index past the star list yields the far point −9999 with visible false.
                    // The direction test below then lights the east and south indicators.
                    if (name.index < skyCatalog.stars.size()) {
                        xpos = skyCatalog.stars.get(name.index).xPos;
                        ypos = skyCatalog.stars.get(name.index).yPos;
                        visible = skyCatalog.stars.get(name.index).visible;
                        skyCatalog.stars.get(name.index).hasCoordinates = true;
                    } else {
                        xpos = -9999.0;
                        ypos = -9999.0;
                        visible = false;
                    }
                    break;
                case 2: // constellation
                    xpos = skyCatalog.constellationNames.get(name.index).xPos;
                    ypos = skyCatalog.constellationNames.get(name.index).yPos;
                    visible = skyCatalog.constellationNames.get(name.index).visible;
                    skyCatalog.constellationNames.get(name.index).hasCoordinates = true;
                    break;
                case 3: // planet star
                    xpos = skyCatalog.planets[name.index].xPos;
                    ypos = skyCatalog.planets[name.index].yPos;
                    visible = skyCatalog.planets[name.index].visible;
                    skyCatalog.planets[name.index].hasCoordinates = true;
                    break;
                case 4: // moon
                    xpos = skyCatalog.moon.xPos;
                    ypos = skyCatalog.moon.yPos;
                    visible = skyCatalog.moon.visible;
                    skyCatalog.moon.hasCoordinates = true;
                    break;
                case 5: // sun
                    xpos = skyCatalog.sun.xPos;
                    ypos = skyCatalog.sun.yPos;
                    visible = skyCatalog.sun.visible;
                    skyCatalog.sun.hasCoordinates = true;
                    break;
                case 6: // messier object
                    xpos = skyCatalog.messierObjects[name.index].xPos;
                    ypos = skyCatalog.messierObjects[name.index].yPos;
                    visible = skyCatalog.messierObjects[name.index].visible;
                    skyCatalog.messierObjects[name.index].hasCoordinates = true;
                    break;
                case 7:
                    xpos = skyCatalog.poles[name.index].xPos;
                    ypos = skyCatalog.poles[name.index].yPos;
                    visible = skyCatalog.poles[name.index].visible;
                    skyCatalog.poles[name.index].hasCoordinates = true;
                    break;
                case 8: // galactic center
                    xpos = skyCatalog.galacticCenter.xPos;
                    ypos = skyCatalog.galacticCenter.yPos;
                    visible = skyCatalog.galacticCenter.visible;
                    skyCatalog.galacticCenter.hasCoordinates = true;
                    break;
                case 9: // Highlighted Star
                    if (skyCatalog.highlighted != null) {
                        xpos = skyCatalog.highlighted.xPos;
                        ypos = skyCatalog.highlighted.yPos;
                        visible = skyCatalog.highlighted.visible;
                        skyCatalog.highlighted.hasCoordinates = true;
                    } else {
                        xpos = -9999.0;
                        ypos = -9999.0;
                        visible = false;
                    }
                    break;
                case 10: // Comets
                    xpos = skyCatalog.comets.get(name.index).xPos;
                    ypos = skyCatalog.comets.get(name.index).yPos;
                    visible = skyCatalog.comets.get(name.index).visible;
                    skyCatalog.comets.get(name.index).hasCoordinates = true;
                    break;
                case 11: // Meteors
                    xpos = skyCatalog.meteors.get(name.index).xPos;
                    ypos = skyCatalog.meteors.get(name.index).yPos;
                    visible = skyCatalog.meteors.get(name.index).visible;
                    skyCatalog.meteors.get(name.index).hasCoordinates = true;
                    break;
                case 12: // Satellites, ISS
                    xpos = skyCatalog.satellites.get(name.index).xPos;
                    ypos = skyCatalog.satellites.get(name.index).yPos;
                    visible = skyCatalog.satellites.get(name.index).visible;
                    skyCatalog.satellites.get(name.index).hasCoordinates = true;
                    break;
                default:
                    // Unknown categories fall back to the same off-chart point.
                    xpos = -9999.0;
                    ypos = -9999.0;
                    visible = false;
            }
            // draw pulse circle
            final int animationStrokeWidth = 3;
            // The ring is centred on the target's projected point, whether or not it is on screen.
            float indicatorX = toScreenX(xpos);
            float indicatorY = toScreenY(ypos);
            boolean east;
            boolean west;
            boolean north;
            boolean south;
            // A visible target shows the ring when it is on screen, and lights an indicator only
            // for an edge it lies beyond. A target that is not visible lights one horizontal and
            // one vertical indicator, chosen by which side of the display centre it projects to.
            if (visible) {
                if (viewBounds.contains(indicatorX, indicatorY)) {
                    paint.setStrokeWidth(animationStrokeWidth);
                    paint.setStyle(Paint.Style.STROKE);
                    setPaintColor(Color.argb(pulseAlpha, 255, 255, 255));
                    canvas.drawCircle(indicatorX, indicatorY, pulseRadius, paint);
                }
                // east means left of the view, west right, north above and south below.
                east = indicatorX < 0;
                west = indicatorX > getWidth();
                north = indicatorY < 0;
                south = indicatorY > getHeight();
            }
            else {
                // Compared with the display centre, not the view's, because toScreenX and
                // toScreenY centre on the display.
                east = indicatorX <= screenWidth / 2;
                west = indicatorX > screenWidth / 2;
                north = indicatorY <= screenHeight / 2;
                south = indicatorY > screenHeight / 2;
            }
            // Category 12 targets flagged outOfRange get no indicators at all.
            if (name.category == 12 && skyCatalog.satellites.get(name.index).outOfRange) {
                east = false;
                west = false;
                north = false;
                south = false;
            }
            // Each indicator is changed only on a state change, using the cached flags. The views
            // are found in the parent, so the parent must contain these four ids.
            if (!eastIndicatorShown && east) {
                ((View) getParent()).findViewById(R.id.east_indicator).setVisibility(VISIBLE);
                eastIndicatorShown = true;
            }
            if (eastIndicatorShown && !east) {
                ((View) getParent()).findViewById(R.id.east_indicator).setVisibility(INVISIBLE);
                eastIndicatorShown = false;
            }
            if (!westIndicatorShown && west) {
                ((View) getParent()).findViewById(R.id.west_indicator).setVisibility(VISIBLE);
                westIndicatorShown = true;
            }
            if (westIndicatorShown && !west) {
                ((View) getParent()).findViewById(R.id.west_indicator).setVisibility(INVISIBLE);
                westIndicatorShown = false;
            }
            if (!northIndicatorShown && north) {
                ((View) getParent()).findViewById(R.id.north_indicator).setVisibility(VISIBLE);
                northIndicatorShown = true;
            }
            if (northIndicatorShown && !north) {
                ((View) getParent()).findViewById(R.id.north_indicator).setVisibility(INVISIBLE);
                northIndicatorShown = false;
            }
            if (!southIndicatorShown && south) {
                ((View) getParent()).findViewById(R.id.south_indicator).setVisibility(VISIBLE);
                southIndicatorShown = true;
            }
            if (southIndicatorShown && !south) {
                ((View) getParent()).findViewById(R.id.south_indicator).setVisibility(INVISIBLE);
                southIndicatorShown = false;
            }
        } else {
            // With no target, only the cached flags are cleared.
            eastIndicatorShown = false;
            westIndicatorShown = false;
            northIndicatorShown = false;
            southIndicatorShown = false;
        }

        // The pulse ring left the paint as a 3 px stroke; the filled discs that follow need the
        // baseline back.
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // stars
        for (CelestialBody star : skyCatalog.stars) {
            // Uses the same navigational filter as layoutStarLabels, so labels and discs match.
            if (navigationalStars && !star.navigational)
                continue;
            if (star.visible &&
                    (star.hasCoordinates || star.magnitude <= limitingVisualMagnitude) &&
                    ((belowHorizon) || !(star.altitude <= 0))) {
                // The radius uses starScale, while alpha in starColor follows the full zoom.
                int r = starRadius(star.magnitude, starScale);
                if (viewBounds.contains(toScreenX(star.xPos) - r,
                        toScreenY(star.yPos) - r) ||
                        viewBounds.contains(toScreenX(star.xPos) + r,
                                toScreenY(star.yPos) - r) ||
                        viewBounds.contains(toScreenX(star.xPos) - r,
                                toScreenY(star.yPos) + r) ||
                        viewBounds.contains(toScreenX(star.xPos) + r,
                                toScreenY(star.yPos) + r)) {
                    setPaintColor(starColor(star.colorIndex, star.magnitude));
                    canvas.drawCircle(toScreenX(star.xPos), toScreenY(star.yPos), r, paint);
                }
            }
        }

        if (messier) {
            for (CelestialBody messier: skyCatalog.messierObjects) {
                if (messier.visible &&
                        (messier.hasCoordinates || messier.magnitude <= limitingVisualMagnitude) &&
                        ((belowHorizon) || !(messier.altitude <= 0))) {
                    // Messier objects, satellites, poles, comets and meteors use a fixed
                    // 2·starScale disc, so their size ignores magnitude.
                    int r = (int) (starScale * 2);
                    if (viewBounds.contains(toScreenX(messier.xPos) - r,
                            toScreenY(messier.yPos) - r) ||
                            viewBounds.contains(toScreenX(messier.xPos) + r,
                                    toScreenY(messier.yPos) - r) ||
                            viewBounds.contains(toScreenX(messier.xPos) - r,
                                    toScreenY(messier.yPos) + r) ||
                            viewBounds.contains(toScreenX(messier.xPos) + r,
                                    toScreenY(messier.yPos) + r)) {
                        setPaintColor(Color.argb(255, 0, 255, 0));
                        canvas.drawCircle(toScreenX(messier.xPos), toScreenY(messier.yPos), r, paint);
                    }
                }
            }
        }

        // ISS, CSS
        for (PassPredictor passPredictor : skyCatalog.satellites) {
            if (("NORAD25544".equals(passPredictor.name) && storage.getISS()) ||
                    "NORAD48274".equals(passPredictor.name) && storage.getCSS()) {
                if (passPredictor.visible &&
                        (passPredictor.hasCoordinates || passPredictor.magnitude <= limitingVisualMagnitude) &&
                        ((belowHorizon) || !(passPredictor.altitude <= 0))) {
                    int r = (int) (starScale * 2);
                    if (viewBounds.contains(toScreenX(passPredictor.xPos) - r,
                            toScreenY(passPredictor.yPos) - r) ||
                            viewBounds.contains(toScreenX(passPredictor.xPos) + r,
                                    toScreenY(passPredictor.yPos) - r) ||
                            viewBounds.contains(toScreenX(passPredictor.xPos) - r,
                                    toScreenY(passPredictor.yPos) + r) ||
                            viewBounds.contains(toScreenX(passPredictor.xPos) + r,
                                    toScreenY(passPredictor.yPos) + r)) {
                        int color = Color.argb(255, 0, 255, 0); // GREEN
                        // Red marks a satellite flagged inEclipse; otherwise it is green.
                        if (passPredictor.inEclipse)
                            color = Color.argb(255, 255, 0, 0);
                        setPaintColor(color);
                        canvas.drawCircle(toScreenX(passPredictor.xPos), toScreenY(passPredictor.yPos), r, paint);
                    }
                }
            }
        }

        if (pole) {
            for (CelestialBody pole : skyCatalog.poles) {
                if (pole.visible &&
                        (pole.hasCoordinates || pole.magnitude <= limitingVisualMagnitude) &&
                        (belowHorizon || !(pole.altitude <= 0))) {
                    int r = (int) (starScale * 2);
                    if (viewBounds.contains(toScreenX(pole.xPos) - r,
                            toScreenY(pole.yPos) - r) ||
                            viewBounds.contains(toScreenX(pole.xPos) + r,
                                    toScreenY(pole.yPos) - r) ||
                            viewBounds.contains(toScreenX(pole.xPos) - r,
                                    toScreenY(pole.yPos) + r) ||
                            viewBounds.contains(toScreenX(pole.xPos) + r,
                                    toScreenY(pole.yPos) + r)) {
                        setPaintColor(Color.argb(255, 0, 255, 0));
                        canvas.drawCircle(toScreenX(pole.xPos), toScreenY(pole.yPos), r, paint);
                    }
                }
            }
        }

        // planet star
        for (int i=7; i>=2; i--) {
            // Draws indices 7 down to 2. In navigational mode only 2, 3 and 4 pass the filter.
            // planets[0] and planets[1] are drawn below, ordered with the sun.
            if (!navigationalStars || (i >= 1 && 4 >= i)) {
                Planet planet = skyCatalog.planets[i];
                if (planet.visible &&
                        (planet.hasCoordinates || planet.magnitude <= limitingVisualMagnitude) &&
                        (belowHorizon || !(planet.altitude <= 0))) {
                    int r = starRadius(planet.magnitude, starScale);
                    if (viewBounds.contains(toScreenX(planet.xPos) - r,
                            toScreenY(planet.yPos) - r) ||
                            viewBounds.contains(toScreenX(planet.xPos) + r,
                                    toScreenY(planet.yPos) - r) ||
                            viewBounds.contains(toScreenX(planet.xPos) - r,
                                    toScreenY(planet.yPos) + r) ||
                            viewBounds.contains(toScreenX(planet.xPos) + r,
                                    toScreenY(planet.yPos) + r)) {
                        setPaintColor(starColor(planet.colorIndex, planet.magnitude));
                        canvas.drawCircle(toScreenX(planet.xPos), toScreenY(planet.yPos), r, paint);
                    }
                }
            }
        }

        // Comets
        if (storage.showComet) {
            // Drawn only while storage.showComet is on.
            for (Comet comet : skyCatalog.comets) {
                if (comet.visible &&
                        (comet.hasCoordinates || comet.magnitude <= limitingVisualMagnitude) &&
                        (belowHorizon || !(comet.altitude <= 0))) {
                    int r = (int) (starScale * 2);
                    if (viewBounds.contains(toScreenX(comet.xPos) - r,
                                toScreenY(comet.yPos) - r) ||
                            viewBounds.contains(toScreenX(comet.xPos) + r,
                                    toScreenY(comet.yPos) - r) ||
                            viewBounds.contains(toScreenX(comet.xPos) - r,
                                    toScreenY(comet.yPos) + r) ||
                            viewBounds.contains(toScreenX(comet.xPos) + r,
                                    toScreenY(comet.yPos) + r)) {
                        setPaintColor(Color.argb(255, 0, 255, 0));
                        canvas.drawCircle(toScreenX(comet.xPos), toScreenY(comet.yPos), r, paint);
                    }
                }
            }
        }

        // Meteors
        if (storage.showMeteor) {
            // Drawn only while storage.showMeteor is on.
            for (CelestialBody meteor : skyCatalog.meteors) {
                if (meteor.visible &&
                        (meteor.hasCoordinates || meteor.magnitude <= limitingVisualMagnitude) &&
                        (belowHorizon || !(meteor.altitude <= 0))) {
                    int r = (int) (starScale * 2);
                    if (viewBounds.contains(toScreenX(meteor.xPos) - r,
                                toScreenY(meteor.yPos) - r) ||
                            viewBounds.contains(toScreenX(meteor.xPos) + r,
                                    toScreenY(meteor.yPos) - r) ||
                            viewBounds.contains(toScreenX(meteor.xPos) - r,
                                    toScreenY(meteor.yPos) + r) ||
                            viewBounds.contains(toScreenX(meteor.xPos) + r,
                                    toScreenY(meteor.yPos) + r)) {
                        setPaintColor(Color.argb(255, 0, 255, 0));
                        canvas.drawCircle(toScreenX(meteor.xPos), toScreenY(meteor.yPos), r, paint);
                    }
                }
            }
        }

        // draw in order of decreasing distance
        double sunEarthDistance = skyCatalog.sun.distanceFrom(skyCatalog.earth);
        // Distances are recomputed each frame, so the paint order among these three can change as
        // they move.
        double mercuryEarthDistance = skyCatalog.planets[0].distanceFrom(skyCatalog.earth);
        double venusEarthDistance = skyCatalog.planets[1].distanceFrom(skyCatalog.earth);
        // SortEntry orders by descending value, so the farthest body is drawn first and nearer
        // ones paint over it. Index 1 draws sun through drawSun, 2 draws planets[0], and 3
        // draws planets[1].
        sortEntries[0].set(1, sunEarthDistance);
        sortEntries[1].set(2, mercuryEarthDistance);
        sortEntries[2].set(3, venusEarthDistance);
        Arrays.sort(sortEntries);
        // Each entry is drawn through the same visibility tests as the other bodies.
        for (int i = 0; i < 3; i++) {
            int type = sortEntries[i].getIndex();
            switch (type) {
                case 1:
                    drawSun(canvas, limitingVisualMagnitude, belowHorizon, starScale);
                    break;
                case 2:
                    // In navigational mode planets[0] is skipped, while planets[1] is always
                    // drawn, matching the 1-to-4 planet filter.
                    if (!navigationalStars)
                        drawStar(canvas, limitingVisualMagnitude, belowHorizon, skyCatalog.planets[0], starScale);
                    break;
                case 3:
                    drawStar(canvas, limitingVisualMagnitude, belowHorizon, skyCatalog.planets[1], starScale);
                    break;
            }
        }
        // The moon is painted after the sun and both planets, so it covers them where they
        // overlap.
        if (skyCatalog.moon.visible &&
                (skyCatalog.moon.hasCoordinates || skyCatalog.moon.magnitude <= limitingVisualMagnitude) &&
                (belowHorizon || !(skyCatalog.moon.altitude <= 0))) {
            // Stroke width 0 gives a hairline edge for the phase shapes.
            paint.setStrokeWidth(0);
            // The radius follows the moon's magnitude through starRadius like any star.
            int r = starRadius(skyCatalog.moon.magnitude, starScale);
            if (viewBounds.contains(toScreenX(skyCatalog.moon.xPos) - r,
                        toScreenY(skyCatalog.moon.yPos) - r) ||
                    viewBounds.contains(toScreenX(skyCatalog.moon.xPos) + r,
                            toScreenY(skyCatalog.moon.yPos) - r) ||
                    viewBounds.contains(toScreenX(skyCatalog.moon.xPos) - r,
                            toScreenY(skyCatalog.moon.yPos) + r) ||
                    viewBounds.contains(toScreenX(skyCatalog.moon.xPos) + r,
                            toScreenY(skyCatalog.moon.yPos) + r)) {
                // theta is direction from the moon to its bright limb point
                double theta;
                // When brightLimbPoint is not visible, the operands are reversed. The angle then
                // points from darkLimbPoint towards the moon.
                if (skyCatalog.brightLimbPoint.visible) {
                    theta = Math.atan2(
                            toScreenY(skyCatalog.brightLimbPoint.yPos) - toScreenY(skyCatalog.moon.yPos),
                            toScreenX(skyCatalog.brightLimbPoint.xPos) - toScreenX(skyCatalog.moon.xPos));
                } else {
                    theta = Math.atan2(
                            toScreenY(skyCatalog.moon.yPos) - toScreenY(skyCatalog.darkLimbPoint.yPos),
                            toScreenX(skyCatalog.moon.xPos) - toScreenX(skyCatalog.darkLimbPoint.xPos));
                }
                // The elongation in ecliptic longitude, wrapped once into the range 0 to 2π. 0 and
                // π correspond to the sun and the moon sharing and opposing longitude.
                double phase = skyCatalog.moon.eclipticLongitude - skyCatalog.sun.eclipticLongitude;
                if (phase > 2 * Math.PI)
                    phase = phase - 2 * Math.PI;
                if (phase < 0)
                    phase = phase + 2 * Math.PI;
                // save and restore keep the rotation toward the bright limb from affecting later
                // drawing.
                canvas.save();
                // Draw shaded circle
                setPaintColor(Color.argb(255, 32, 32, 32));
                // A dark full disc is painted first; the lit part is drawn over it.
                canvas.drawCircle(toScreenX(skyCatalog.moon.xPos), toScreenY(skyCatalog.moon.yPos), r, paint);
                setPaintColor(starColor(skyCatalog.moon.colorIndex, skyCatalog.moon.magnitude));
                // Draw phase
                canvas.rotate((float) Math.toDegrees(theta),
                        toScreenX(skyCatalog.moon.xPos), toScreenY(skyCatalog.moon.yPos));
                // The lit shape is two contours: the right half of the disc, which faces the
                // bright limb after the rotation, and a half-ellipse of half-width r·|cos(phase)|
                // on the terminator. Under Path's default winding fill, an ellipse swept against
                // the disc's direction cancels the overlap, while one swept the same way adds to
                // it.
                path.reset();
                arcRect.set(toScreenX(skyCatalog.moon.xPos) - r, toScreenY(skyCatalog.moon.yPos) - r,
                        toScreenX(skyCatalog.moon.xPos) + r, toScreenY(skyCatalog.moon.yPos) + r);
                path.addArc(arcRect, -90, 180);
                // Phase 60° gives cos 0.5: the half-ellipse lies inside the lit half and is swept
                // opposite, leaving a crescent r/2 wide. Phase 120° gives cos −0.5: the ellipse
                // lies on the dark side and is swept the same way, giving a lit span of 1.5r. At
                // phase π the span is the full disc.
                if (phase <= Math.PI / 2 || 3 * Math.PI / 2 <= phase) {
                    arcRect.set(
                            (float) (toScreenX(skyCatalog.moon.xPos) - r * Math.cos(phase)),
                            toScreenY(skyCatalog.moon.yPos) - r,
                            (float) (toScreenX(skyCatalog.moon.xPos) + r * Math.cos(phase)),
                            toScreenY(skyCatalog.moon.yPos) + r);
                    // A sweep of −180 from 90 runs back through 0°, on the lit side, so this
                    // contour winds opposite to the first and is subtracted.
                    path.addArc(arcRect, 90, -180);
                } else {
                    arcRect.set(
                            (float) (toScreenX(skyCatalog.moon.xPos) + r * Math.cos(phase)),
                            toScreenY(skyCatalog.moon.yPos) - r,
                            (float) (toScreenX(skyCatalog.moon.xPos) - r * Math.cos(phase)),
                            toScreenY(skyCatalog.moon.yPos) + r);
                    // The rectangle's left and right come from x ± r·cos(phase) with cos negative
                    // here, so it stays a valid rectangle. Sweeping 180 from 90 runs through 180°,
                    // on the dark side, in the same direction, so it is added.
                    path.addArc(arcRect, 90, 180);
                }
                canvas.drawPath(path, paint);
                canvas.restore();
            }
        }

        // highlighted star
        paint.setStrokeWidth(1);
        // The highlighted body is drawn as a larger 3·starScale green disc over everything above,
        // and is skipped when null.
        if (skyCatalog.highlighted != null &&
                skyCatalog.highlighted.visible &&
                (skyCatalog.highlighted.hasCoordinates || skyCatalog.highlighted.magnitude <= limitingVisualMagnitude) &&
                ((belowHorizon) || !(skyCatalog.highlighted.altitude <= 0))) {
            int r = (int) (starScale * 3);
            if (viewBounds.contains(toScreenX(skyCatalog.highlighted.xPos) - r,
                        toScreenY(skyCatalog.highlighted.yPos) - r) ||
                    viewBounds.contains(toScreenX(skyCatalog.highlighted.xPos) + r,
                            toScreenY(skyCatalog.highlighted.yPos) - r) ||
                    viewBounds.contains(toScreenX(skyCatalog.highlighted.xPos) - r,
                            toScreenY(skyCatalog.highlighted.yPos) + r) ||
                    viewBounds.contains(toScreenX(skyCatalog.highlighted.xPos) + r,
                            toScreenY(skyCatalog.highlighted.yPos) + r)) {
                setPaintColor(Color.argb(255, 0, 255, 0));
                canvas.drawCircle(toScreenX(skyCatalog.highlighted.xPos),
                        toScreenY(skyCatalog.highlighted.yPos), r, paint);
            }
        }

        // star name
        if (overlaysVisible && starName) {
            setPaintColor(Color.argb(128, 255, 255, 255));
            // For example, fontScale 3.5 at density 2 gives 70 px, or 105 px with the big font
            // option.
            paint.setTextSize(fontScale * 10 * (bigFontSize ? 1.5f : 1.0f) * density);
            // Runs before the constellation names because drawConstellationNames moves names
            // against the labels laid out here.
            layoutStarLabels(canvas, starScale);
        }

        // constellation name
        if (overlaysVisible && constellationName) {
            setPaintColor(Color.argb(112, 128, 255, 255));
            paint.setTextSize(fontScale * 10 * (bigFontSize ? 1.5f : 1.0f) * density);
            // The same text size as the star labels.
            drawConstellationNames(canvas);
        }

        // ecliptic
        if (overlaysVisible && ecliptic) {
            paint.setStrokeWidth(3);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            setPaintColor(Color.argb(128, 255, 255, 0));
            // A segment joins consecutive points when both are visible and above the horizon
            // (unless belowHorizon is on) and at least one end is on screen.
            for (int i = 0; i < skyCatalog.eclipticCircle.length - 1; i++) {
                if (skyCatalog.eclipticCircle[i].visible &&
                        (belowHorizon || !(skyCatalog.eclipticCircle[i].altitude <= 0)) &&
                        skyCatalog.eclipticCircle[i + 1].visible &&
                        (belowHorizon || !(skyCatalog.eclipticCircle[i + 1].altitude <= 0))) {
                    if (viewBounds.contains(
                            toScreenX(skyCatalog.eclipticCircle[i].xPos),
                            toScreenY(skyCatalog.eclipticCircle[i].yPos)) ||
                            viewBounds.contains(
                                    toScreenX(skyCatalog.eclipticCircle[i + 1].xPos),
                                    toScreenY(skyCatalog.eclipticCircle[i + 1].yPos))) {
                        canvas.drawLine(
                                toScreenX(skyCatalog.eclipticCircle[i].xPos),
                                toScreenY(skyCatalog.eclipticCircle[i].yPos),
                                toScreenX(skyCatalog.eclipticCircle[i + 1].xPos),
                                toScreenY(skyCatalog.eclipticCircle[i + 1].yPos),
                                paint);
                    }
                }
            }
            // The closing segment from the last point back to the first completes the circle.
            int iLast = skyCatalog.eclipticCircle.length - 1;
            if (skyCatalog.eclipticCircle[iLast].visible &&
                    (belowHorizon || !(skyCatalog.eclipticCircle[iLast].altitude <= 0)) &&
                    skyCatalog.eclipticCircle[0].visible &&
                    (belowHorizon || !(skyCatalog.eclipticCircle[0].altitude <= 0))) {
                if (viewBounds.contains(
                        toScreenX(skyCatalog.eclipticCircle[iLast].xPos),
                        toScreenY(skyCatalog.eclipticCircle[iLast].yPos)) ||
                        viewBounds.contains(
                                toScreenX(skyCatalog.eclipticCircle[0].xPos),
                                toScreenY(skyCatalog.eclipticCircle[0].yPos))) {
                    canvas.drawLine(
                            toScreenX(skyCatalog.eclipticCircle[iLast].xPos),
                            toScreenY(skyCatalog.eclipticCircle[iLast].yPos),
                            toScreenX(skyCatalog.eclipticCircle[0].xPos),
                            toScreenY(skyCatalog.eclipticCircle[0].yPos),
                            paint);
                }
            }
        }

        // celestial equator
        if (overlaysVisible && equator) {
            paint.setStrokeWidth(3);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            setPaintColor(Color.argb(196, 255, 30, 10));
            // Uses the same segment rules as the ecliptic, applied to equatorCircle.
            for (int i = 0; i < skyCatalog.equatorCircle.length - 1; i++) {
                if (skyCatalog.equatorCircle[i].visible &&
                        (belowHorizon || !(skyCatalog.equatorCircle[i].altitude <= 0)) &&
                        skyCatalog.equatorCircle[i + 1].visible &&
                        (belowHorizon || !(skyCatalog.equatorCircle[i + 1].altitude <= 0))) {
                    if (viewBounds.contains(
                            toScreenX(skyCatalog.equatorCircle[i].xPos),
                            toScreenY(skyCatalog.equatorCircle[i].yPos)) ||
                            viewBounds.contains(
                                    toScreenX(skyCatalog.equatorCircle[i + 1].xPos),
                                    toScreenY(skyCatalog.equatorCircle[i + 1].yPos))) {
                        canvas.drawLine(
                                toScreenX(skyCatalog.equatorCircle[i].xPos),
                                toScreenY(skyCatalog.equatorCircle[i].yPos),
                                toScreenX(skyCatalog.equatorCircle[i + 1].xPos),
                                toScreenY(skyCatalog.equatorCircle[i + 1].yPos),
                                paint);
                    }
                }
            }
            int iLast = skyCatalog.equatorCircle.length - 1;
            if (skyCatalog.equatorCircle[iLast].visible &&
                    (belowHorizon || !(skyCatalog.equatorCircle[iLast].altitude <= 0)) &&
                    skyCatalog.equatorCircle[0].visible &&
                    (belowHorizon || !(skyCatalog.equatorCircle[0].altitude <= 0))) {
                if (viewBounds.contains(
                        toScreenX(skyCatalog.equatorCircle[iLast].xPos),
                        toScreenY(skyCatalog.equatorCircle[iLast].yPos)) ||
                        viewBounds.contains(
                                toScreenX(skyCatalog.equatorCircle[0].xPos),
                                toScreenY(skyCatalog.equatorCircle[0].yPos))) {
                    canvas.drawLine(
                            toScreenX(skyCatalog.equatorCircle[iLast].xPos),
                            toScreenY(skyCatalog.equatorCircle[iLast].yPos),
                            toScreenX(skyCatalog.equatorCircle[0].xPos),
                            toScreenY(skyCatalog.equatorCircle[0].yPos),
                            paint);
                }
            }
        }

        // galactic equator
        if (overlaysVisible && galacticEquator) {
            paint.setStrokeWidth(3);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            setPaintColor(Color.argb(196, 0, 255, 0));
            // Uses the same segment rules, applied to galacticPlane.
            for (int i = 0; i < skyCatalog.galacticPlane.length - 1; i++) {
                if (skyCatalog.galacticPlane[i].visible &&
                        (belowHorizon || !(skyCatalog.galacticPlane[i].altitude <= 0)) &&
                        skyCatalog.galacticPlane[i + 1].visible &&
                        (belowHorizon || !(skyCatalog.galacticPlane[i + 1].altitude <= 0))) {
                    if (viewBounds.contains(
                            toScreenX(skyCatalog.galacticPlane[i].xPos),
                            toScreenY(skyCatalog.galacticPlane[i].yPos)) ||
                            viewBounds.contains(
                                    toScreenX(skyCatalog.galacticPlane[i + 1].xPos),
                                    toScreenY(skyCatalog.galacticPlane[i + 1].yPos))) {
                        canvas.drawLine(
                                toScreenX(skyCatalog.galacticPlane[i].xPos),
                                toScreenY(skyCatalog.galacticPlane[i].yPos),
                                toScreenX(skyCatalog.galacticPlane[i + 1].xPos),
                                toScreenY(skyCatalog.galacticPlane[i + 1].yPos),
                                paint);
                    }
                }
            }
            // The bulge is filled as translucent quads with a hairline edge.
            setPaintColor(Color.argb(64, 0, 255, 0));
            paint.setStrokeWidth(0);
            // Quad i uses galacticBulge 2i to 2i+3, so 12 quads need at least 26 points. For
            // example, i = 11 reads indices 22 to 25. A quad is filled only when all four corners
            // are visible.
            for (int iQuad = 0; iQuad < 12; iQuad++) {
                CelestialBody bottomLeft = skyCatalog.galacticBulge[iQuad * 2];
                CelestialBody bottomRight = skyCatalog.galacticBulge[iQuad * 2 + 1];
                CelestialBody topLeft = skyCatalog.galacticBulge[(iQuad + 1) * 2];
                CelestialBody topRight = skyCatalog.galacticBulge[(iQuad + 1) * 2 + 1];
                if (bottomLeft.visible && bottomRight.visible && topLeft.visible && topRight.visible) {
                    path.reset();
                    path.moveTo(toScreenX(bottomLeft.xPos), toScreenY(bottomLeft.yPos));
                    path.lineTo(toScreenX(bottomRight.xPos), toScreenY(bottomRight.yPos));
                    path.lineTo(toScreenX(topRight.xPos), toScreenY(topRight.yPos));
                    path.lineTo(toScreenX(topLeft.xPos), toScreenY(topLeft.yPos));
                    path.close();
                    canvas.drawPath(path, paint);
                }
            }
        }

        // horizon
        paint.setStrokeWidth(1);
        // The horizon is an ellipse 2 wide and 2·|sin(latitude)| high in projected units. It is
        // rotated about the view centre to line up with the horizonRight direction.
        double horizonAngle = Math.atan2(skyCatalog.horizonRight.yPos, skyCatalog.horizonRight.xPos);
        // The horizon is drawn in a frame turned about the projected origin, so its arcs can be
        // laid out along the x axis.
        canvas.save();
        canvas.rotate((float) - Math.toDegrees(horizonAngle), toScreenX(0), toScreenY(0));
        // With belowHorizon on, only the horizon half-ellipse is stroked. Otherwise the region
        // between the lower half of the radius-1 circle and the horizon is filled black, covering
        // everything drawn below the horizon.
        if (belowHorizon) {
            paint.setStyle(Paint.Style.STROKE);
            setPaintColor(Color.argb(128, 255, 255, 255));
            // The ellipse's vertical radius is sin of the view altitude. At 30° it is half the
            // horizontal radius, and at 0° it flattens to a line.
            if (orientation.latitude >= 0) {
                arcRect.set(
                        toScreenX(-1.0), toScreenY(Math.sin(orientation.latitude)),
                        toScreenX(1.0), toScreenY(-Math.sin(orientation.latitude)));
                // Starting at 0° and sweeping 180 on screen draws the lower half.
                canvas.drawArc(arcRect, 0.0f, 180.0f, false, paint);
            } else {
                arcRect.set(
                        toScreenX(-1.0), toScreenY(-Math.sin(orientation.latitude)),
                        toScreenX(1.0), toScreenY(Math.sin(orientation.latitude)));
                // For a view below the horizon, the upper half of the ellipse is drawn instead.
                canvas.drawArc(arcRect, 180.0f, 180.0f, false, paint);
            }
        } else {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            setPaintColor(Color.argb(255, 0, 0, 0));
            path.reset();
            arcRect.set(toScreenX(-1.0), toScreenY(1.0), toScreenX(1.0), toScreenY(-1.0));
            // Sweeping from 0° to 180° traces the lower half of the radius-1 circle.
            path.addArc(arcRect, 0, 180);
            if (orientation.latitude >= 0) {
                arcRect.set(
                        toScreenX(-1.0), toScreenY(Math.sin(orientation.latitude)),
                        toScreenX(1.0), toScreenY(-Math.sin(orientation.latitude)));
                // arcTo continues from the circle's end at the left and returns along the lower
                // half of the ellipse, closing the band beneath the horizon.
                path.arcTo(arcRect, 180.0f, -180.0f);
            } else {
                arcRect.set(
                        toScreenX(-1.0), toScreenY(-Math.sin(orientation.latitude)),
                        toScreenX(1.0), toScreenY(Math.sin(orientation.latitude)));
                // Looking downward, the return runs along the upper half of the ellipse, so the
                // filled region also covers the area above the centre up to the horizon.
                path.arcTo(arcRect, 180.0f, 180.0f);
            }
            canvas.drawPath(path, paint);
        }
        // Restores the unrotated canvas for the overlays that follow.
        canvas.restore();

        // cardinal points
        if (overlaysVisible && cardinalPoints) {
            paint.setStrokeWidth(1);
            // Cardinal letters use twice the label size: 20 instead of 10 per font unit.
            paint.setTextSize(fontScale * 20 * (bigFontSize ? 1.5f : 1.0f) * density);
            paint.setStyle(Paint.Style.STROKE);
            setPaintColor(AppUtil.getColor(getContext(), R.color.colorCardinalPoint));
            for (SkyModel.Point point : skyCatalog.cardinalPoints) {
                // The cardinal points are projected here each frame with the same angles as the
                // sky, because the model's projection call above does not cover them.
                if (!swipeMove) {
                    point.projectToScreen(azimuth, pitch, roll);
                } else {
                    point.projectRotated(alpha, beta, gamma, delta);
                }
                if (point.visible) {
                    drawCardinalText(canvas, point.localName, toScreenX(point.xPos), toScreenY(point.yPos));
                }
            }
        }

        // crosshair
        if (overlaysVisible && crossHair) {
            paint.setStrokeWidth(1);
            setPaintColor(Color.argb(128, 255, 255, 255));
            // The crosshair spans the whole display through its centre, which is the projected
            // origin.
            canvas.drawLine(screenWidth / 2.0f, 0, screenWidth / 2.0f, screenHeight, paint);
            canvas.drawLine(0, screenHeight / 2.0f, screenWidth, screenHeight / 2.0f, paint);
        }

        // show current date, time
        if (storage.getDateTime()) {
            // The readouts stack from a baseline of 40·density, each further line one line height
            // lower. Right-to-left layouts align them to the right edge, 10 px in.
            int spaceX = 10;
            setPaintColor(Color.argb(192, 255, 255, 255));
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(30 * (bigFontSize ? 1.5f : 1.0f) * density);

            // Applies the same stored offsets as the sky time so the shown text matches the
            // computed sky.
            Calendar calendar = storage.getCalendar();
            calendar.add(Calendar.DAY_OF_MONTH, storage.getOffsetDays());
            calendar.add(Calendar.SECOND, storage.getOffsetSeconds());
            DateFormat formatter;
            // Shown as the full date with a short time, in the time zone from storage.
            formatter = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
            formatter.setTimeZone(storage.getTimeZone());
            String dateString = formatter.format(calendar.getTime());
            if (rtl) {
                float w = paint.measureText(dateString);
                spaceX = 10;
                canvas.drawText(dateString, screenWidth - spaceX - w, 40 * density, paint);
            } else {
                spaceX = 10;
                canvas.drawText(dateString, spaceX, 40 * density, paint);
            }
        }

        // show current azimuth, altitude
        if (altitudeAzimuth) {
            setPaintColor(Color.argb(192, 255, 255, 255));
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(30 * (bigFontSize ? 1.5f : 1.0f) * density);
            // The labels come from string resources and the numbers are view azimuth and altitude
            // in degrees, with two decimals.
            String text =
                    String.format(getResources().getString(R.string.azimuth) + ":%7.2f ",
                            Math.toDegrees(orientation.longitude))
                    + String.format(getResources().getString(R.string.altitude) + ":%7.2f",
                            Math.toDegrees(orientation.latitude));

            Paint.FontMetrics fontMetrics;
            fontMetrics = paint.getFontMetrics();
            float lineOffset = 0;
            // Moves down one line when the date line is shown above.
            if (storage.getDateTime()) {
                lineOffset = fontMetrics.descent - fontMetrics.ascent;
            }
            if (rtl) {
                float width = paint.measureText(text);
                canvas.drawText(text, screenWidth - 10 - width, lineOffset + 40 * density, paint);
            } else {
                canvas.drawText(text, 10, lineOffset + 40 * density, paint);
            }
        }

        // show current right ascension, declination
        if (raDec) {
            setPaintColor(Color.argb(192, 255, 255, 255));
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(30 * (bigFontSize ? 1.5f : 1.0f) * density);
            // Converts the view direction to equatorial coordinates for the same place and time as
            // the sky.
            Astronomy.SkyPoint viewCenter = Astronomy.horizontalToEquatorial(
                    longitude, latitude, t, sinLatitude, cosLatitude, orientation);

            double rightAscension = viewCenter.rightAscension;
            // Splits right ascension into time units, where 15° is an hour, 0.25° a minute, 1/240°
            // a second and 1/24000° a hundredth. For example, 100.5° gives 6 hours, leaving 10.5°,
            // which gives 42 minutes and nothing left over, shown as 06h42m00.00s.
            double hours = Math.floor(rightAscension / Math.toRadians(15));
            rightAscension = rightAscension - Math.toRadians(15) * hours;
            double minutes = Math.floor(rightAscension / Math.toRadians(0.25));
            rightAscension = rightAscension - Math.toRadians(0.25) * minutes;
            double seconds = Math.floor(rightAscension / Math.toRadians(1 / 240.0));
            rightAscension = rightAscension - Math.toRadians(1 / 240.0) * seconds;
            double cent = Math.floor(rightAscension / Math.toRadians(1 / 24000.0));

            String text =
                    String.format(getResources().getString(R.string.right_ascension)
                                    + ": %02dh%02dm%02d.%02ds ",
                            (int) hours, (int) minutes, (int) seconds, (int) cent)
                    + String.format(getResources().getString(R.string.declination) + ":%7.2f",
                            Math.toDegrees(viewCenter.declination));

            Paint.FontMetrics fontMetrics;
            fontMetrics = paint.getFontMetrics();
            float lineOffset = 0;
            if (storage.getDateTime()) {
                lineOffset = fontMetrics.descent - fontMetrics.ascent;
            }
            // Moves down one line for each readout shown above it.
            if (altitudeAzimuth) {
                lineOffset = lineOffset + fontMetrics.descent - fontMetrics.ascent;
            }
            if (rtl) {
                float width = paint.measureText(text);
                canvas.drawText(text, screenWidth - 10 - width, lineOffset + 40 * density, paint);
            } else {
                canvas.drawText(text, 10, lineOffset + 40 * density, paint);
            }
        }

        // show sensor accuracy
        if (storage.getMagneticSensorAccuracy() && !storage.getSwipeMove()) {
            // Shown only in sensor mode, since swipe mode does not use the magnetic sensor.
            setPaintColor(Color.argb(192, 255, 255, 255));
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(30 * (bigFontSize ? 1.5f : 1.0f) * density);
            String text = "";

            // Maps the stored sensor accuracy to a text. Values outside the four known statuses
            // show the unknown text.
            switch (storage.accuracy) {
                case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                    text = getResources().getString(R.string.calibration_low);
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                    text = getResources().getString(R.string.calibration_medium);
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                    text = getResources().getString(R.string.calibration_high);
                    break;
                case SensorManager.SENSOR_STATUS_UNRELIABLE:
                    text = getResources().getString(R.string.calibration_unreliable);
                    break;
                default:
                    text = getResources().getString(R.string.calibration_unknown);
            }
            Paint.FontMetrics fontMetrics;
            fontMetrics = paint.getFontMetrics();
            // Moves down one line for each of the date, azimuth-altitude and RA-declination lines
            // shown above it.
            float offsetSum = 0;
            if (storage.getDateTime()) {
                offsetSum = fontMetrics.descent - fontMetrics.ascent;
            }
            if (altitudeAzimuth) {
                offsetSum = offsetSum + fontMetrics.descent - fontMetrics.ascent;
            }
            if (raDec) {
                offsetSum = offsetSum + fontMetrics.descent - fontMetrics.ascent;
            }
            if (rtl) {
                float width = paint.measureText(text);
                canvas.drawText(text, screenWidth - 10 - width, offsetSum + 40 * density, paint);
            } else {
                canvas.drawText(text, 10, offsetSum + 40 * density, paint);
            }
        }
    }

    /**
     * Routes each event to all three detectors in turn.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retval = false;
        // Any touch, including the one that starts a new fling, stops a running fling first.
        flinging = false;
        // The swipe detector sees every event, including those that end up in a pinch.
        if (swipeDetector != null) {
            swipeDetector.handleTouch(event);
        }
        if (scaleDetector != null) {
            // While a pinch is starting, running or ending, the event is consumed here and the
            // gesture detector never sees it, so a pinch cannot also scroll.
            boolean scaleEvent = scaleDetector.isInProgress();
            scaleDetector.onTouchEvent(event);
            if (scaleEvent || scaleDetector.isInProgress())
                return true;
        }
        if (gestureDetector != null) {
            retval = gestureDetector.onTouchEvent(event);
        }

        // The result is that of the gesture detector, which claims every down event through
        // onDown.
        return retval;
    }

    /**
     * Restarts or stops the pulse with the view's visibility, and refreshes swipe mode when the
     * view is shown again.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        switch (visibility) {
            case VISIBLE:
                // In swipe mode, becoming visible applies the stored swipe step once more before
                // drawing.
                swipeMove = storage.getSwipeMove();
                if (swipeMove)
                    updateSwipeRotation();
                // startPulse retires any older loop, so repeated show events leave only one
                // running.
                animating = true;
                startPulse();
                break;
            case INVISIBLE:
            case GONE:
                // Stops both the fling loop and the pulse loop at their next tick.
                flinging = false;
                animating = false;
                break;
        }
    }

    /**
     * Has the same restart and stop rules as onVisibilityChanged, driven by window focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            swipeMove = storage.getSwipeMove();
            if (swipeMove)
                updateSwipeRotation();
            animating = true;
            startPulse();
        } else {
            flinging = false;
            animating = false;
        }
    }

}
