/*
 * Gives React Native its native modules: a new list holding one BackgroundTaskBridge built on the
 * context passed in, so each call makes a fresh module.
 */
package com.garvatro.myfast;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/** Hands the app's native modules to React Native. */
public class BackgroundTaskPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new BackgroundTaskBridge(reactContext));
        return modules;
    }
}
