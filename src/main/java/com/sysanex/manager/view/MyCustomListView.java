/*
 * Reports the vertical drag direction on a list by watching raw touch Y positions before normal
 * dispatch. dispatchTouchEvent passes positions to triggerScrollEvent, which compares each one
 * with a stored reference point.
 */
package com.sysanex.manager.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import roboguice.util.Ln;

public class MyCustomListView extends ListView {

    public interface OnScrollListener {
        void onScrollUpAndDownChanged(boolean isScrollingUp);
    }

    private final String TAG = MyCustomListView.class.getSimpleName();
    private OnScrollListener onScrollListener = null;
    /**
     * -9999 means there is no reference point yet.
     */
    private float oldY = -9999;

    public MyCustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyCustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyCustomListView(Context context) {
        super(context);
    }

    public void setOnScrollUpAndDownListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Raw screen Y is used, so list scrolling does not shift the measured positions.
        float y = event.getRawY();
        Ln.d("dispatchTouchEvent() : y : " + y + ", oldY : " + oldY);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                triggerScrollEvent(y);
                break;
            }
            // The final position can still fire a callback before the reference is cleared for the
            // next gesture.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                triggerScrollEvent(y);
                oldY = -9999;
                break;
            }
            // Any other action, such as a second pointer, drops the reference so the next position
            // starts fresh.
            default: {
                oldY = -9999;
                break;
            }
        }

        // Touch handling always continues to the list, so scrolling itself is never blocked.
        return super.dispatchTouchEvent(event);
    }

    private void triggerScrollEvent(float y) {
        if (oldY == -9999) {
            oldY = y;
        } else {
            // The reference moves only when a callback fires: from 500, a move to 480 (20 px) does
            // nothing, while 460 (40 px) reports up and becomes the new reference.
            if (Math.abs(y - oldY) > 30) {
                if (oldY > y) {
                    /**USER IS SCROLLING UP**/
                    if (onScrollListener != null) {
                        onScrollListener.onScrollUpAndDownChanged(true);
                    }
                } else if (oldY < y){
                    /**USER IS SCROLLING DOWN**/
                    if (onScrollListener != null) {
                        onScrollListener.onScrollUpAndDownChanged(false);
                    }
                }

                oldY = y;
            }
        }
    }
}
