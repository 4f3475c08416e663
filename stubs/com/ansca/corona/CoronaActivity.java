// Stand-in for the engine's CoronaActivity: runs the Lua file that the launching Intent's data
// names (main.lua by default) in a CoronaRuntime, and ends that runtime when destroyed.
package com.ansca.corona;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;

public class CoronaActivity extends Activity
{
	private final CoronaRuntime runtime = new CoronaRuntime();

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		CoronaEnvironment.activity = this;
		CoronaEnvironment.context = getApplicationContext();
		Uri data = getIntent().getData();
		try {
			runtime.run( data != null ? data.getPath() : "main.lua" );
		} catch (IOException e) {
			throw new RuntimeException( e );
		}
	}

	@Override
	protected void onDestroy()
	{
		runtime.exit();
		CoronaEnvironment.activity = null;
		super.onDestroy();
	}
}
