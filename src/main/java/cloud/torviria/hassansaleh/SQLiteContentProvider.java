/*
 * Abstract content provider base holding a per-thread Boolean flag that is null on each thread
 * until set.
 */
package cloud.torviria.hassansaleh;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
