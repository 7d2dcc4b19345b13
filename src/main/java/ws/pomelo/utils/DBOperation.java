/*
 * Callback interface that hands an SQLiteDatabase to a creating step.
 */
package ws.pomelo.utils;

import android.database.sqlite.SQLiteDatabase;

public interface DBOperation {
	public void creating(SQLiteDatabase db);
}
