/*
 * Runnable that registers the device for push on behalf of a captured member id, session
 * generation and operation id. Identity is checked before NativePush.register2 and again after it,
 * so a logout or disable during the blocking registration is caught. onSuccess runs only when both
 * checks pass. Any Throwable, including one from onSuccess itself, goes to onError.
 */
package app.chat;

import android.content.Context;

public final class PushSetupTask implements Runnable {
	public final Context context;
	public final String memberId;
	public final String generation;
	public final String operation;
	public final ApiClient apiClient;
	public final PhoneRegistrationTask onSuccess;
	public final ErrorDisplayConsumer onError;

	public PushSetupTask(Context aContext, String aMemberId, String aGeneration, String aOperation, ApiClient aApiClient, PhoneRegistrationTask aOnSuccess, ErrorDisplayConsumer aOnError) {
		context = aContext;
		memberId = aMemberId;
		generation = aGeneration;
		operation = aOperation;
		apiClient = aApiClient;
		onSuccess = aOnSuccess;
		onError = aOnError;
	}

	@Override
	public final void run() {
		Context c = context;
		String m = memberId;
		String g = generation;
		String o = operation;
		ApiClient a = apiClient;
		PhoneRegistrationTask t = onSuccess;
		try {
			NativePush.checkIdentity(c, m, g, o);
			NativePush.register2(c, a);
			NativePush.checkIdentity(c, m, g, o);
			t.run();
		} catch (Throwable error) {
			onError.accept(error);
		}
	}
}
