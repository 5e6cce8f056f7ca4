/*
 * Overrides onStop, yet the tests expect no report and no marker for this class.
 */
package com.example.app;

/**
 * Test input: extends the app's own activity, and no manifest declares it.
 */
public class OtherActivity extends MainActivity {

    @Override
    protected void onStop() {
        super.onStop();
    }
}
