/*
 * Starts the Capacitor bridge with NativePlayerPlugin registered before super.onCreate builds the
 * bridge, so web calls reach it.
 */
package com.nortetra.streambox;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(NativePlayerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
