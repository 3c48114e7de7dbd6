/*
 * Exposes Health Connect to the web layer as a Capacitor plugin that reports status, requests
 * permissions, reads data for a date range and opens the install page or the settings screen. The
 * access, permission and read methods first pass through ready(), which checks the API level and
 * then availability. They either run a read on the shared coroutine scope through launchRead or
 * start a permission activity whose callback re-reads access. Failures become rejections with HC_*
 * codes, and the scope is cancelled when the plugin is destroyed.
 */
package com.zalsavel.kondicka

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

@CapacitorPlugin(name = "HealthConnect")
class HealthConnectPlugin : Plugin() {
    /**
     * SupervisorJob keeps one failed read from cancelling the others, and Dispatchers.Default runs
     * reads off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun handleOnDestroy() {
        // Pending reads stop here, so their calls are neither resolved nor rejected.
        scope.cancel()
    }

    private fun supported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /**
     * Returns "unsupported" below Android 8 and otherwise whatever HealthConnectImpl.status
     * reports.
     */
    private fun status(): String = if (supported()) HealthConnectImpl.status(context) else "unsupported"

    /**
     * Rejects the call itself on failure, so callers must return at once when this gives false.
     */
    private fun ready(call: PluginCall): Boolean {
        if (!supported()) {
            call.reject("Health Connect needs Android 8+", "HC_UNSUPPORTED")
            return false
        }
        if (HealthConnectImpl.status(context) != "available") {
            call.reject("Health Connect is not available", "HC_NOT_AVAILABLE")
            return false
        }
        return true
    }

    // Runs the read in the background and maps failures to plugin error codes.
    private fun launchRead(call: PluginCall, block: suspend () -> JSObject) {
        scope.launch {
            try {
                call.resolve(block())
            } catch (error: CancellationException) {
                // Rethrown so a cancelled coroutine ends as cancelled instead of falling into the
                // generic Exception branch as HC_READ_FAILED.
                throw error
            } catch (error: HealthConnectImpl.BadDate) {
                call.reject("Invalid date or range (max 31 days)", "HC_BAD_DATE")
            } catch (error: SecurityException) {
                call.reject("Permission missing", "HC_NO_PERMISSION")
            } catch (error: Exception) {
                call.reject("Cannot read Health Connect", "HC_READ_FAILED")
            }
        }
    }

    @PluginMethod
    fun getStatus(call: PluginCall) {
        // Any failure while checking status resolves as "unsupported" rather than rejecting.
        val value = try {
            status()
        } catch (error: Exception) {
            "unsupported"
        }
        call.resolve(JSObject().put("status", value))
    }

    @PluginMethod
    fun getAccess(call: PluginCall) {
        if (!ready(call)) return
        launchRead(call) { HealthConnectImpl.access(context) }
    }

    @PluginMethod
    fun askPermissions(call: PluginCall) {
        if (!ready(call)) return
        try {
            // The callback is looked up by this name, so it must match onPermissionsResult
            // exactly.
            startActivityForResult(call, HealthConnectImpl.permissionIntent(context), "onPermissionsResult")
        } catch (error: Exception) {
            call.reject("Cannot open the permission dialog", "HC_NO_UI")
        }
    }

    @PluginMethod
    fun askHistory(call: PluginCall) {
        if (!ready(call)) return
        try {
            val intent = HealthConnectImpl.historyIntent(context)
            // With no history intent available, the current access is returned directly without
            // showing a dialog.
            if (intent == null) {
                launchRead(call) { HealthConnectImpl.access(context) }
            } else {
                startActivityForResult(call, intent, "onPermissionsResult")
            }
        } catch (error: Exception) {
            call.reject("Cannot open the permission dialog", "HC_NO_UI")
        }
    }

    @ActivityCallback
    private fun onPermissionsResult(call: PluginCall?, result: ActivityResult) {
        if (call == null) return
        // Readiness is checked again because the call comes back after leaving the app, and the
        // result code is ignored: access is re-read whether or not anything was granted.
        if (!ready(call)) return
        launchRead(call) { HealthConnectImpl.access(context) }
    }

    @PluginMethod
    fun readRange(call: PluginCall) {
        if (!ready(call)) return
        // Either value may be null; validation happens in readRange, and a BadDate surfaces as
        // HC_BAD_DATE.
        val from = call.getString("from")
        val to = call.getString("to")
        launchRead(call) { HealthConnectImpl.readRange(context, from, to) }
    }

    @PluginMethod
    fun openInstallPage(call: PluginCall) {
        val market = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(
                "market://details?" +
                    "id=$HC_PACKAGE&url=healthconnect%3A%2F%2Fonboarding",
            ),
        )
        val web = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=$HC_PACKAGE"),
        )
        // The Play Store app link is tried first and the browser link second; only
        // ActivityNotFoundException moves on to the next intent.
        for (intent in listOf(market, web)) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                call.resolve()
                return
            } catch (error: ActivityNotFoundException) {
            }
        }
        call.reject("No app can open Google Play", "HC_NO_UI")
    }

    @PluginMethod
    fun openSettings(call: PluginCall) {
        // These actions are tried in order and the first one that starts resolves the call; the
        // last one also names this app's package.
        val intents = listOf(
            Intent("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS"),
            Intent("android.health.connect.action.HEALTH_HOME_SETTINGS"),
            Intent("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS")
                .putExtra(Intent.EXTRA_PACKAGE_NAME, context.packageName),
        )
        for (intent in intents) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                call.resolve()
                return
            } catch (error: Exception) {
            }
        }
        call.reject("Health Connect settings cannot be opened", "HC_NO_UI")
    }

    companion object {
        /**
         * Used in both the store and the web install links.
         */
        private const val HC_PACKAGE = "com.google.android.apps.healthdata"
    }
}
