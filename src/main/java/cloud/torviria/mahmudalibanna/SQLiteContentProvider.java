package cloud.torviria.mahmudalibanna;

import android.content.ContentProvider;

/**
 * Base class for a ContentProvider backed by an SQLite database.
 */
public abstract class SQLiteContentProvider
        extends ContentProvider {

    /**
     * This flag is per thread. get() returns null on a thread that has never set it.
     */
    private final ThreadLocal<Boolean> inTransaction
            = new ThreadLocal<Boolean>();

}
