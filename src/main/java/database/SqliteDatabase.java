/*
 * Closeable database handle that can switch write-ahead logging and exposes an l0.c_2.
 */
package database;

import java.io.Closeable;

public interface SqliteDatabase extends Closeable {
	void setWriteAheadLoggingEnabled(boolean enabled);

	l0.c_2 getDatabase();
}
