/*
 * Starts CoronaActivity under Robolectric with a VIEW intent whose data is the script's file URI,
 * so onCreate runs that Lua file, then destroys it so the runtime's exit listeners run.
 */
package plugin.firebaseAnalytics;

import android.content.Intent;
import android.net.Uri;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The start: runs the Lua app named by system property corona.main as the engine's host would. */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp
{
	@Test
	public void run()
	{
		File main = new File( System.getProperty( "corona.main", "example/main.lua" ) );
		Robolectric.buildActivity( CoronaActivity.class, new Intent( Intent.ACTION_VIEW, Uri.fromFile( main ) ) ).setup().destroy();
	}
}
