/*
 * Stand-in for cocos2d-x's Lua bridge (the engine is not served). Each call that would reach Lua
 * is printed on standard output and kept, in order, in CALLS.
 */
package org.cocos2dx.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cocos2dxLuaJavaBridge {
    /** What Lua got, in order: "lua 3 <- text" and "lua 3 released". */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    public static void callLuaFunctionWithString(int luaFunctionId, String value) {
        record("lua " + luaFunctionId + " <- " + value);
    }

    public static void releaseLuaFunction(int luaFunctionId) {
        record("lua " + luaFunctionId + " released");
    }

    private static void record(String call) {
        System.out.println(call);
        CALLS.add(call);
    }
}
