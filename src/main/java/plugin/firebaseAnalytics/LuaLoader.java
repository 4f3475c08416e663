/*
 * Exposes Firebase Analytics and Crashlytics to Lua as a library of named functions that require()
 * loads through invoke. Each Lua call reads its arguments from the Lua stack, converts Lua values
 * into Android Bundle entries or Crashlytics keys, and forwards them to the Firebase SDK. The
 * inner function classes share the outer instance's mFirebaseAnalytics handle and debug_mode flag.
 * The analytics calls dereference the handle that only init sets, so Lua must call init before
 * them. SetDebugMode switches diagnostic printing and the forced test crash on or off for every
 * function at once.
 */
package plugin.firebaseAnalytics;

import android.content.Context;
import android.os.Bundle;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.Map;

/**
 * Implements the Lua interface for the plugin.
 * <p>
 * Only the <code>invoke(LuaState)</code> function is required by the Lua plugin loader.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	/**
	 * Prefixed to every debug line so plugin output can be picked out of the console.
	 */
	private static final String PLUGIN_VERSION = "plugin.firebase 1.09";
	/** Lua registry ID of a Lua listener function; released when the runtime exits. */
	private int fListener = -1;
	/**
	 * Null until the Lua init function runs, and every analytics call below dereferences it.
	 */
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Read by print_debug, bundle2string, print_map and testForcedCrash. Only SetDebugMode changes
	 * it, so those four do nothing until Lua turns it on.
	 */
	private boolean debug_mode = false;
	private long remote_config_cache_expiration = 43200;

	/**
	 * Creates a new Lua interface to this plugin.
	 */
	@SuppressWarnings("unused")
	public LuaLoader()
	{
		// Set up this plugin to listen for Corona runtime events to be received by methods
		// onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		CoronaEnvironment.addRuntimeListener(this);
	}

	/**
	 * Writes to standard output only while debug mode is on, so ordinary calls cost a single flag
	 * check.
	 */
	private void print_debug( String my_str )
	{
		if (debug_mode)
			System.out.println( PLUGIN_VERSION + ": " + my_str );
	}

	private String bundle2string( Bundle bundle )
	{
		// Returning early skips building the string when it would not be printed anyway. The
		// caller passes the result to print_debug, which also ignores it while debug mode is off.
		if (!debug_mode) return null;
		if (bundle == null) return null;
		// For a bundle holding score=3 the result is "Bundle {", then "\n score => 3;", then
		// "\n}".
		String string = "Bundle {";
		for (String key : bundle.keySet())
		{
			string += "\n " + key + " => " + bundle.get(key) + ";";
		}
		string += "\n}";
		return string;
	}

	private void print_map(Map<String,Object> map)
	{
		if (debug_mode)
		{
			// The null check sits inside the debug branch, so nothing is inspected while debug
			// mode is off.
			if (map == null) return;
			for(Map.Entry<String, Object> entry: map.entrySet())
				print_debug( entry.getKey() + ": " + entry.getValue().toString() );
		}
	}

	/**
	 * Called when this plugin is being loaded via the Lua require() function.
	 * @param L Reference to the Lua state that the require() function was called from.
	 * @return Returns the number of values that the require() function will return.
	 * <p>
	 *         Expected to return 1, the library that the require() function is loading.
	 */
	@Override
	public int invoke( LuaState L )
	{
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]
				{
						new init(),
						new LogEvent(),
						new SetUserProperties(),
						new LogScreen(),
						new LogError(),
						new SetDebugMode(),
						new testForcedCrash(),
						new LogEvent_typed(),
						new SetMessage(),
						new SetKeyValue(),
						new init_remote_config(),
						new fetch_remote_config(),
						new set_remote_config_cache_expiration(),
						new get_remote_config_value(),
						new set_remote_config_defaults()
				};
		// require() passes the module name as the first argument, so the library is registered
		// under whatever name the Lua code required.
		String libName = L.toString( 1 );
		L.register(libName, luaFunctions);

		// Return the number of results to be returned by the require() function, which is just this library.
		return 1;
	}

	/**
	 * Called when this plugin is being unloaded.
	 * @param runtime Reference to the CoronaRuntime object that is being unloaded.
	 */
	@Override
	public void onExiting( final CoronaRuntime runtime )
	{
		// Remove the Lua listener reference.
		CoronaLua.deleteRef( runtime.getLuaState(), fListener );
		// Resetting to -1 marks that the reference no longer points at anything after it has been
		// released.
		fListener = -1;
	}

	@Override public void onLoaded( CoronaRuntime runtime ) {}
	@Override public void onResumed( CoronaRuntime runtime ) {}
	@Override public void onStarted( CoronaRuntime runtime ) {}
	@Override public void onSuspended( CoronaRuntime runtime ) {}


	// The conversion is chosen by the type of the slot at index.
	private static String getStringFrom( LuaState L , int index ) {
		// A numeric slot goes through toNumber and String.valueOf, so a Lua value 5 becomes "5.0".
		// Any other type goes through toString.
		LuaType valType = L.type(index);

		 String output;
		switch (valType) {
			case NUMBER:
				output = String.valueOf(L.toNumber(index));
				break;
			default:
				output = L.toString(index);
				break;
		}
		return output;
	}

	@SuppressWarnings("unused")
	private class init implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			// The Lua-visible name, and the same holds for every getName below. Renaming one
			// breaks Lua code that calls it.
			return "init";
		}

		@Override
		public int invoke( LuaState L )
		{

			print_debug("init plugin.firebaseAnalytics v: " + PLUGIN_VERSION);

			// Repeated calls are harmless: the instance is fetched from the application context
			// only once and then reused.
			if (mFirebaseAnalytics == null)
			{
				print_debug("initialise Firebase analytics");
				Context context = CoronaEnvironment.getApplicationContext();
				mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
			}
			else {
				print_debug("Firebase analytics already initialised");
			}

			// Always returns true to Lua, whether or not this call did the initialisation.
			L.pushBoolean(true);
			return 1;
		}
	}


	private class LogEvent implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "LogEvent";
		}

		@Override
		public int invoke( LuaState L )
		{
			// checkString raises a Lua error when argument 1 is not a string, so the null check
			// below is a second guard.
			String event = L.checkString( 1 );

			if (event != null)
			{
				Bundle bundle = new Bundle();

				// A nil key starts the table traversal, and each next call pushes a key and value
				// pair above the table at index 2.
				L.pushNil();
				while (L.next(2)) {

					// Both the key and the value are read as text first. Those strings are used
					// for string entries and for matching the "level" key.
					String value1 = getStringFrom(L,-1);
					String key = getStringFrom(L,-2);
					boolean value2 = false;
					long intNum = 0;
					double myNum = 0;
					boolean isNum = false;
					boolean isInteger = false;
					int valtype = 0;
					boolean isBoolean = L.isBoolean(-1);
					if (isBoolean) {
						value2 = L.checkBoolean(-1);
					}
					else if (L.isNumber(-1))
					{
						isNum = true;
						// Only the "level" parameter of a "level_up" event is read as an integer.
						// For example, { level = 7 } is stored with putLong as 7, while any other
						// numeric entry goes through checkNumber and is stored as a double.
						if (event.equals("level_up")) {
							if (key != null) {
								if (key.equals("level")) {
									intNum = L.checkInteger(-1);
									isInteger = true;
								}
							}
							if (!isInteger) {
								myNum = L.checkNumber(-1);
							}
						} else {
							myNum = L.checkNumber(-1);
						}
					}
					else
					{
						// valtype 1 marks any value that is neither boolean nor number, and such
						// values are stored as strings.
						valtype = 1;
					}

					print_debug("key " + key + " value1 " + value1 +
						" value2 " + value2 + " isnum " + isNum +
						" myNum " + myNum + " intNum " + intNum);

					// Convert Lua number to a Java long/integer
					if (key != null &&
						isInteger) {
						print_debug( key + ": (integer)" + intNum);
						bundle.putLong( key, intNum );
					}
					else if (key != null &&
							value1 != null
							&& valtype == 1
							&& !isNum) {
						print_debug( key + ": (string)" + value1);
						bundle.putString( key, value1 );
					}
					else if (key != null &&
							valtype == 0
							&& !isNum) {
						print_debug( key + ": (boolean)" + value2);
						bundle.putBoolean( key, value2 );
					}
					else if (key != null &&
							valtype == 0
							&& isNum) {
						print_debug( key + ": (number)" + myNum);
						bundle.putDouble( key, myNum );
					}
					// Pops only the value and leaves the key on the stack, which next needs in
					// order to find the following entry.
					L.pop(1);
				}

				// The event is sent with every entry collected from the table at argument 2.
				mFirebaseAnalytics.logEvent(event, bundle);
			}

			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class LogEvent_typed implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "LogEvent_typed";
		}

		@Override
		public int invoke( LuaState L )
		{
			String event = L.checkString( 1 );
			try {
				if (event != null) {
					Bundle bundle = new Bundle();

					// Raises a Lua error unless argument 2 is a table, and the catch below reports
					// that error as well.
					L.checkType( 2, LuaType.TABLE );
					L.pushNil();
					while (L.next( 2 )) {

						// check that key is string
						LuaType LuaKeyType = L.type( -2 );
						// An entry with a non-string key is skipped and does not end the loop, so
						// the rest of the table is still logged.
						if (!LuaKeyType.equals( LuaType.STRING )) {
							print_debug( "non string parameter name specified, skipping entry" );
						} else {
							String key = L.toString( -2 );
							LuaType valType = L.type( -1 );
							switch (valType) {
								case NUMBER:
									// numbers without type specification are implicitly 'double'
									double myNum = L.toNumber( -1 );
									bundle.putDouble( key, myNum );
									break;
								case STRING:
									String stringval = L.toString( -1 );
									bundle.putString( key, stringval );
									break;
								case BOOLEAN:
									Boolean boolval = L.toBoolean( -1 );
									bundle.putBoolean( key, boolval );
									break;
								// A typed entry looks like { kind = "integer", value = 42 }, which
								// becomes putLong(key, 42). A kind of "double" with the same value
								// would become putDouble(key, 42.0).
								case TABLE:
									// required format is { kind = "type", value = val }
									// kind field names can be string/boolean/integer/double
									String kind_string = null;
									L.getField( -1, "kind" );
									if (L.type( -1 ).equals( LuaType.STRING )) {
										kind_string = L.toString( -1 );
									}
									// The kind field is popped before value is read, so index -1
									// again refers to the typed-entry table when getField fetches
									// "value".
									L.pop( 1 );
									if (kind_string == null) {
										print_debug( "parameter type not specified, skipping entry: " + key );
									} else {
										L.getField( -1, "value" );
										LuaType valLuaType = L.type( -1 );
										if (valLuaType.equals( LuaType.NIL )) {
											print_debug( "parameter value not specified, skipping entry: " + key );
										} else {
											// A kind string outside the four accepted names, or a
											// value whose Lua type does not match its kind, is
											// reported only in debug mode and the entry is left
											// out.
											switch (kind_string) {
												case "string":
													if (valLuaType.equals( LuaType.STRING )) {
														String kindvalstringval = L.toString( -1 );
														bundle.putString( key, kindvalstringval );
														print_debug( "log as string: " + key + " : " + kindvalstringval );
													} else {
														print_debug( "actual type doesnt match specified type: " + kind_string + " - skipping entry: " + key );
													}
													break;
												case "boolean":
													if (valLuaType.equals( LuaType.BOOLEAN )) {
														Boolean kindvalboolval = L.toBoolean( -1 );
														bundle.putBoolean( key, kindvalboolval );
														print_debug( "log as boolean: " + key + " : " + kindvalboolval );
													} else {
														print_debug( "actual type doesnt match specified type: " + kind_string + " - skipping entry: " + key );
													}
													break;
												case "integer":
													if (valLuaType.equals( LuaType.NUMBER )) {
														long kindvalintval = L.toInteger( -1 );
														bundle.putLong( key, kindvalintval );
														print_debug( "log as integer: " + key + " : " + kindvalintval );
													} else {
														print_debug( "actual type doesnt match specified type: " + kind_string + " - skipping entry: " + key );
													}
													break;
												case "double":
													if (valLuaType.equals( LuaType.NUMBER )) {
														double kindvaldoubleval = L.toNumber( -1 );
														bundle.putDouble( key, kindvaldoubleval );
														print_debug( "log as double: " + key + " : " + kindvaldoubleval );
													} else {
														print_debug( "actual type doesnt match specified type: " + kind_string + " - skipping entry: " + key );
													}
													break;
												default:
													print_debug( "bad parameter type, skipping entry (" + kind_string + "): " + key );
											}
										}
										L.pop( 1 );
									}
									break;
								// Other value types, such as functions or nil, are skipped without
								// a message.
								default:
							}
						}
						L.pop( 1 );
					}
					print_debug( bundle2string( bundle ) );
					mFirebaseAnalytics.logEvent( event, bundle );
				}
			} catch (Exception e) {
				// Errors are printed and not rethrown, so a bad argument never reaches Lua as an
				// error and the call still returns no results.
				e.printStackTrace();
			}
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class LogScreen implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "LogScreen";
		}

		@Override
		public int invoke( LuaState L )
		{
			final String screen_name = L.checkString( 1 );
			if (screen_name != null)
			{
				print_debug("Log screen: " + screen_name);

				final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
				// Without a current activity, the screen cannot be reported and the call does
				// nothing.
				if (activity == null) return 0;
				// setCurrentScreen is given the activity and is run on the UI thread. The
				// variables are final so that the Runnable can capture them.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mFirebaseAnalytics.setCurrentScreen(activity, screen_name, null);
					}
				});
			}
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class SetUserProperties implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "SetUserProperties";
		}

		@Override
		public int invoke( LuaState L )
		{
			String name = L.checkString( 1 );
			String value = L.checkString( 2 );
			// Both arguments are required strings, and the property is set without checking
			// whether init has run.
			mFirebaseAnalytics.setUserProperty( name, value );
			return 0;
		}
	}


	private class LogError implements NamedJavaFunction
	{
		@Override
		public String getName() { return "LogError"; }

		@Override
		public int invoke( LuaState L )
		{
			String exception_msg = L.checkString( 1 );
			if (exception_msg != null)
			{
				print_debug("Corona exception: " + exception_msg);
				// The message is added to the Crashlytics log and also recorded as a non-fatal
				// exception that carries the same text.
				FirebaseCrashlytics.getInstance().log(exception_msg);
				FirebaseCrashlytics.getInstance().recordException(new Exception(exception_msg));
			}
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class SetMessage implements NamedJavaFunction
	{
		@Override
		public String getName() { return "SetMessage"; }

		@Override
		public int invoke( LuaState L )
		{
			// When argument 1 is absent, the default of "" is used and nothing is logged.
			String custom_message = L.checkString( 1, "" );
			if (!custom_message.equals(""))
			{
				print_debug("Crashlytics SetMessage: " + custom_message);
				FirebaseCrashlytics.getInstance().log(custom_message);
			}
			else {
				print_debug("empty message");
			}

			return 0;
		}
	}

	private class SetKeyValue implements NamedJavaFunction
	{
		@Override
		public String getName() { return "SetKeyValue"; }

		@Override
		public int invoke( LuaState L )
		{
			try {
				String value = "";
				String key = L.checkString( 1, "" );
				// An empty or absent key is rejected before argument 2 is examined.
				if (!key.equals("")) {
					LuaType valueType = L.type( 2 );
					if (valueType.equals( LuaType.NIL )) {
						print_debug( "value not specified for key: " + key );
					} else {
						switch (valueType) {
							// A Lua number is always stored as a double custom key, so a value of
							// 3 is recorded, and printed, as 3.0.
							case NUMBER:
								double num = L.toNumber( 2 );
								FirebaseCrashlytics.getInstance().setCustomKey( key, num );
								value = Double.toString( num );
								break;
							case STRING:
								String str = L.toString( 2 );
								value = str;
								FirebaseCrashlytics.getInstance().setCustomKey( key, str );
								break;
							case BOOLEAN:
								Boolean bool = L.toBoolean( 2 );
								FirebaseCrashlytics.getInstance().setCustomKey( key, bool );
								value = Boolean.toString( bool );
								break;
							// Tables, functions and other types are not sent to Crashlytics, and
							// value stays "" in the debug line that follows.
							default:
								print_debug( "bad value type, skipping key (" + valueType.displayText() + "): " + key );
						}

						print_debug( "Crashlytics SetKeyValue: " + key + " = " + value );
					}
				}
				else {
					print_debug("empty key");
				}
			} catch (Exception e) {
				// Failures are printed and not passed back to Lua, and the call returns no
				// results.
				e.printStackTrace();
			}

			return 0;
		}
	}

	private class init_remote_config implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "init_remote_config";
		}

		@Override
		public int invoke( LuaState L )
		{
			print_debug("init_remote_config() not implemented");

			return 0;
		}
	}

	private class fetch_remote_config implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "fetch_remote_config";
		}

		@Override
		public int invoke( LuaState L )
		{
			print_debug("fetch_remote_config() not implemented");

			return 0;
		}
	}

	private class set_remote_config_cache_expiration implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "set_remote_config_cache_expiration";
		}

		@Override
		public int invoke( LuaState L )
		{
			print_debug("set_remote_config_cache_expiration() not implemented");

			return 0;
		}
	}

	private class get_remote_config_value implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "get_remote_config_value";
		}

		@Override
		public int invoke( LuaState L )
		{
			print_debug("get_remote_config_value() not implemented");

			return 0;
		}
	}

	private class set_remote_config_defaults implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "set_remote_config_defaults";
		}

		@Override
		public int invoke( LuaState L )
		{
			print_debug("set_remote_config_defaults() not implemented");

			return 0;
		}
	}


	@SuppressWarnings("unused")
	private class testForcedCrash implements NamedJavaFunction
	{
		@Override
		public String getName() { return "testForcedCrash"; }

		@Override
		public int invoke( LuaState L )
		{
			// The crash is thrown only while debug mode is on. In any other case the call returns
			// without doing anything.
			if (debug_mode) {
				print_debug( "Forced crash" );
				// The exception is thrown inside a Lua-called function, so it propagates out
				// through the Lua call.
				throw new RuntimeException( "Test Crash" );
			}

			return 0;
		}
	}

	@SuppressWarnings("unused")
	private class SetDebugMode implements NamedJavaFunction
	{
		@Override
		public String getName() { return "SetDebugMode"; }

		@Override
		public int invoke( LuaState L )
		{
			// Accepts only a boolean, and takes effect for every later call through the shared
			// flag.
			debug_mode = L.checkBoolean( 1 );

			return 0;
		}
	}

}
