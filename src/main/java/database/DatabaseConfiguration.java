/*
 * Holds the settings for opening a database: context, name, a TaskCallback, and flags for
 * multi-instance use and destructive migration.
 */
package database;

import android.content.Context;

import app.tasks.TaskCallback;

public final class DatabaseConfiguration {

	public final Context context;
	public final String name;
	public final boolean allowDestructiveMigration;
	public final boolean multiInstance;
	public final TaskCallback callback;

	/**
	 * The multi-instance flag comes before the destructive-migration flag here, so swapping the
	 * two arguments at a call site compiles silently.
	 */
	public DatabaseConfiguration(Context aContext, String aName, TaskCallback aCallback, boolean aMultiInstance, boolean allowMigrate) {
		E2.h.e(aCallback, "callback");
		context = aContext;
		name = aName;
		callback = aCallback;
		multiInstance = aMultiInstance;
		allowDestructiveMigration = allowMigrate;
	}
}
