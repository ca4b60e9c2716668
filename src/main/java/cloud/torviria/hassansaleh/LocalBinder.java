package cloud.torviria.hassansaleh;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so a client that keeps the
 * binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> service;

    public LocalBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
