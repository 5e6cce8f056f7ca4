/*
 * Gathers several dispatch cases in one source: lifecycle overrides, an onClick of its own, and
 * two nested listener classes, MainActivity$1 and MainActivity$Tabs.
 */
package com.example.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

/**
 * Test input: a framework activity that is a listener too, with an anonymous listener and a member
 * listener inside; each holds a static method with a callback's name and descriptor.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Compiles to MainActivity$1, which the tests dispatch as a class of its own.
        findViewById(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Static, so the tests expect no report even though it bears a callback's name.
     */
    public static void onPageSelected(int page) {
    }

    static class Tabs implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        @Override
        public void onClick(View view) {
        }

        /**
         * The tests expect no report for onCheckedChanged; only onClick reports.
         */
        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
        }

        public static void onPageSelected(int page) {
        }
    }
}
