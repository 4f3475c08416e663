/*
 * Static helpers that each either build one Android or Java object from the given arguments or
 * make a single call on a passed object, so callers reach these platform members through one
 * class; no state is kept between calls.
 */
package androidx.tracing;

import android.adservices.measurement.DeletionRequest;
import android.adservices.topics.GetTopicsRequest;
import android.app.NotificationChannel;
import android.view.WindowManager;

import com.ansca.corona.CoronaActivity;

import dalvik.system.DelegateLastClassLoader;

import java.util.Comparator;
import java.util.PriorityQueue;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static DeletionRequest.Builder m() {
        return new DeletionRequest.Builder();
    }

    public static GetTopicsRequest.Builder m_2() {
        return new GetTopicsRequest.Builder();
    }

    public static NotificationChannel m(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * The returned loader looks for classes in classPath before asking parent, apart from platform
     * boot classes.
     */
    public static DelegateLastClassLoader m(String classPath, ClassLoader parent) {
        return new DelegateLastClassLoader(classPath, parent);
    }

    /**
     * The queue's head is the smallest element under comparator; with a null comparator, elements
     * must be Comparable.
     */
    public static PriorityQueue m(Comparator comparator) {
        return new PriorityQueue(comparator);
    }

    public static void m_3() {
    }

    /**
     * Only mutates the passed params; the window changes once they are applied to it.
     */
    public static void m(WindowManager.LayoutParams layoutParams, int mode) {
        layoutParams.layoutInDisplayCutoutMode = mode;
    }

    public static void m(CoronaActivity coronaActivity, String[] permissions, int requestCode) {
        // The result arrives in onRequestPermissionsResult carrying the same requestCode.
        coronaActivity.requestPermissions(permissions, requestCode);
    }

    /**
     * True when the app should explain why it needs this permission before asking again.
     */
    public static boolean m(CoronaActivity coronaActivity, String permission) {
        return coronaActivity.shouldShowRequestPermissionRationale(permission);
    }

    public static void m$1() {
    }
}
