// Stand-in for the cocos2d-x engine's Lua-Java bridge, which is not rebuilt here: a call to a Lua
// global is logged, so that a run shows what reached Lua.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {

	public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
		Log.d("Lua", luaFunctionName + " " + value);
		// Always returns 0 here; cocos2d-x calls the Lua function.
		return 0;
	}
}
