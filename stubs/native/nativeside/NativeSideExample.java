/*
 * The example that starts the app: it plays the native side. Robolectric hosts the app, this
 * launches KJActivity, calls a few entry points by name as JNI does, and prints what native
 * code got back. Run by the README's start command only; the test command leaves it out.
 */
package nativeside;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvibex.android.KJActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class NativeSideExample {
    private static Object call(String className, String method, ClassParameter<?>... args) throws Exception {
        Object result = ReflectionHelpers.callStaticMethod(Class.forName(className), method, args);
        System.out.println("native -> " + className + "." + method + " = " + result);
        return result;
    }

    private static ClassParameter<String> text(String value) {
        return ClassParameter.from(String.class, value);
    }

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(KJActivity.class).setup();

        call("com.solvibex.device.KJDevice", "uuid");
        call("com.solvibex.foundation.KJFileManager", "cachesDirectory");
        call("com.solvibex.support.KJDebug", "logInformation", text("hello from native"));
        call("com.solvibex.store.KJStore", "createNativeStatic",
                ClassParameter.from(long.class, 7L), text("store-1"));
        call("com.solvibex.store.KJStore", "initializeStatic", text("store-1"), text("Solvibex"));
        call("com.solvibex.store.KJStore", "buyStatic", text("store-1"), text("gems.100"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (NativeSide.Call received : NativeSide.calls()) {
            System.out.println("java -> native " + received);
        }
    }
}
