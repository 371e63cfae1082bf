// Stand-in for Firebase Crashlytics: a recorded exception goes to the log, not to a server.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics
{
	private static final FirebaseCrashlytics s_instance = new FirebaseCrashlytics();

	private FirebaseCrashlytics()
	{
	}

	public static FirebaseCrashlytics getInstance()
	{
		return s_instance;
	}

	public void recordException(Throwable throwable)
	{
		Log.e("FirebaseCrashlytics", "Non-fatal exception recorded", throwable);
	}
}
