/*
 * Overrides only onPause, so the tests expect a single lifecycle report.
 */
package com.example.app;

/**
 * Test input: an activity that extends the app's own; the tests' manifests declare it.
 */
public class DetailActivity extends MainActivity {

    @Override
    protected void onPause() {
        super.onPause();
    }
}
