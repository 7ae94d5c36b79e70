package jp.gr.java_conf.siranet.sky;

import android.view.MotionEvent;

/**
 * Follows a two-finger twist. Each move reports the turn of the line between the two pointers
 * since the last report, in radians (clockwise on the screen is positive), and the move of their
 * midpoint in pixels.
 */
public class SwipeDetector {

    public interface SwipeListener {
        boolean onSwipe(float dz, float dy, float dx);
    }

    private final SwipeListener listener;
    private boolean tracking;
    private double lastAngle;
    private float lastX;
    private float lastY;

    SwipeDetector(SwipeListener listener) {
        this.listener = listener;
    }

    public boolean handleTouch(MotionEvent event) {
        int action = event.getActionMasked();
        // Any change in the set of pointers starts the twist afresh from the next move.
        if (event.getPointerCount() < 2 || action != MotionEvent.ACTION_MOVE) {
            tracking = false;
            return false;
        }
        float x0 = event.getX(0);
        float y0 = event.getY(0);
        float x1 = event.getX(1);
        float y1 = event.getY(1);
        double angle = Math.atan2(y1 - y0, x1 - x0);
        float x = (x0 + x1) / 2.0f;
        float y = (y0 + y1) / 2.0f;
        if (!tracking) {
            tracking = true;
            lastAngle = angle;
            lastX = x;
            lastY = y;
            return false;
        }
        double dz = angle - lastAngle;
        // The twist is taken the short way round across atan2's ±π seam.
        if (dz > Math.PI) dz -= 2.0 * Math.PI;
        if (dz < -Math.PI) dz += 2.0 * Math.PI;
        float dx = x - lastX;
        float dy = y - lastY;
        lastAngle = angle;
        lastX = x;
        lastY = y;
        return listener.onSwipe((float) dz, dy, dx);
    }
}
