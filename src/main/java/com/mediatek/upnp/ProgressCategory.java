package com.mediatek.upnp;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
  * @brief This class is the UPnP device list, a category that shows its progress while scanning.
  */
public class ProgressCategory extends PreferenceCategory {

    private static final String TAG = "UPnP";

    private static final boolean DEBUG = true;

    /**
     * Kept apart from the view, since setProgress can come before the view is bound.
     */
    private boolean mProgress = false;

    public ProgressCategory(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayoutResource(R.layout.preference_progress_category);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        int visibility = mProgress ? View.VISIBLE : View.GONE;
        view.findViewById(R.id.scanning_progress).setVisibility(visibility);
        view.findViewById(R.id.scanning_text).setVisibility(visibility);
    }

    public void setProgress(boolean progress) {
        log("--> setProgress(): " + progress);

        mProgress = progress;
        // Binds the view again with the new state.
        notifyChanged();

        log("<-- setProgress()");
    }

    private void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, "ProgressCategory " + msg);
        }
    }

}
