// Stand-in for the engine's CoronaEnvironment: the running activity, its context and the
// runtime's listeners.
package com.ansca.corona;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class CoronaEnvironment
{
	static final List<CoronaRuntimeListener> listeners = new ArrayList<>();
	static CoronaActivity activity;
	static Context context;

	public static void addRuntimeListener( CoronaRuntimeListener listener ) { listeners.add( listener ); }

	public static Context getApplicationContext() { return context; }

	/** The running activity, null when none runs. */
	public static CoronaActivity getCoronaActivity() { return activity; }
}
