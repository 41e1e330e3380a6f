// Stand-in for React Native (com.facebook.react:react-android): the interface through which the
// host takes an app's native modules; only the member that this project uses.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
