// Stand-in for Firebase Analytics, which no registry here serves: one instance that writes each
// call, with all it received, as one log line tagged FirebaseAnalytics.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics
{
	private static final String TAG = "FirebaseAnalytics";
	private static final FirebaseAnalytics instance = new FirebaseAnalytics();

	public static FirebaseAnalytics getInstance( Context context )
	{
		Log.i( TAG, "getInstance(" + context + ")" );
		return instance;
	}

	public void logEvent( String name, Bundle params ) { Log.i( TAG, "logEvent(" + name + ", " + params + ")" ); }

	public void setUserProperty( String name, String value ) { Log.i( TAG, "setUserProperty(" + name + ", " + value + ")" ); }

	public void setCurrentScreen( Activity activity, String screenName, String screenClassOverride )
	{
		Log.i( TAG, "setCurrentScreen(" + activity + ", " + screenName + ", " + screenClassOverride + ")" );
	}
}
