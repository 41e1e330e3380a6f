// Stand-in for React Native (com.facebook.react:react-android), whose bridge is native and
// cannot load on the JVM: only the members that this project calls.
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {
    boolean hasNextKey();

    String nextKey();
}
