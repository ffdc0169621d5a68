/*
 * Finds AirPlay and RAOP receivers over mDNS and publishes them as one merged device per IPv4
 * address. start registers a single listener with MdnsBrowser for both service types. Added
 * services trigger a resolve request, and resolved services pass through createDevice and
 * mergeDevices into the per-address map. A removal is applied only in the callback given to
 * MdnsBrowser.probeAsync. Three maps guarded by lock record which service keys point at which
 * address, so a device stays listed while any of its services remain, and each change republishes
 * a snapshot through devices.
 */
package app.airplay

import android.util.Log
import java.net.Inet4Address
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo
import javax.jmdns.ServiceListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AirPlayDiscoverer {
    private val mutableDevices = MutableStateFlow<List<AirPlayDevice>>(emptyList())
    val devices: StateFlow<List<AirPlayDevice>> = mutableDevices.asStateFlow()

    private val lock = Any()
    /**
     * One merged device per address; linkedMapOf keeps insertion order, so the published list
     * follows first-resolution order.
     */
    private val devicesByAddress = linkedMapOf<String, AirPlayDevice>()
    /**
     * Maps a "type|name" service key to the address it last resolved to.
     */
    private val addressByService = linkedMapOf<String, String>()
    /**
     * Reverse index of addressByService, used to tell when an address has no services left.
     */
    private val servicesByAddress = linkedMapOf<String, MutableSet<String>>()
    @Volatile
    private var running = false

    /**
     * Clears all maps and the published list before registering, so a restart never shows devices
     * from an earlier session; a call while already running does nothing.
     */
    fun start() {
        if (running) {
            return
        }
        running = true
        synchronized(lock) {
            devicesByAddress.clear()
            addressByService.clear()
            servicesByAddress.clear()
        }
        mutableDevices.value = emptyList()
        MdnsBrowser.apply {
            addListener(AIRPLAY_SERVICE_TYPE, listener)
            addListener(RAOP_SERVICE_TYPE, listener)
        }
    }

    /**
     * Only unregisters the listener; the maps and the last published list stay until the next
     * start clears them.
     */
    fun stop() {
        if (!running) {
            return
        }
        running = false
        MdnsBrowser.apply {
            removeListener(AIRPLAY_SERVICE_TYPE, listener)
            removeListener(RAOP_SERVICE_TYPE, listener)
        }
    }

    private val listener = object : ServiceListener {
        override fun serviceAdded(event: ServiceEvent) {
            Log.d(LOG_TAG, "Service found: ${event.name} (${event.type})")
            runCatching {
                // The answer arrives later through serviceResolved, waiting up to 3000 ms; any
                // exception from the request is swallowed by runCatching.
                event.dns.requestServiceInfo(event.type, event.name, 3_000)
            }
        }

        override fun serviceRemoved(event: ServiceEvent) {
            Log.i(LOG_TAG, "Service lost: ${event.name}")
            val serviceKey = "${event.type}|${event.name}"
            // The return inside the block leaves serviceRemoved entirely for a key that never
            // resolved; port 7000 is used when no device is stored for the address.
            val (address, port) = synchronized(lock) {
                val address = addressByService[serviceKey] ?: return
                val port = devicesByAddress[address]?.port ?: 7000
                address to port
            }
            MdnsBrowser.probeAsync(address, port) {
                removeService(serviceKey, address)
            }
        }

        override fun serviceResolved(event: ServiceEvent) {
            handleResolved(event.info)
        }

        // Re-checks the mapping under the lock because the service may have re-resolved to another
        // address before the probe callback ran; in that case nothing is removed.
        private fun removeService(serviceKey: String, address: String) {
            synchronized(lock) {
                if (addressByService[serviceKey] != address) {
                    return
                }
                addressByService.remove(serviceKey)
                val services = servicesByAddress[address]
                services?.remove(serviceKey)
                // The device is dropped only once no service remains for its address
                if (services == null || services.isEmpty()) {
                    servicesByAddress.remove(address)
                    devicesByAddress.remove(address)
                    mutableDevices.value = devicesByAddress.values.toList()
                }
            }
        }
    }

    private fun handleResolved(info: ServiceInfo) {
        // Services with no IPv4 address are ignored, so IPv6-only receivers never appear.
        val address = info.inet4Addresses.firstOrNull()?.hostAddress ?: return
        // A case-insensitive match on "_raop" makes the RAOP record the base of the merge, so its
        // host, port and features win.
        val isReceiver = info.type.contains("_raop", true)
        val device = createDevice(
            name = info.name,
            host = address,
            port = info.port,
            getProp = { key -> getProperty(info, key) }
        )

        Log.d(LOG_TAG, "Resolved: ${device.cleanName} at $address:${info.port} (model=${device.model}, raop=$isReceiver)")

        val serviceKey = "${info.type}|${info.name}"
        synchronized(lock) {
            addressByService[serviceKey] = address
            servicesByAddress.getOrPut(address) { mutableSetOf() }.add(serviceKey)
            // A second service on the same address is folded into the existing device instead of
            // adding a new entry.
            devicesByAddress[address] = devicesByAddress[address]?.let { existing ->
                mergeDevices(existing, device, isReceiver)
            } ?: device
            mutableDevices.value = devicesByAddress.values.toList()
        }
    }

    private fun getProperty(info: ServiceInfo, name: String): String? {
        return info.getPropertyBytes(name)?.decodeToString()
    }

    companion object {
        private const val LOG_TAG = "AirPlayDiscovery"
        private const val AIRPLAY_SERVICE_TYPE = "_airplay._tcp.local."
        private const val RAOP_SERVICE_TYPE = "_raop._tcp.local."

        private val PROPERTY_KEYS = listOf(
            "acl", "pw", "flags", "srcvers", "osvers", "protovers", "vv", "features", "sf"
        )

        fun createDevice(
            name: String,
            host: String,
            port: Int,
            getProp: (String) -> String?
        ): AirPlayDevice {
            val model = getProp("am") ?: getProp("model") ?: "Unknown"

            // Only the first comma-separated word is parsed as hex, with or without its "0x"
            // prefix, e.g. "0x5A7FFFF7,0x1E" and "5A7FFFF7,1E" both yield 0x5A7FFFF7.
            val featuresRaw = getProp("features")
                ?.split(",")
                ?.firstOrNull()
                ?.let { runCatching { it.trim().removePrefix("0x").toLong(16) }.getOrNull() }
                ?: 0L

            // Falls back to the first 12 hex digits in the service name, e.g.
            // "001122AABBCC@Speaker" gives "00:11:22:AA:BB:CC"; the result is an empty string when
            // neither source yields one.
            val macAddress =
                getProp("macAddress")
                    ?: normalizeMacAddress(name)

            val groupId = getProp("gid")?.trim().orEmpty()
            val groupName = getProp("gpn")?.trim().orEmpty()
            val groupLeader = getProp("igl")?.trim() == "1"
            val stereoPairId = getProp("tsid")?.trim().orEmpty()
            val manufacturer = getProp("manufacturer")?.trim().orEmpty()
            // Only the listed keys that are present are kept, trimmed, keyed by the TXT key name.
            val txt = PROPERTY_KEYS
                .mapNotNull { key -> getProp(key)?.trim()?.let { key to it } }
                .toMap()

            return AirPlayDevice(
                name = name,
                host = host,
                port = port,
                model = model,
                features = featuresRaw,
                macAddress = macAddress,
                groupId = groupId,
                groupName = groupName,
                isGroupLeader = groupLeader,
                stereoPairId = stereoPairId,
                manufacturer = manufacturer,
                txt = txt
            )
        }

        /**
         * Fields not set in copy, such as host, port and features, come from base. For the other
         * fields, incoming wins when usable. A name without "@" is preferred: incoming
         * "001122AABBCC@Kitchen" with existing "Kitchen" gives "Kitchen". A group-leader flag set
         * by either record stays set, and on duplicate TXT keys the incoming value wins.
         */
        fun mergeDevices(existing: AirPlayDevice, incoming: AirPlayDevice, preferIncoming: Boolean): AirPlayDevice {
            val base = if (preferIncoming) incoming else existing
            return base.copy(
                name = listOf(incoming.name, existing.name).firstOrNull { !it.contains("@") } ?: incoming.name,
                model = listOf(incoming.model, existing.model).firstOrNull { it != "Unknown" } ?: "Unknown",
                macAddress = firstNonBlank(incoming.macAddress, existing.macAddress),
                groupId = firstNonBlank(incoming.groupId, existing.groupId),
                groupName = firstNonBlank(incoming.groupName, existing.groupName),
                isGroupLeader = incoming.isGroupLeader || existing.isGroupLeader,
                stereoPairId = firstNonBlank(incoming.stereoPairId, existing.stereoPairId),
                manufacturer = firstNonBlank(incoming.manufacturer, existing.manufacturer),
                txt = existing.txt + incoming.txt
            )
        }

        private fun firstNonBlank(first: String, second: String): String {
            return listOf(first, second).firstOrNull { it.isNotBlank() } ?: ""
        }

        /**
         * Takes the first run of 12 hex digits anywhere in the name, so a longer hex run
         * contributes only its first 12 digits.
         */
        fun normalizeMacAddress(name: String): String {
            val hex = Regex("([0-9A-Fa-f]{12})").find(name)?.value ?: return ""
            return hex.chunked(2).joinToString(":")
        }
    }
}
