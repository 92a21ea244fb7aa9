/*
 * Abstract content provider base with a per-thread flag for transaction state.
 */
package com.mivorio.dev5592.app509392;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
