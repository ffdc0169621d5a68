package app.airplay

import android.util.Log
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.jmdns.JmDNS
import javax.jmdns.ServiceListener

/**
 * One shared mDNS layer for all discovery scanners.
 *
 * All listeners share one set of JmDNS instances (one per local IPv4 address).
 * The instances are started with the first listener and closed after the last.
 */
object MdnsBrowser {

    private const val TAG = "MdnsBrowser"

    private val lock = Any()
    private val jmDnsInstances = mutableListOf<JmDNS>()
    private val listeners = mutableListOf<Pair<String, ServiceListener>>()

    // Verification probes run off the main thread (they block on connect timeouts).
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "mdns-lost-check").apply { isDaemon = true }
    }

    fun addListener(serviceType: String, listener: ServiceListener) {
        synchronized(lock) {
            // The first listener creates the instances; later listeners join the existing ones.
            // Instances made now (e.g. once a network appeared) get every stored listener.
            val fresh = jmDnsInstances.isEmpty()
            if (fresh) {
                startJmDns()
            }
            listeners += serviceType to listener
            // A failure on one instance is swallowed so the others still get the listener.
            jmDnsInstances.forEach { jmdns ->
                (if (fresh) listeners else listOf(serviceType to listener)).forEach { (type, l) ->
                    runCatching { jmdns.addServiceListener(type, l) }
                }
            }
        }
    }

    fun removeListener(serviceType: String, listener: ServiceListener) {
        synchronized(lock) {
            // Pair equality lets a fresh pair remove the stored one when type and listener match.
            listeners.remove(serviceType to listener)
            jmDnsInstances.forEach { jmdns ->
                runCatching { jmdns.removeServiceListener(serviceType, listener) }
            }
            // Closing after the last listener means the next addListener rebuilds instances from
            // the current addresses.
            if (listeners.isEmpty()) {
                stopJmDns()
            }
        }
    }

    /**
     * Probes host:port on the executor thread. Only if the connection fails
     * is [onStillGone] invoked; otherwise the device is kept.
     */
    fun probeAsync(host: String, port: Int, onStillGone: () -> Unit) {
        // Probes run one at a time on a single daemon thread, so a slow 1500 ms timeout delays
        // later probes.
        executor.execute {
            val stillThere = runCatching {
                Socket().use { it.connect(InetSocketAddress(host, port), 1500) }
            }.isSuccess
            if (stillThere) {
                Log.i(TAG, "$host:$port still answers — kept despite the lost announcement")
            } else {
                // Runs on the executor thread, so the callback must do its own locking.
                onStillGone()
            }
        }
    }

    /**
     * All site-local IPv4 addresses of interfaces that are up and neither
     * loopback nor point-to-point.
     */
    fun getLocalIpv4Addresses(): List<InetAddress> {
        return try {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback && !it.isPointToPoint }
                .flatMap { Collections.list(it.inetAddresses) }
                .filterIsInstance<Inet4Address>()
                .filter { it.isSiteLocalAddress }
        } catch (t: Throwable) {
            // Any enumeration failure yields no addresses, so startJmDns creates no instances and
            // discovery stays silent.
            emptyList()
        }
    }

    private fun startJmDns() {
        val addresses = getLocalIpv4Addresses()
        Log.d(TAG, "Listening on ${addresses.joinToString { it.hostAddress }}")
        // One JmDNS per address; a failure on one address is logged and the rest still start.
        for (address in addresses) {
            runCatching {
                jmDnsInstances += JmDNS.create(
                    address,
                    "airaudio-${address.hostAddress.replace('.', '-')}"
                )
            }.onFailure { error ->
                Log.e(TAG, "mDNS failed on ${address.hostAddress}", error)
            }
        }
    }

    private fun stopJmDns() {
        // Snapshot and clear the list, then close each instance.
        val instances = jmDnsInstances.toList()
        jmDnsInstances.clear()
        for (jmdns in instances) runCatching { jmdns.close() }
    }
}
