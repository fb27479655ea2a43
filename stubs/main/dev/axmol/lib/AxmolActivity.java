/*
 * Stand-in for the Axmol engine's activity, which no registry serves. It keeps only what the
 * project calls: the running activity, a GLSurfaceView whose queueEvent runs each event on the
 * main looper in place of the engine's GL thread, and the permission callback.
 */
package dev.axmol.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class AxmolActivity extends Activity {
    public interface PermissionResultCallback {
        void onPermissionGranted(int requestCode, String[] permissions);

        void onPermissionDenied(int requestCode, String[] permissions);
    }

    private static Context context;
    private GLSurfaceView glSurfaceView;
    private PermissionResultCallback permissionCallback;

    public static Context getContext() {
        return context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        final Handler glQueue = new Handler(Looper.getMainLooper());
        // The view gets no renderer and is never set as content, so nothing is drawn, unlike the
        // engine's activity.
        glSurfaceView = new GLSurfaceView(this) {
            @Override
            public void queueEvent(Runnable event) {
                glQueue.post(event);
            }
        };
    }

    public GLSurfaceView getGLSurfaceView() {
        return glSurfaceView;
    }

    public void setPermissionCallback(PermissionResultCallback callback) {
        permissionCallback = callback;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionCallback == null) {
            return;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            permissionCallback.onPermissionGranted(requestCode, permissions);
        } else {
            permissionCallback.onPermissionDenied(requestCode, permissions);
        }
    }
}
