/*
 * An activity that only shows the activity_persons_dialog layout and has no behaviour of its own.
 */
package com.brarezo.medbeep;

import android.app.Activity;
import android.os.Bundle;

public class Debug extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_persons_dialog);
    }
}
