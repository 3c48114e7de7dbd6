/*
 * The app's activity: Capacitor's BridgeActivity with HealthConnectPlugin registered, so the web
 * layer reaches it under the name "HealthConnect".
 */
package com.zalsavel.kondicka

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(HealthConnectPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
