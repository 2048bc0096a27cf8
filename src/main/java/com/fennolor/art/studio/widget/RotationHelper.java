package com.fennolor.art.studio.widget;

import android.view.MotionEvent;

/**
 * Follows a two-finger gesture and reports the angle, in degrees, that the line between the two
 * fingers has turned since the second finger went down.
 */
public class RotationHelper {

    public interface RotationListener {
        void onRotate(RotationHelper rotationHelper);
    }

    private final RotationListener listener;
    private float startAngle;
    private float angle;
    private boolean rotating;

    public RotationHelper(RotationListener listener) {
        this.listener = listener;
    }

    public float getAngle() {
        return angle;
    }

    public boolean onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    startAngle = lineAngle(event);
                    angle = 0;
                    rotating = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (rotating && event.getPointerCount() >= 2) {
                    angle = startAngle - lineAngle(event);
                    // Keeps the angle in (-180, 180] when the line crosses the atan2 seam.
                    angle -= 360 * Math.round(angle / 360);
                    listener.onRotate(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                rotating = false;
                break;
        }
        return true;
    }

    private static float lineAngle(MotionEvent event) {
        double radians = Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
        return (float) Math.toDegrees(radians);
    }
}
