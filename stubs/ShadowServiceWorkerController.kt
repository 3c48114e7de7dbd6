/*
 * Robolectric shadow standing in for the device's WebView provider where Capacitor's Bridge asks
 * it for the ServiceWorkerController: Robolectric has no WebView provider, so getInstance hands
 * out a controller of its own; no service worker runs here. Listed in robolectric.properties.
 */
package stubs

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        private val controller = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()

            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }

        @Implementation
        @JvmStatic
        fun getInstance(): ServiceWorkerController = controller
    }
}
