// Stand-in for the parts of the Android platform that Robolectric leaves to its caller: the relay
// setting, the key-store provider, and running the services the app starts (one instance per
// service class, each start intent handed to onStartCommand, as the system does).
package de.telvotor.aeroxchat.stubs

import android.app.Service
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import de.telvotor.aeroxchat.util.LocalStorageManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object AppHost {
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private var startId = 0

    /** Points the app at [relay], installs the key store and forgets what an earlier run cached. */
    fun prepare(relay: RelayServer) {
        System.setProperty("aeroxchat.relay", relay.url)
        AndroidKeyStoreStandIn.install()
        LocalStorageManager.invalidateCache()
        LocalStorageManager.activeChatId = null
        // A device has one Application per process; Robolectric makes one per test, while androidx
        // keeps the first in a static factory that AndroidViewModels are then created with.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /** Runs every service start the app has asked for since the last call. */
    fun runStartedServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent: Intent = app.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    fun stopServices() {
        services.values.forEach { it.destroy() }
        services.clear()
    }
}
