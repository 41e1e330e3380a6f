package com.garvatro.myfast;

import com.facebook.react.ReactActivity;

/** The app's React Native screen, opened by tapping the widget. */
public class MainActivity extends ReactActivity {
}
