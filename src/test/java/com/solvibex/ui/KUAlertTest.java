/*
 * Robolectric tests of KUAlert: each starts a KJActivity, shows an alert through KUAlert's static
 * calls, presses a button on the latest AlertDialog and checks what the NativeSide shadows
 * recorded as native callbacks. NativeSide's record is static and outlives a test, so start()
 * clears it first.
 */
package com.solvibex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.solvibex.android.KJActivity;

import nativeside.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KUAlertTest {
    @Before
    public void start() {
        NativeSide.reset();
        // setup() takes KJActivity through create, start and resume before any alert is shown.
        Robolectric.buildActivity(KJActivity.class).setup();
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs any work the click posted, so its callback is recorded
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aClickReportsTheButtonTitleToItsDelegate() {
        // 16 is the delegate handle; it comes back as the first argument of every button callback.
        Object alert = KUAlert.createAlert(16L);
        KUAlert.showAlert(alert, "{\"title\":\"Quit?\",\"message\":\"Progress is saved.\","
                + "\"left_button_title\":\"Stay\",\"right_button_title\":\"Quit\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit?", shadowOf(dialog).getTitle().toString());
        assertEquals("Progress is saved.", shadowOf(dialog).getMessage().toString());

        // The right button is the positive one, so its title, Quit, is reported.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[nativeClickedButtonAtTitle[16, Quit]]", NativeSide.calls().toString());
        // The same alert shown again with only a left button keeps the positive button but hides
        // it.
        KUAlert.showAlert(alert, "{\"message\":\"Again?\",\"left_button_title\":\"Stay\"}");
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog()
                .getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[nativeClickedButtonAtTitle[16, Quit], nativeClickedButtonAtTitle[16, Stay]]",
                NativeSide.calls().toString());
    }

    @Test
    public void anAlertWithoutMessageShowsNothing() {
        // No message means no dialog, even with a button title.
        KUAlert.showAlert(KUAlert.createAlert(16L), "{\"left_button_title\":\"OK\"}");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theOneButtonAlertOnlyDismisses() {
        // This overload takes no delegate, so its button only closes the dialog and nothing
        // reaches native code.
        KUAlert.showAlert("Saved", "Your photo is in the album.", "OK");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Your photo is in the album.", shadowOf(dialog).getMessage().toString());

        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertTrue(NativeSide.calls().isEmpty());
    }
}
