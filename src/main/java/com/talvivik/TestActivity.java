package com.talvivik;

import android.app.Activity;

/**
 * Named by StepService's notification Intent; shows nothing of its own.
 */
public class TestActivity extends Activity {
}
