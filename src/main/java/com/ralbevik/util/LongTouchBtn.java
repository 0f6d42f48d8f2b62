/*
 * Repeats a listener call while the button is held, using a runnable that reposts itself on the
 * view's queue. clickdown is set on press and cleared on release or cancel, and it decides whether
 * the runnable posts again. setOnLongTouchListener must run before the first touch, or the
 * runnable finds no listener.
 */
package com.ralbevik.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * A button that calls its LongTouchListener on the UI thread every interval ms from the press on,
 * and once more after the release, so a short tap makes exactly one call.
 */
public class LongTouchBtn extends Button {
    private boolean clickdown = false;
    private LongTouchListener mListener;
    private int mtime;

    public LongTouchBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private final Runnable longTouch = new Runnable() {
        @Override
        public void run() {
            // The call comes before the check, so the run already queued when the finger lifts
            // still fires once; with a 100 ms interval, a 350 ms hold gives calls at 100, 200, 300
            // and 400 ms.
            mListener.onLongTouch();
            if (clickdown) {
                postDelayed(this, mtime);
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            clickdown = true;
            // Dropping any queued run first keeps a quick second press from starting two chains.
            removeCallbacks(longTouch);
            postDelayed(longTouch, mtime);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            clickdown = false;
        }
        return super.onTouchEvent(event);
    }

    public void setOnLongTouchListener(LongTouchListener listener, int time) {
        mListener = listener;
        mtime = time;
    }

    public interface LongTouchListener {
        void onLongTouch();
    }
}
