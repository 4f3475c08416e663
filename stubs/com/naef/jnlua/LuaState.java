// Stand-in for JNLua's LuaState: a value stack over a real Lua VM, LuaJ's standard globals.
// Each call from Lua into a JavaFunction gets a stack of its own holding its arguments at 1..n.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LuaState
{
	private final Globals globals = JsePlatform.standardGlobals();
	private List<LuaValue> stack = new ArrayList<>();

	private LuaValue get( int index )
	{
		int i = index < 0 ? stack.size() + index : index - 1;
		return i >= 0 && i < stack.size() ? stack.get( i ) : LuaValue.NIL;
	}

	private LuaValue check( int index, boolean ok, String expected )
	{
		if (!ok)
			throw new LuaError( "bad argument #" + index + " (" + expected + " expected, got " + type( index ).displayText() + ")" );
		return get( index );
	}

	public LuaType type( int index ) { return LuaType.values()[get( index ).type()]; }
	public boolean isBoolean( int index ) { return get( index ).isboolean(); }
	public boolean isNumber( int index ) { return get( index ).isnumber(); }
	public String toString( int index ) { return get( index ).isstring() ? get( index ).tojstring() : null; }
	public double toNumber( int index ) { return get( index ).todouble(); }
	public long toInteger( int index ) { return (long) toNumber( index ); }
	public boolean toBoolean( int index ) { return get( index ).toboolean(); }

	public String checkString( int index ) { return check( index, get( index ).isstring(), "string" ).tojstring(); }
	public String checkString( int index, String defaultValue ) { return get( index ).isnil() ? defaultValue : checkString( index ); }
	public boolean checkBoolean( int index ) { return check( index, isBoolean( index ), "boolean" ).toboolean(); }
	public double checkNumber( int index ) { return check( index, isNumber( index ), "number" ).todouble(); }
	public long checkInteger( int index ) { return (long) checkNumber( index ); }
	public void checkType( int index, LuaType type ) { check( index, type( index ) == type, type.displayText() ); }

	public void pushNil() { stack.add( LuaValue.NIL ); }
	public void pushBoolean( boolean b ) { stack.add( LuaValue.valueOf( b ) ); }

	public void pushJavaFunction( final JavaFunction function )
	{
		stack.add( new VarArgFunction() {
			@Override
			public Varargs invoke( Varargs args )
			{
				List<LuaValue> caller = stack;
				stack = new ArrayList<>();
				for (int i = 1; i <= args.narg(); i++)
					stack.add( args.arg( i ) );
				try {
					int n = function.invoke( LuaState.this );
					return LuaValue.varargsOf( stack.subList( stack.size() - n, stack.size() ).toArray( new LuaValue[0] ) );
				} finally {
					stack = caller;
				}
			}
		} );
	}

	public void pop( int count )
	{
		for (int i = 0; i < count; i++)
			stack.remove( stack.size() - 1 );
	}

	/** Pops a key and pushes the next key and value of the table at index; false at the end. */
	public boolean next( int index )
	{
		LuaValue table = get( index );
		Varargs entry = table.checktable().next( stack.remove( stack.size() - 1 ) );
		if (entry.arg1().isnil()) return false;
		stack.add( entry.arg1() );
		stack.add( entry.arg( 2 ) );
		return true;
	}

	public void getField( int index, String key ) { stack.add( get( index ).get( key ) ); }

	/** Makes a table of the functions, stores it as global name and as package.loaded[name], and pushes it. */
	public void register( String name, NamedJavaFunction[] functions )
	{
		LuaTable table = new LuaTable();
		for (NamedJavaFunction function : functions) {
			pushJavaFunction( function );
			table.set( function.getName(), stack.remove( stack.size() - 1 ) );
		}
		globals.set( name, table );
		globals.get( "package" ).get( "loaded" ).set( name, table );
		stack.add( table );
	}

	/** Pushes the chunk read from in as a function. */
	public void load( InputStream in, String chunkName )
	{
		stack.add( globals.load( in, chunkName, "t", globals ) );
	}

	/** Pops a function and its nargs arguments and calls it; its results are dropped. */
	public void call( int nargs, int nresults )
	{
		LuaValue[] args = stack.subList( stack.size() - nargs, stack.size() ).toArray( new LuaValue[0] );
		pop( nargs );
		LuaValue function = stack.remove( stack.size() - 1 );
		// nresults is ignored and nothing is pushed back, unlike JNLua, whose call leaves nresults
		// results on the stack as lua_call does.
		function.invoke( args );
	}
}
