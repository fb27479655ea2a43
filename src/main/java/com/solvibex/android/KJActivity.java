/*
 * Keeps a static reference to the running instance so that static helpers can reach the activity,
 * its context and the engine's GL view from anywhere. onCreate sets the reference after the
 * engine's own setup. onDestroy clears it only while it still points at this instance, so a newer
 * instance created before an older one is destroyed stays reachable.
 */
package com.solvibex.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import dev.axmol.lib.AxmolActivity;

/**
 * The app's activity. The static helpers reach the running instance and do nothing while none
 * runs.
 */
public class KJActivity extends AxmolActivity {
    private static KJActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
    }

    @Override
    protected void onDestroy() {
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }

    public static Context context() {
        return activity;
    }

    public static Activity getActivity() {
        return activity;
    }

    /** Runs runnable on the UI thread: at once when called there, else posted to it. */
    public static void safeUiThread(Runnable runnable) {
        // Read once into a local, so a destroy that clears the field between the null check and
        // the call cannot leave the call with a null.
        KJActivity running = activity;
        if (running != null) {
            running.runOnUiThread(runnable);
        }
    }

    /** Queues runnable on the engine's GL thread. */
    public static void safeQueueEvent(Runnable runnable) {
        KJActivity running = activity;
        if (running != null) {
            running.getGLSurfaceView().queueEvent(runnable);
        }
    }
}
