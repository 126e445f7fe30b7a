/*
 * An activity that only sets the mock_fragment_acitivity layout on top of the BetterActivity
 * behaviour.
 */
package com.vellevia.android;

import android.os.Bundle;

import com.vellevia.android.base.BetterActivity;

public class MockFragmentActivity extends BetterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mock_fragment_acitivity);
    }
}
