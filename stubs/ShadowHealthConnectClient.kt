/*
 * Robolectric shadow of HealthConnectClient's companion, standing in for the seam where the
 * library finds the Health Connect service on the device: getSdkStatus and getOrCreate answer
 * from the in-memory HealthConnectStandIn, or from a test's wrapper of it. Listed in
 * robolectric.properties; tests reset it before each test.
 */
package stubs

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class ShadowHealthConnectClient {
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int = service.sdkStatus()

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient = client

    companion object {
        /** The service that tests and the example seed. */
        @JvmStatic
        var service = HealthConnectStandIn()

        /** The client that the app gets: the service itself unless a test wraps it. */
        @JvmStatic
        var client: HealthConnectClient = service

        @JvmStatic
        fun reset() {
            service = HealthConnectStandIn()
            client = service
        }
    }
}
