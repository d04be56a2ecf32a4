// Stand-in for the Qt for Android host's activity (Qt's own Java binding, not to be had here):
// a plain Activity, so that MainActivity runs under Robolectric as the Qt host would start it.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
