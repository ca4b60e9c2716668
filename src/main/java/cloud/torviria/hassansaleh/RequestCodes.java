package cloud.torviria.hassansaleh;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one each call so no two share their extras. */
final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
