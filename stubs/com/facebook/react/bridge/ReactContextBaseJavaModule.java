// Stand-in for React Native (com.facebook.react:react-android), whose bridge is native and
// cannot load on the JVM: only the members that this project calls.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }

    /** Called by the host once the module is set up. */
    public void initialize() {
    }

    /** Called by the host when it tears the module down. */
    public void invalidate() {
    }
}
