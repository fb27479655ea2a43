/*
 * Static helpers the engine calls for device features: torch control, battery level, random
 * identifiers, short vibrations chosen by a style string, and the on-screen keyboard height. The
 * camera with a flash is looked up once and kept in static fields for later torch calls. The
 * keyboard height is learned by a layout listener installed on the first query, so it starts at 0
 * and is filled in as later layout passes run.
 */
package com.solvibex.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.solvibex.android.KJActivity;

import dev.axmol.lib.AxmolActivity;

import java.util.UUID;

public class KJDevice {
    private static CameraManager cameraManager;
    private static String cameraId;

    /**
     * The camera manager and flash camera id are resolved on the first call only. If no camera
     * reports a flash, or the lookup throws, cameraId stays null and every later call does
     * nothing, because the lookup is not repeated once cameraManager is set.
     */
    public static void flashlight(boolean onOff){
        if (cameraManager == null){
            cameraManager = (CameraManager)KJActivity.context().getSystemService(Context.CAMERA_SERVICE);
            try {
                // The first camera id whose characteristics report a flash is chosen, and the loop
                // stops there.
                for (String id : cameraManager.getCameraIdList()) {
                    CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(id);
                    Boolean flashAvailable = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if (flashAvailable){
                        cameraId = id;
                        break;
                    }
                }
            } catch (CameraAccessException e) {

            }
        }
        try {
            if (cameraId != null){
                cameraManager.setTorchMode(cameraId, onOff);
            }
        } catch (CameraAccessException e) {

        }
    }

    /**
     * Registering a null receiver returns the last sticky battery intent without keeping a
     * registration. The result is a fraction, not a percent: level 45 of scale 100 gives 0.45.
     */
    public static float getBatteryPercent(){
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = AxmolActivity.getContext().registerReceiver(null, ifilter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level / (float) scale;
    }
    public static String uuid(){
        return UUID.randomUUID().toString();
    }
    public final static String KJImpactFeedbackStyle_light      = "light";
    public final static String KJImpactFeedbackStyle_medium     = "medium";
    public final static String KJImpactFeedbackStyle_heavy      = "heavy";
    public static void impactFeedback(String style){
        Activity activity = KJActivity.getActivity();
        Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if(v == null)
        {
            return;
        }
        // Durations are in milliseconds (20, 40, 80). A style other than the three constants
        // matches no case and does not vibrate.
        switch (style){
            case KJImpactFeedbackStyle_light:
                v.vibrate(20);
                break;
            case KJImpactFeedbackStyle_medium:
                v.vibrate(40);
                break;
            case KJImpactFeedbackStyle_heavy:
                v.vibrate(80);
                break;
        }
    }
    /**
     * The flag makes sure only one layout listener is added. keyBoardHeight holds the first
     * measured height above 100 px.
     */
    static boolean keyboardListenerAdded = false;
    static int keyBoardHeight = 0;
    /**
     * The first call installs the listener and returns 0, because the height is only measured
     * during later layout passes. Later calls return the cached value.
     */
    public static float getKeyboardHeight(){
        if (!keyboardListenerAdded && keyBoardHeight == 0) {
            keyboardListenerAdded = true;
            Window window = ((Activity) AxmolActivity.getContext()).getWindow();
            View decorView = window.getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Once a height above 100 px is stored, later layouts skip measuring, so that
                    // first value is kept for the life of the process.
                    if (keyBoardHeight <= 100){
                        Rect r = new Rect();
                        decorView.getWindowVisibleDisplayFrame(r);
                        // The hidden height is the root view height minus the visible frame
                        // height. For example, a 2400 px root with a visible frame from 80 to 1500
                        // gives 2400 - 1420 = 980, and subtracting an 80 px status bar gives 900.
                        int softKeyboardHeight = decorView.getRootView().getHeight() - (r.bottom - r.top);
                        int resourceId = AxmolActivity.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
                        if (resourceId > 0) {
                            softKeyboardHeight -= AxmolActivity.getContext().getResources().getDimensionPixelSize(resourceId);
                        }
                        // Values of 100 px or less are not stored, so the method keeps returning 0
                        // until a larger value is measured.
                        if (softKeyboardHeight > 100) {
                            keyBoardHeight = softKeyboardHeight;
                        }
                    }
                }
            });
        }
        return keyBoardHeight;
    }
}
