package net.ralvono.airaudio.app

import java.net.Inet4Address
import java.net.NetworkInterface

/** A site-local IPv4 address of an active, non-loopback interface on this machine. */
data class LanAddress(val adapter: String, val address: String, val prefix: Int) {
    /** Whether [address] is on the same subnet (prefix [prefix]) as [ip]. */
    fun inSubnet(ip: String): Boolean = runCatching {
        // A prefix of 0 gets its own case because shifting by 32 would give a mask of all ones,
        // not zero; 24 gives 0xFFFFFF00. Malformed input is reported as false.
        val mask = if (prefix == 0) 0L else (-1L shl (32 - prefix)) and 0xFFFFFFFFL
        (ipToLong(address) and mask) == (ipToLong(ip) and mask)
    }.getOrDefault(false)

    companion object {
        /** Packs a dotted IPv4 string into a long, one octet per byte. */
        fun ipToLong(ip: String): Long =
            ip.split('.').fold(0L) { acc, p -> (acc shl 8) or p.toLong() }

        // Any failure while listing interfaces yields an empty list instead of an exception.
        fun lanAddresses(): List<LanAddress> = runCatching {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { ni ->
                    ni.interfaceAddresses
                        .filter { it.address is Inet4Address && it.address.isSiteLocalAddress }
                        .map { LanAddress(ni.displayName, it.address.hostAddress, it.networkPrefixLength.toInt()) }
                }
        }.getOrDefault(emptyList())
    }
}
