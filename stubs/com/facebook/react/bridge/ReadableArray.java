// Stand-in for React Native (com.facebook.react:react-android), whose bridge is native and
// cannot load on the JVM: only the members that this project calls.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    boolean getBoolean(int index);

    int getInt(int index);

    double getDouble(int index);

    String getString(int index);

    ReadableArray getArray(int index);

    ReadableMap getMap(int index);

    ReadableType getType(int index);
}
