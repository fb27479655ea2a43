/*
 * Stand-in for the app's native side, its C++ code, which is not here: Robolectric shadows that
 * implement every native method of the bridge classes by recording the call with its arguments,
 * for the example and the tests to read. nativeIsDebug answers what setDebug was given.
 */
package nativeside;

import com.solvibex.device.KJSensor;
import com.solvibex.location.KJLocationManager;
import com.solvibex.store.KJStore;
import com.solvibex.support.KJDebug;
import com.solvibex.ui.KUAlert;
import com.solvibex.ui.KUImageConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class NativeSide {
    /** One call into native code: the method's name and its arguments. */
    public static final class Call {
        public final String method;
        public final List<Object> args;

        Call(String method, Object[] args) {
            this.method = method;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString() {
            return method + args;
        }
    }

    private static final List<Call> calls = new CopyOnWriteArrayList<>();
    private static volatile boolean debug;

    private NativeSide() {
    }

    /** Forgets the recorded calls and answers "not a debug build" again. */
    public static void reset() {
        calls.clear();
        debug = false;
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static List<Call> calls() {
        return new ArrayList<>(calls);
    }

    public static List<Call> calls(String method) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls) {
            if (call.method.equals(method)) {
                found.add(call);
            }
        }
        return found;
    }

    static void record(String method, Object... args) {
        calls.add(new Call(method, args));
    }

    @Implements(KJSensor.class)
    public static class SensorNative {
        @Implementation
        protected static void nativeSensorChanged(float ax, float ay, float az, long sensor) {
            record("nativeSensorChanged", ax, ay, az, sensor);
        }

        @Implementation
        protected static void nativeSensorError(int errorCode, long sensor) {
            record("nativeSensorError", errorCode, sensor);
        }
    }

    @Implements(KJLocationManager.class)
    public static class LocationNative {
        @Implementation
        protected static void nativeLocationManagerDidUpdateToLocation(long internal, String json) {
            record("nativeLocationManagerDidUpdateToLocation", internal, json);
        }

        @Implementation
        protected static void nativeLocationManagerDidFailWithError(long internal, String error) {
            record("nativeLocationManagerDidFailWithError", internal, error);
        }

        @Implementation
        protected static void nativeLocationManagerDidUpdateLocations(long internal, String locations) {
            record("nativeLocationManagerDidUpdateLocations", internal, locations);
        }
    }

    @Implements(KJStore.class)
    public static class StoreNative {
        @Implementation
        protected static void nativeOnProductPurchased(long internal, String productIdentifier) {
            record("nativeOnProductPurchased", internal, productIdentifier);
        }

        @Implementation
        protected static void nativeOnProductFailed(long internal, String failReason) {
            record("nativeOnProductFailed", internal, failReason);
        }
    }

    @Implements(KJDebug.class)
    public static class DebugNative {
        @Implementation
        protected static void nativeLog(String level, String message) {
            record("nativeLog", level, message);
        }

        @Implementation
        protected static boolean nativeIsDebug() {
            return debug;
        }
    }

    @Implements(KUAlert.class)
    public static class AlertNative {
        @Implementation
        protected static void nativeClickedButtonAtTitle(long delegate, String title) {
            record("nativeClickedButtonAtTitle", delegate, title);
        }
    }

    @Implements(KUImageConnection.class)
    public static class ImageConnectionNative {
        @Implementation
        protected static void nativeInitBitmapDC(int width, int height, byte[] data, long internal) {
            record("nativeInitBitmapDC", width, height, data, internal);
        }
    }
}
