package com.galritia.freev;

import android.os.Handler;
import android.os.Looper;

import com.dd.processbutton.ProcessButton;

/**
 * Runs a button's progress up to full on the main thread, then tells its listener.
 */
public class ProgressGenerator {

    public interface OnCompleteListener {
        void onComplete();
    }

    private static final int STEP = 10;
    private static final long STEP_DELAY_MS = 100;

    private final OnCompleteListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mProgress;

    public ProgressGenerator(OnCompleteListener listener) {
        mListener = listener;
    }

    /**
     * Starts again from the beginning; a run already under way is dropped.
     */
    public void start(final ProcessButton button) {
        mHandler.removeCallbacksAndMessages(null);
        mProgress = 0;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgress += STEP;
                button.setProgress(mProgress);
                if (mProgress < button.getMaxProgress()) {
                    mHandler.postDelayed(this, STEP_DELAY_MS);
                } else {
                    mListener.onComplete();
                }
            }
        }, STEP_DELAY_MS);
    }
}
