/*
 * Closeable binder of statement parameters by index; bindString takes the value before the index,
 * unlike every other method here.
 */
package database;

import java.io.Closeable;

public interface SqliteBinder extends Closeable {
	void bindLong(int index, long value);

	void bindBlob(int index, byte[] bytes);

	void bindNull(int index);

	void bindString(String stringValue, int index);

	void bindDouble(int index, double value);
}
