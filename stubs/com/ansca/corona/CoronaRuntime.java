// Stand-in for the engine's CoronaRuntime: owns the LuaState, loads plugins on require as the
// engine does, runs the app's Lua file and tells its listeners when it exits.
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CoronaRuntime
{
	private final LuaState L = new LuaState();

	public LuaState getLuaState() { return L; }

	/** Adds a searcher so that require "X" makes Java class X.LuaLoader, which require calls with "X". */
	void run( String file ) throws IOException
	{
		L.load( new ByteArrayInputStream( "table.insert(package.searchers, ...)".getBytes() ), "=searcher" );
		L.pushJavaFunction( new JavaFunction() {
			@Override
			public int invoke( LuaState L )
			{
				try {
					Class<?> loader = Class.forName( L.checkString( 1 ) + ".LuaLoader" );
					L.pushJavaFunction( (JavaFunction) loader.getDeclaredConstructor().newInstance() );
					return 1;
				} catch (ReflectiveOperationException e) {
					return 0;
				}
			}
		} );
		L.call( 1, 0 );
		try (InputStream in = new FileInputStream( file )) {
			L.load( in, "@" + file );
		}
		L.call( 0, 0 );
	}

	void exit()
	{
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners)
			listener.onExiting( this );
		CoronaEnvironment.listeners.clear();
	}
}
