package syvito.somali;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Each thread keeps its own value, so concurrent callers track their transaction state
     * separately.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
