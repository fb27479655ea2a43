/*
 * Forwards log text and debug alerts from Java into native code. Each log method takes the current
 * AxmolActivity, queues a nativeLog call on its GL surface view's thread and passes a fixed level
 * string. isDebug is the only method here that calls native code directly on the caller's thread.
 * showAlert takes the same queued route to ask nativeIsDebug, then moves to the UI thread and
 * shows a dialog only when the answer is true.
 */
package com.solvibex.support;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;

import dev.axmol.lib.AxmolActivity;

public class KJDebug {
    static native void nativeLog(String level, String string_);
    static native boolean nativeIsDebug();

    /**
     * Calls native code on the caller's own thread, unlike the log methods, which all queue their
     * call.
     */
    public static boolean isDebug() {
        return nativeIsDebug();
    }

    /**
     * AxmolActivity.getContext() must return an AxmolActivity with a GL surface view; otherwise
     * the cast or the queueEvent call throws before anything is logged.
     */
    public static void logDebugging(String string_) {
        AxmolActivity activity = (AxmolActivity)AxmolActivity.getContext();
        GLSurfaceView view = activity.getGLSurfaceView();
        view.queueEvent(new Runnable() {

            @Override
            public void run() {
                // The level string is the only difference among the six log methods, and native
                // code receives it exactly as written here.
                nativeLog("debugging", string_);
            }
        });
    }

    public static void logError(String string_) {
        AxmolActivity activity = (AxmolActivity)AxmolActivity.getContext();
        GLSurfaceView view = activity.getGLSurfaceView();
        view.queueEvent(new Runnable() {

            @Override
            public void run() {
                nativeLog("error", string_);
            }
        });
    }

    public static void logWarnings(String string_) {
        AxmolActivity activity = (AxmolActivity)AxmolActivity.getContext();
        GLSurfaceView view = activity.getGLSurfaceView();
        view.queueEvent(new Runnable() {

            @Override
            public void run() {
                nativeLog("warnings", string_);
            }
        });
    }

    public static void logInformation(String string_) {
        AxmolActivity activity = (AxmolActivity)AxmolActivity.getContext();
        GLSurfaceView view = activity.getGLSurfaceView();
        view.queueEvent(new Runnable() {

            @Override
            public void run() {
                nativeLog("information", string_);
            }
        });
    }

    public static void logVerbose(String string_) {
        AxmolActivity activity = (AxmolActivity)AxmolActivity.getContext();
        GLSurfaceView view = activity.getGLSurfaceView();
        view.queueEvent(new Runnable() {

            @Override
            public void run() {
                nativeLog("verbose", string_);
            }
        });
    }    

    public static void logTrace(String string_) {
        AxmolActivity activity = (AxmolActivity)AxmolActivity.getContext();
        GLSurfaceView view = activity.getGLSurfaceView();
        view.queueEvent(new Runnable() {

            @Override
            public void run() {
                nativeLog("trace", string_);
            }
        });
    }

    /**
     * Returns at once, and the message reaches the screen, if at all, only after two thread hops.
     */
    public static void showAlert(String message)
    {
        AxmolActivity activity = (AxmolActivity)AxmolActivity.getContext();
        GLSurfaceView view = activity.getGLSurfaceView();
        view.queueEvent(new Runnable() {

            @Override
            public void run() {
                // The debug check runs on the GL thread, and when it is false the message is
                // dropped without any dialog.
                if (nativeIsDebug()) {

                    AxmolActivity activity = (AxmolActivity)AxmolActivity.getContext();
                    // The dialog is built on the UI thread because Android views may only be
                    // created and shown there.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(AxmolActivity.getContext());
                            builder.setTitle("[Debug]");
                            builder.setMessage(message);

                            
                            // 버튼 설정
            
                            builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            
                                @Override
                                public void onClick (DialogInterface dialog, int which)
                                {
                                    AxmolActivity activity = (AxmolActivity)AxmolActivity.getContext();
                                    GLSurfaceView view = activity.getGLSurfaceView();
                                    view.queueEvent(new Runnable() {

                                        @Override
                                        public void run() {
            
                                        }
                                    });
                                }
                            });
                            // Shows a dialog titled [Debug] with the message and a Done button
                            // that closes it.
                            builder.show();
                        }
            
                    });            
                }

            }

        });
    }
}
