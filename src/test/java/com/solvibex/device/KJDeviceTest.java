/*
 * Drives KJDevice's static helpers against Robolectric's shadows of the camera, battery broadcast,
 * vibrator and display. Before each test a fresh KJActivity is built and KJDevice's cached statics
 * are reset. Each test arranges shadow state, calls one helper, and then reads back either what
 * the shadow recorded or what the helper returned.
 */
package com.solvibex.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.view.View;

import com.solvibex.android.KJActivity;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KJDeviceTest {
    private KJActivity activity;

    @Before
    public void start() {
        // A running KJActivity is built first, so KJActivity's static helpers have an instance to
        // hand out.
        activity = Robolectric.buildActivity(KJActivity.class).setup().get();
        // KJDevice keeps its camera lookup and keyboard listener in statics for the app's life.
        ReflectionHelpers.setStaticField(KJDevice.class, "cameraManager", null);
        // Clearing the cached camera id makes each torch test search its own cameras rather than
        // reuse an id found in an earlier test.
        ReflectionHelpers.setStaticField(KJDevice.class, "cameraId", null);
        // Resetting the listener flag and the stored height lets the keyboard test start from 0 on
        // a new activity's decor view.
        ReflectionHelpers.setStaticField(KJDevice.class, "keyboardListenerAdded", false);
        ReflectionHelpers.setStaticField(KJDevice.class, "keyBoardHeight", 0);
    }

    /**
     * Builds camera characteristics whose only set key is flash availability, the one thing the
     * torch tests vary.
     */
    private static CameraCharacteristics camera(boolean hasFlash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, hasFlash);
        return characteristics;
    }

    @Test
    public void torchTurnsOnAndOffTheFirstCameraWithAFlash() {
        CameraManager cameraManager = activity.getSystemService(CameraManager.class);
        // Camera 0 lacks a flash and camera 1 has one, so the torch must skip 0 and switch on 1.
        shadowOf(cameraManager).addCamera("0", camera(false));
        shadowOf(cameraManager).addCamera("1", camera(true));

        KJDevice.flashlight(true);
        assertTrue(shadowOf(cameraManager).getTorchMode("1"));
        // Turning the torch off goes to the same camera that was turned on.
        KJDevice.flashlight(false);
        assertFalse(shadowOf(cameraManager).getTorchMode("1"));
    }

    @Test
    public void torchWithoutAFlashDoesNothing() throws Exception {
        CameraManager cameraManager = activity.getSystemService(CameraManager.class);
        shadowOf(cameraManager).addCamera("0", camera(false));
        // The shadow is given a known false for camera 0 before the call, so the later read
        // compares against an explicit state.
        cameraManager.setTorchMode("0", false);

        KJDevice.flashlight(true);
        // Camera 0 has no flash, so flashlight(true) leaves it off.
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
    }

    @Test
    public void batteryIsTheFractionOfTheLastBroadcast() {
        // A sticky broadcast stays available after it was sent, so it can be read later. Here the
        // level is 45 out of a scale of 200.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 200));
        // 45 / 200 = 0.225. The result is a fraction from 0 to 1, not multiplied by 100.
        assertEquals(0.225f, KJDevice.getBatteryPercent(), 1e-6f);
    }

    @Test
    public void uuidIsNewEachCall() {
        String first = KJDevice.uuid();
        // Parsing and reprinting must give back the same text, so the result is a canonical
        // lowercase UUID string.
        assertEquals(first, UUID.fromString(first).toString());
        // Two calls differ, so nothing is cached between them.
        assertNotEquals(first, KJDevice.uuid());
    }

    @Test
    public void impactFeedbackVibratesLongerForHeavierStyles() {
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        // Each style's duration is read from the shadow's last vibration: 20, 40 and 80 ms for
        // light, medium and heavy.
        KJDevice.impactFeedback("light");
        assertEquals(20, shadowOf(vibrator).getMilliseconds());
        KJDevice.impactFeedback("medium");
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
        KJDevice.impactFeedback("heavy");
        assertEquals(80, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void impactFeedbackWithAnotherStyleDoesNothing() {
        // A style outside the three known ones starts no vibration.
        KJDevice.impactFeedback("rigid");
        assertFalse(shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void keyboardHeightIsZeroUntilALayoutPassShowsAKeyboard() {
        // Before any layout pass the stored height is 0.
        assertEquals(0f, KJDevice.getKeyboardHeight(), 0f);
        View decorView = activity.getWindow().getDecorView();
        // In this layout pass the visible frame is as tall as the window, so no keyboard is found
        // and the height stays 0.
        decorView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0f, KJDevice.getKeyboardHeight(), 0f);

        // Robolectric's visible frame is the display's size: a display 300 px shorter than the
        // window stands for a keyboard covering its bottom 300 px, less the 24 px status bar.
        int height = decorView.getRootView().getHeight();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height - 300);
        decorView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(276f, KJDevice.getKeyboardHeight(), 0f);
    }
}
