package androidx.tracing;

import android.adservices.measurement.DeletionRequest;
import android.adservices.topics.GetTopicsRequest;
import android.app.NotificationChannel;
import android.view.WindowManager;

import com.ansca.corona.CoronaActivity;

import dalvik.system.DelegateLastClassLoader;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * Each method wraps exactly one platform constructor, field write or call and adds no checks, so
 * argument rules come from the platform.
 */
public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ DeletionRequest.Builder m() {
        return new DeletionRequest.Builder();
    }

    public static /* synthetic */ GetTopicsRequest.Builder m_2() {
        return new GetTopicsRequest.Builder();
    }

    /**
     * NotificationChannel exists only from API level 26.
     */
    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static /* synthetic */ PriorityQueue m(Comparator comparator) {
        return new PriorityQueue(comparator);
    }

    public static /* synthetic */ void m_3() {
    }

    public static /* synthetic */ void m(WindowManager.LayoutParams layoutParams, int i) {
        // This field exists only from API level 28; the mode value is written unchecked.
        layoutParams.layoutInDisplayCutoutMode = i;
    }

    public static /* synthetic */ void m(CoronaActivity coronaActivity, String[] strArr, int i) {
        // The result arrives in onRequestPermissionsResult carrying the same request code i.
        coronaActivity.requestPermissions(strArr, i);
    }

    public static /* synthetic */ boolean m(CoronaActivity coronaActivity, String str) {
        return coronaActivity.shouldShowRequestPermissionRationale(str);
    }

    public static /* synthetic */ void m$1() {
    }
}
