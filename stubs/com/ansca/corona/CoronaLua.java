// Stand-in for the engine's CoronaLua helpers.
package com.ansca.corona;

import android.util.Log;

import com.naef.jnlua.LuaState;

public final class CoronaLua
{
	/**
	 * Releases a registry reference; a negative one is ignored, as luaL_unref does. Nothing here
	 * makes references, so there is none held to release: the call is only logged.
	 */
	public static void deleteRef( LuaState L, int ref )
	{
		Log.d( "CoronaLua", "deleteRef(" + ref + ")" );
	}
}
