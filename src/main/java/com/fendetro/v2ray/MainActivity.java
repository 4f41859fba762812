/*
 * Starting the activity runs the superclass setup and then calls Util.fetchSubscriptionStatus
 * once, with false; no content view is set here.
 */
package com.fendetro.v2ray;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fendetro.v2ray.util.Util;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.fetchSubscriptionStatus(this, false);
    }
}
