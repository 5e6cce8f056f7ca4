package com.example.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Test input: a framework activity that is a listener too, with an anonymous listener inside.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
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
}
