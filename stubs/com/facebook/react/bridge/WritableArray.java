// Stand-in for React Native (com.facebook.react:react-android), whose bridge is native and
// cannot load on the JVM: only the members that this project calls.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushBoolean(boolean value);

    void pushInt(int value);

    void pushDouble(double value);

    void pushString(String value);

    void pushArray(ReadableArray array);

    void pushMap(ReadableMap map);
}
