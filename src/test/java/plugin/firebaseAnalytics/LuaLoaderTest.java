/*
 * Tests the Firebase plugin from Lua, the way an app reaches it. Each test writes a script that
 * first requires the plugin into global fa, runs it in CoronaActivity under Robolectric, then
 * destroys the activity so the exit listeners fire. A failing Lua assert raises a LuaError, which
 * leaves setup() and fails the test. Otherwise the Java side searches the captured text: what was
 * printed, then the Log lines in which the Firebase and CoronaLua classes record each call with
 * its arguments.
 */
package plugin.firebaseAnalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import androidx.tracing.Trace$$ExternalSyntheticApiModelOutline0;

import com.ansca.corona.CoronaActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.PriorityQueue;

/** Each test runs Lua in the engine's activity, as an app does; Lua's assert checks what came back. */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest
{
	/**
	 * Each test gets a fresh folder, removed afterwards, so every script has its own file.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * onCreate runs the whole script before setup() returns, so any Lua error surfaces here. The
	 * controller comes back still alive, so a caller can reach the activity or destroy it later.
	 */
	private ActivityController<CoronaActivity> start( String lua ) throws IOException
	{
		File main = folder.newFile();
		Files.writeString( main.toPath(), "fa = require 'plugin.firebaseAnalytics'\n" + lua );
		return Robolectric.buildActivity( CoronaActivity.class, new Intent( Intent.ACTION_VIEW, Uri.fromFile( main ) ) ).setup();
	}

	/** Runs the Lua to the runtime's exit; returns what it printed, then the log lines "tag message". */
	private String run( String lua ) throws IOException
	{
		// The swap comes before start() builds the activity and its runtime, so everything printed
		// during setup and destroy lands in the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut( new PrintStream( printed, true ) );
		try {
			// destroy() runs onDestroy, where the runtime tells its listeners it is exiting, so
			// the plugin's work at exit is captured too.
			start( lua ).destroy();
		} finally {
			// Restored in finally, so a failing Lua assert does not leave System.out pointing at
			// the buffer.
			System.setOut( out );
		}
		StringBuilder text = new StringBuilder( printed.toString() );
		// Each log line is written as tag, space, message, for example "FirebaseCrashlytics
		// log(boom)".
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			text.append( item.tag ).append( ' ' ).append( item.msg ).append( '\n' );
		return text.toString();
	}

	/**
	 * Counts literal occurrences: quote stops "(" acting as regex, and limit -1 keeps trailing
	 * empty pieces, so a match at the very end still counts. For example, "a(b)a(" split on "a("
	 * gives "", "b)" and "", so 3 - 1 = 2.
	 */
	private static int count( String text, String part )
	{
		return text.split( java.util.regex.Pattern.quote( part ), -1 ).length - 1;
	}

	@Test
	public void requireRegistersFifteenFunctions() throws IOException
	{
		run( "local n = 0\n"
			+ "for name, f in pairs(fa) do assert(type(f) == 'function') n = n + 1 end\n"
			+ "assert(n == 15 and package.loaded['plugin.firebaseAnalytics'] == fa)" );
	}

	@Test
	public void initTwiceKeepsOneInstance() throws IOException
	{
		String log = run( "assert(fa.init() == true) assert(fa.init() == true)" );
		// Both inits succeed, yet the instance is fetched only once.
		assertEquals( 1, count( log, "FirebaseAnalytics getInstance(" ) );
	}

	@Test
	public void logEventConvertsValuesByType() throws IOException
	{
		String log = run( "fa.init()\n"
			+ "fa.LogEvent('level_up', { level = 7, score = 5, hero = 'knight', sound = true, 'first' })\n"
			+ "fa.LogEvent('other', { level = 7 })" );
		// The comma in "level=7," rules out level=7.0. Under event level_up, level arrives whole
		// while score arrives as 5.0; under event other the same level becomes 7.0. The list item
		// 'first' sits at numeric key 1, which is written as 1.0.
		for (String param : new String[] { "level=7,", "score=5.0", "hero=knight", "sound=true", "1.0=first" })
			assertTrue( param, log.contains( param ) );
		assertTrue( log.contains( "logEvent(other, Bundle[{level=7.0}])" ) );
	}

	@Test
	public void logEventTypedTakesKindsAndSkipsBadEntries() throws IOException
	{
		String log = run( "fa.init()\n"
			+ "fa.LogEvent_typed('typed', { s = { kind = 'string', value = 'x' }, b = { kind = 'boolean', value = true },\n"
			+ "  i = { kind = 'integer', value = 3 }, d = { kind = 'double', value = 2 }, plain = 4, [5] = 'numkey',\n"
			+ "  nokind = { value = 1 }, noval = { kind = 'string' }, wrong = { kind = 'integer', value = '3' },\n"
			+ "  unknown = { kind = 'float', value = 1 } })\n"
			+ "fa.LogEvent_typed('none', 5)" );
		// A kept entry is either a { kind, value } table or a bare number, which becomes a double;
		// the comma in "i=3," rules out 3.0. A numeric key, a missing kind or value, a string
		// given for integer, an unknown kind, and a non-table second argument are all dropped
		// without error.
		for (String param : new String[] { "s=x", "b=true", "i=3,", "d=2.0", "plain=4.0" })
			assertTrue( param, log.contains( param ) );
		for (String skipped : new String[] { "numkey", "nokind", "noval", "wrong", "unknown", "logEvent(none" })
			assertFalse( skipped, log.contains( skipped ) );
	}

	@Test
	public void setUserPropertiesAndTypeErrorReachesScript() throws IOException
	{
		// A table in place of the value string raises "bad argument #2", which pcall catches; the
		// valid call before it is logged exactly once.
		String log = run( "fa.init() fa.SetUserProperties('food', 'pizza')\n"
			+ "local ok, err = pcall(fa.SetUserProperties, 'food', {})\n"
			+ "assert(not ok and err:find('bad argument #2'))" );
		assertEquals( 1, count( log, "setUserProperty(food, pizza)" ) );
	}

	@Test
	public void logScreenUsesTheActivity() throws IOException
	{
		// (?s) lets "." cross newlines; the activity shows as its default toString, class name and
		// hash, and the class override is null.
		assertTrue( run( "fa.init() fa.LogScreen('menu')" ).matches( "(?s).*setCurrentScreen\\(com.ansca.corona.CoronaActivity@\\w+, menu, null\\).*" ) );
	}

	@Test
	public void logErrorLogsAndRecords() throws IOException
	{
		// No init is needed here. The message is both logged and recorded as a plain Exception,
		// whose toString is "java.lang.Exception: boom".
		String log = run( "fa.LogError('boom')" );
		assertTrue( log.contains( "FirebaseCrashlytics log(boom)" ) );
		assertTrue( log.contains( "FirebaseCrashlytics recordException(java.lang.Exception: boom)" ) );
	}

	@Test
	public void setMessageSkipsEmpty() throws IOException
	{
		String log = run( "fa.SetMessage('hello') fa.SetMessage('') fa.SetMessage()" );
		assertEquals( 1, count( log, "FirebaseCrashlytics log(" ) );
		assertTrue( log.contains( "log(hello)" ) );
	}

	@Test
	public void setKeyValueTakesNumberStringBoolean() throws IOException
	{
		// Numbers reach the double overload (3.0), strings the quoted one, and booleans go as they
		// are; an extra argument is ignored. An empty key, a missing value and a table value log
		// nothing, which leaves 3 calls.
		String log = run( "fa.SetKeyValue('n', 3) fa.SetKeyValue('s', 'x', 'extra') fa.SetKeyValue('b', false)\n"
			+ "fa.SetKeyValue('', 1) fa.SetKeyValue('m') fa.SetKeyValue('t', {})" );
		assertEquals( 3, count( log, "setCustomKey(" ) );
		for (String key : new String[] { "(n, 3.0)", "(s, \"x\")", "(b, false)" })
			assertTrue( key, log.contains( "setCustomKey" + key ) );
	}

	@Test
	public void debugLinesPrintOnlyInDebugMode() throws IOException
	{
		// Debug mode is off until SetDebugMode(true), so only the second typed event prints its
		// bundle as "name => value;" lines.
		String out = run( "fa.init() fa.LogEvent_typed('e', { a = 'quiet' }) fa.SetDebugMode(true) fa.LogEvent_typed('f', { b = 'loud' })" );
		assertTrue( out.contains( "plugin.firebase 1.09: Bundle {\n b => loud;\n}" ) );
		assertFalse( out.contains( "a => quiet" ) );
	}

	@Test
	public void forcedCrashOnlyInDebugMode() throws IOException
	{
		// Without debug mode the call returns normally; with it, the call raises an error
		// containing "Test Crash".
		run( "assert(pcall(fa.testForcedCrash))\n"
			+ "fa.SetDebugMode(true)\n"
			+ "local ok, err = pcall(fa.testForcedCrash)\n"
			+ "assert(not ok and err:find('Test Crash'))" );
	}

	@Test
	public void remoteConfigIsNotImplemented() throws IOException
	{
		String[] names = { "init_remote_config", "fetch_remote_config", "set_remote_config_cache_expiration",
			"get_remote_config_value", "set_remote_config_defaults" };
		// select('#', ...) counts returned values, nil included, so each call given the argument 1
		// must return nothing at all.
		String out = run( "fa.SetDebugMode(true)\n"
			+ "for _, name in ipairs({ '" + String.join( "', '", names ) + "' }) do assert(select('#', fa[name](1)) == 0) end" );
		for (String name : names)
			assertTrue( name, out.contains( name + "() not implemented" ) );
	}

	@Test
	public void exitReleasesTheListenerRef() throws IOException
	{
		// With only the require run, the plugin still releases its listener reference at exit, and
		// that reference is -1.
		assertTrue( run( "" ).contains( "CoronaLua deleteRef(-1)" ) );
	}

	@Test
	public void traceWrappersReachThePlatform() throws IOException
	{
		// The activity is never destroyed here, so its shadow stays available to inspect.
		CoronaActivity activity = start( "" ).get();
		Trace$$ExternalSyntheticApiModelOutline0.m( activity, new String[] { Manifest.permission.CAMERA }, 7 );
		ShadowActivity.PermissionsRequest request = shadowOf( activity ).getLastRequestedPermission();
		assertEquals( 7, request.requestCode );
		assertEquals( Manifest.permission.CAMERA, request.requestedPermissions[0] );
		shadowOf( activity.getPackageManager() ).setShouldShowRequestPermissionRationale( Manifest.permission.CAMERA, true );
		assertTrue( Trace$$ExternalSyntheticApiModelOutline0.m( activity, Manifest.permission.CAMERA ) );

		NotificationChannel channel = Trace$$ExternalSyntheticApiModelOutline0.m( "news", "News", NotificationManager.IMPORTANCE_HIGH );
		assertEquals( "news", channel.getId() );
		assertEquals( NotificationManager.IMPORTANCE_HIGH, channel.getImportance() );
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		Trace$$ExternalSyntheticApiModelOutline0.m( params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES );
		assertEquals( WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, params.layoutInDisplayCutoutMode );
		assertNotNull( Trace$$ExternalSyntheticApiModelOutline0.m().build() );
		assertNotNull( Trace$$ExternalSyntheticApiModelOutline0.m_2().build() );
		ClassLoader parent = getClass().getClassLoader();
		assertEquals( parent, Trace$$ExternalSyntheticApiModelOutline0.m( "none.jar", parent ).getParent() );
		PriorityQueue<Integer> queue = Trace$$ExternalSyntheticApiModelOutline0.m( Comparator.reverseOrder() );
		queue.add( 1 );
		queue.add( 3 );
		queue.add( 2 );
		// With reverseOrder the head of the queue is the largest value, so of 1, 3 and 2, poll
		// must give 3.
		assertEquals( 3, (int) queue.poll() );
	}
}
