// Stand-in for Firebase Crashlytics, which no registry here serves: one instance that writes each
// report, with all it received, as one log line tagged FirebaseCrashlytics.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics
{
	private static final String TAG = "FirebaseCrashlytics";
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	public static FirebaseCrashlytics getInstance() { return instance; }

	public void log( String message ) { Log.i( TAG, "log(" + message + ")" ); }

	public void recordException( Throwable throwable ) { Log.i( TAG, "recordException(" + throwable + ")" ); }

	public void setCustomKey( String key, double value ) { Log.i( TAG, "setCustomKey(" + key + ", " + value + ")" ); }

	public void setCustomKey( String key, String value ) { Log.i( TAG, "setCustomKey(" + key + ", \"" + value + "\")" ); }

	public void setCustomKey( String key, boolean value ) { Log.i( TAG, "setCustomKey(" + key + ", " + value + ")" ); }
}
