/*
 * Shows Android alert dialogs and reports taps to native code. A caller gets an instance from
 * createAlert with a delegate handle, then passes it to the package-private showAlert with a JSON
 * string. The instance fills its builder on the UI thread and, on a tap, sends the handle and the
 * button's title to nativeClickedButtonAtTitle on the GL thread. The public three-argument
 * showAlert builds a one-button dialog that reports nothing back.
 */
package com.solvibex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import dev.axmol.lib.AxmolActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class KUAlert {
    /**
     * Opaque handle passed back unchanged with every button tap.
     */
    long _delegate;
    /**
     * Created by the constructor and reused by every show on this instance, so settings from one
     * call persist unless the next call overwrites them.
     */
    AlertDialog.Builder builder;

    static Object createAlert(long delegate) {
        return new KUAlert(delegate);
    }

    static void showAlert(Object alert, String params) {
        try {
            // Example: {"message":"Saved","left_button_title":"OK"} gives an empty title and a
            // single negative button "OK", since left_button_title fills the negative slot and
            // right_button_title the positive one. A missing message or left_button_title throws
            // JSONException, which is only printed.
            JSONObject json = new JSONObject(params);
            ((KUAlert)alert).show(
                json.has("title") ? json.getString("title") : null,
                json.getString("message"),
                json.getString("left_button_title"),
                json.has("right_button_title") ? json.getString("right_button_title") : null
            );
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public static void showAlert(final String title_, final String message_, final String buttonString_){
        ((AxmolActivity)AxmolActivity.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder=new AlertDialog.Builder(AxmolActivity.getContext());
                builder.setTitle(title_);
                builder.setMessage(message_);

                // The empty listener only lets the dialog dismiss; no native callback is made.
                builder.setPositiveButton (buttonString_, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });
    }

    public KUAlert(long delegate) {
        _delegate = delegate;
        ((Activity)AxmolActivity.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                // runOnUiThread runs at once on the UI thread or queues in order otherwise, so
                // this runnable finishes before the runnable of any later show on the same
                // instance.
                builder = new AlertDialog.Builder(AxmolActivity.getContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            }
        });
    }

    public void show(final String title, final String message, final String negativeButton, final String positiveButton) {
        ((Activity)AxmolActivity.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                if (title == null) {
                    builder.setTitle("");
                }
                else {
                    builder.setTitle(title);
                }
                if (message != null) {
                    builder.setMessage(message);
                }
                if (positiveButton != null) {
                    builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((AxmolActivity)AxmolActivity.getContext()).getGLSurfaceView().queueEvent(new Runnable() {
                                public void run() {
                                    // queueEvent moves the native callback from the UI thread onto
                                    // the GL surface view's thread.
                                    nativeClickedButtonAtTitle(_delegate, positiveButton);
                                }
                            });
                        }
                    });
                }
                else {
                    // Clears a positive button left by an earlier show on this instance.
                    builder.setPositiveButton(null, null);
                }
                if (negativeButton != null) {
                    builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((AxmolActivity)AxmolActivity.getContext()).getGLSurfaceView().queueEvent(new Runnable() {
                                public void run() {
                                    nativeClickedButtonAtTitle(_delegate, negativeButton);
                                }
                            });
                        }
                    });
                }
                builder.show();
            }
        });
    }

    static native void nativeClickedButtonAtTitle(long delegate, String title);
}
