/*
 * Shows the activity_main layout as this activity's content when it is created, with no other
 * setup.
 */
package com.TelsaTor.MibaGlass;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
