/*
 * Tracks Google Cast devices found over mDNS and publishes them as a StateFlow list, with one
 * entry per IPv4 host. start() clears the state and registers the inner listener with MdnsBrowser.
 * serviceAdded asks for resolution, and serviceResolved builds a CastDevice from the TXT
 * properties and merges it into the host map. serviceRemoved drops a device only after a TCP probe
 * of its port fails. Both maps are shared between the listener callbacks and the probe thread, and
 * every access to them happens under lock.
 */
package app.airplay

import android.util.Log
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo
import javax.jmdns.ServiceListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Scans the network via mDNS for Google Cast targets (`_googlecast._tcp`)
 * and resolves each service through its TXT record.
 *
 * Runs on the shared mDNS layer (see [MdnsBrowser]); stop() is idempotent.
 */
class CastDiscovery {

    private val devicesFlow = MutableStateFlow<List<CastDevice>>(emptyList())
    val devices: StateFlow<List<CastDevice>> = devicesFlow.asStateFlow()

    private val lock = Any()
    /**
     * Keyed by address, so two service names that resolve to the same host merge into a single
     * device.
     */
    private val devicesByHost = mutableMapOf<String, CastDevice>()
    /**
     * Maps each service name to the host it last resolved to, because a removal event gives only
     * the name.
     */
    private val hostsByName = mutableMapOf<String, String>()
    @Volatile
    private var running = false
    private val listener = CastServiceListener()

    fun start() {
        // Calls made while already running are ignored, so the listener is registered once.
        if (running) return
        running = true
        synchronized(lock) {
            devicesByHost.clear()
            hostsByName.clear()
        }
        devicesFlow.value = emptyList()
        MdnsBrowser.addListener(SERVICE_TYPE, listener)
    }

    fun stop() {
        if (!running) return
        running = false
        // The device list is left as it is here and is only emptied by the next start().
        MdnsBrowser.removeListener(SERVICE_TYPE, listener)
    }

    private inner class CastServiceListener : ServiceListener {
        override fun serviceAdded(event: ServiceEvent) {
            Log.d(TAG, "Service found: ${event.name}")
            // Request async resolution — result arrives via serviceResolved.
            runCatching { event.dns.requestServiceInfo(event.type, event.name, 3000) }
        }

        override fun serviceRemoved(event: ServiceEvent) {
            Log.i(TAG, "Service lost: ${event.name}")
            // Before dropping the device, probe its Cast control socket.
            // Only if it no longer answers is it removed.
            val (host, port) = synchronized(lock) {
                val host = hostsByName[event.name] ?: return
                // If no device is stored for the host, the probe falls back to port 8009.
                host to (devicesByHost[host]?.port ?: 8009)
            }
            MdnsBrowser.probeAsync(host, port) {
                synchronized(lock) {
                    // A fresh resolution may have replaced the entry meanwhile.
                    if (hostsByName[event.name] != host) return@probeAsync
                    hostsByName.remove(event.name)
                    devicesByHost.remove(host)
                    devicesFlow.value = devicesByHost.values.toList()
                }
            }
        }

        override fun serviceResolved(event: ServiceEvent) {
            val info = event.info
            // Only the first IPv4 address is used.
            val host = info.inet4Addresses.firstOrNull()?.hostAddress ?: return
            val device = CastDevice(
                name = info.name,
                host = host,
                port = info.port,
                id = info.getProperty("id"),
                model = info.getProperty("md"),
                friendlyName = info.getProperty("fn"),
                capabilities = info.getProperty("ca").toLongOrNull() ?: 0L,
                txt = listOf("st", "rs", "ve", "bs")
                    .mapNotNull { key ->
                        val value = info.getProperty(key)
                        // Empty values are dropped, so a missing key never overwrites a value
                        // already stored when the maps are merged below.
                        if (value.isNotEmpty()) key to value else null
                    }
                    .toMap()
            )
            Log.d(
                TAG,
                "Resolved: ${device.displayName} at $host:${device.port} " +
                    "(model=${device.model}, group=${device.isCastGroup})"
            )
            synchronized(lock) {
                // This is recorded for every resolution, so a later removal of this name can find
                // the host even when the device is merged.
                hostsByName[info.name] = host
                val existing = devicesByHost[host]
                // Newly resolved data wins, but previously learned fields
                // are not erased by empty ones.
                val merged = if (existing == null) device else existing.copy(
                    port = device.port,
                    id = device.id.ifEmpty { existing.id },
                    model = device.model.ifEmpty { existing.model },
                    friendlyName = device.friendlyName.ifEmpty { existing.friendlyName },
                    capabilities = if (device.capabilities != 0L) device.capabilities
                    else existing.capabilities,
                    txt = existing.txt + device.txt
                )
                // For example, if the existing capabilities are 4101 and the new ones are 0, the
                // result keeps 4101. In the TXT map, new values replace old ones with the same
                // key, and old keys that are absent now are kept.
                devicesByHost[host] = merged
                devicesFlow.value = devicesByHost.values.toList()
            }
        }

        /**
         * A missing property and an empty one both become "", which is what the ifEmpty fallbacks
         * and the empty-value filter rely on.
         */
        private fun ServiceInfo.getProperty(name: String): String =
            getPropertyBytes(name)?.decodeToString()?.trim().orEmpty()
    }

    companion object {
        private const val TAG = "CastDiscovery"
        private const val SERVICE_TYPE = "_googlecast._tcp.local."
    }
}
