/*
 * Pairs an SQL string with a step that writes its arguments into a SqliteBinder.
 */
package database;

public interface BindableStatement {
	void bind(SqliteBinder binder);

	String getSql();
}
