package com.caldatro.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registrar el plugin antes del onCreate del bridge para que
        // Capacitor lo exponga a la WebView.
        registerPlugin(CaldatroPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
