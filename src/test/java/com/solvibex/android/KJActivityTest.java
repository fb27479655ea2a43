/*
 * Starts a KJActivity under Robolectric and checks that the static helpers see it, and where each
 * kind of queued work runs.
 */
package com.solvibex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KJActivityTest {
    @Test
    public void startRunsWorkOnTheUiThreadAndTheGlQueue() {
        KJActivity activity = Robolectric.buildActivity(KJActivity.class).setup().get();
        assertSame(activity, KJActivity.getActivity());
        assertSame(activity, KJActivity.context());

        List<String> ran = new ArrayList<>();
        // The test runs on the main thread, so runOnUiThread runs the lambda at once and it
        // records true.
        KJActivity.safeUiThread(() -> ran.add("ui on main: " + (Looper.myLooper() == Looper.getMainLooper())));
        // Queued GL work has not run yet. Under Robolectric it runs only once the main looper is
        // idled, as the next two assertions show.
        KJActivity.safeQueueEvent(() -> ran.add("gl"));
        assertEquals(List.of("ui on main: true"), ran);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ui on main: true", "gl"), ran);
    }
}
