/*
 * Checks KJDebug's static helpers against NativeSide, whose debug flag the tests set. isDebug
 * mirrors that flag, logs go to native code as nativeLog calls with a level name, and alerts
 * appear only while the flag is on. Each test starts from a reset NativeSide and a fresh activity.
 */
package com.solvibex.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.solvibex.android.KJActivity;

import nativeside.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KJDebugTest {
    @Before
    public void start() {
        NativeSide.reset();
        Robolectric.buildActivity(KJActivity.class).setup();
    }

    @Test
    public void isDebugAsksNativeCode() {
        // After a reset the flag reads false.
        assertFalse(KJDebug.isDebug());
        NativeSide.setDebug(true);
        assertTrue(KJDebug.isDebug());
    }

    @Test
    public void logsReachNativeCodeOnTheGlQueueWithTheirLevel() {
        KJDebug.logDebugging("a");
        KJDebug.logError("b");
        KJDebug.logWarnings("c");
        KJDebug.logInformation("d");
        KJDebug.logVerbose("e");
        KJDebug.logTrace("f");
        // Nothing has reached native code yet, because the logs wait on the GL queue, which runs
        // when the main looper idles.
        assertTrue(NativeSide.calls().isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        // Calls arrive in the order logged, each with its level name and message.
        assertEquals("[nativeLog[debugging, a], nativeLog[error, b], nativeLog[warnings, c], "
                + "nativeLog[information, d], nativeLog[verbose, e], nativeLog[trace, f]]",
                NativeSide.calls().toString());
    }

    @Test
    public void alertIsShownOnlyInADebugBuild() {
        KJDebug.showAlert("release");
        shadowOf(Looper.getMainLooper()).idle();
        // With the flag off, no dialog is created at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        NativeSide.setDebug(true);
        KJDebug.showAlert("debug");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog is titled [Debug] and shows the message unchanged.
        assertEquals("[Debug]", shadowOf(dialog).getTitle().toString());
        assertEquals("debug", shadowOf(dialog).getMessage().toString());
    }
}
