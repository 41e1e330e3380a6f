// Plain stand-in for React Native's screen (com.facebook.react.ReactActivity), which cannot run
// on the JVM: an empty Activity, so that the app's MainActivity opens.
package com.facebook.react;

import android.app.Activity;

public class ReactActivity extends Activity {
}
