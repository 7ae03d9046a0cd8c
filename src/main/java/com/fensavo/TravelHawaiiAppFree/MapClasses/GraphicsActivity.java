package com.fensavo.TravelHawaiiAppFree.MapClasses;

import android.app.Activity;

/** Base of the screens that draw their own view */
public class GraphicsActivity extends Activity {
}
