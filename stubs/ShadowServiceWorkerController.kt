/*
 * Robolectric shadow standing in for the device's WebView provider where Capacitor's Bridge asks
 * it for the ServiceWorkerController: Robolectric has no WebView provider, so getInstance hands
 * out a controller that keeps the client it is given. Listed in robolectric.properties.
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
            var client: ServiceWorkerClient? = null

            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()

            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {
                this.client = client
            }
        }

        @Implementation
        @JvmStatic
        fun getInstance(): ServiceWorkerController = controller
    }
}
