/*
 * Draws a fixed reticle, a short cross and a circle, centred in the padded area and sized from its
 * smaller side. The drawing helpers take coordinates in units of that size with y pointing up, and
 * onDraw refreshes centre, radius and paint before using them.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class Crosshair extends View {
    public Crosshair(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet, 0);
    }

    private float toCanvasX(float x) {
        return this.centerX + (x * this.radius);
    }

    private float toCanvasY(float y) {
        return this.centerY - (y * this.radius);
    }

    protected void drawCircle(Canvas canvas, float scale) {
        canvas.drawCircle(this.centerX, this.centerY, scale * this.radius, this.paint);
    }

    protected void drawLine(Canvas canvas, float startX, float startY, float stopX, float stopY) {
        canvas.drawLine(toCanvasX(startX), toCanvasY(startY), toCanvasX(stopX), toCanvasY(stopY), this.paint);
    }

    /**
     * Empty hook called from the constructor; an override in a subclass runs before that
     * subclass's own field initialisers.
     */
    protected void init(Context context, AttributeSet attributeSet, int defStyle) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int width = (getWidth() - paddingLeft) - paddingRight;
        int height = (getHeight() - paddingTop) - paddingBottom;
        // With a 1000 × 600 px view and no padding, radius is 600 and the centre is (500, 300).
        // Each cross arm then spans 30 px either side of the centre, and the circle's radius is
        // 150 px.
        this.radius = width > height ? height : width;
        this.centerX = paddingLeft + (width / 2);
        this.centerY = paddingTop + (height / 2);
        this.paint.setStrokeWidth(3.0f);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(Color.argb(128, 172, 0, 0));
        drawLine(canvas, -0.05f, 0.0f, 0.05f, 0.0f);
        drawLine(canvas, 0.0f, -0.05f, 0.0f, 0.05f);
        drawCircle(canvas, 0.25f);
    }

    protected int centerX;
    protected int centerY;
    protected Paint paint = new Paint();
    protected int radius;
}
