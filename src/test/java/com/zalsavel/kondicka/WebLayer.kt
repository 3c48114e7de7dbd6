/*
 * Plays the web layer for the tests and the example: starts MainActivity, posts each call to the
 * Capacitor bridge as the web layer does and returns the answer that comes back to the WebView.
 */
package com.zalsavel.kondicka

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

class WebLayer {
    init {
        // The device's WebView, which Capacitor checks for its minimum version.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0" })
    }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.bridge.webView
    private var calls = 0
    private var answered: Any? = null

    /** Posts {callbackId, pluginId, methodName, options} and gives back the callback id. */
    fun post(method: String, options: JSObject = JSObject()): String {
        val id = "${++calls}"
        val message = JSObject().put("callbackId", id).put("pluginId", "HealthConnect")
            .put("methodName", method).put("options", options)
        (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
        return id
    }

    /** What window.Capacitor.fromNative receives for the call, or null when nothing comes in time. */
    fun answer(id: String, waitMs: Long = 10_000): JSONObject? = poll(waitMs) {
        val script = shadowOf(webView).lastEvaluatedJavascript ?: ""
        JSONObject(script.substringAfter("fromNative(", "{}").removeSuffix(")")).takeIf { it.optString("callbackId") == id }
    }

    fun call(method: String, options: JSObject = JSObject()): JSONObject = answer(post(method, options))!!

    /**
     * Plays the consent screen once the plugin has launched it: the service grants what was asked
     * and the result goes back to the activity. Gives back the permissions asked for.
     */
    fun consent(): Array<String> {
        val request = poll(10_000) { shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered } }!!
        answered = request
        Seed.grant(request.requestedPermissions.toSet())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        return request.requestedPermissions
    }

    /** Runs the main looper until probe gives a value; the plugin works on threads of its own. */
    private fun <T> poll(waitMs: Long, probe: () -> T?): T? {
        val until = System.currentTimeMillis() + waitMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            if (System.currentTimeMillis() > until) return null
            Thread.sleep(10)
        }
    }
}
