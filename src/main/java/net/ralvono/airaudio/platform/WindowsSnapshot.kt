/*
 * Holds one captured view of Windows networks, adapters, firewall profiles, app firewall rules and
 * security products, with computed filters for enabled inbound allow or block rules and for
 * firewall products not named Windows.
 */
package net.ralvono.airaudio.platform

/** Snapshot of the Windows network, firewall and antivirus state. */
data class WindowsSnapshot(
    val os: String,
    val networks: List<Network>,
    val adapters: List<Adapter>,
    /** Firewall profile name → enabled. */
    val firewallProfiles: Map<String, Boolean>,
    val appRules: List<Rule>,
    val firewallProducts: List<String>,
    val antivirusProducts: List<String>,
    val error: String? = null,
) {
    data class Network(val name: String, val adapter: String, val category: String)
    data class Adapter(val name: String, val description: String, val looksLikeVpn: Boolean)
    data class Rule(
        val name: String,
        val enabled: Boolean,
        val direction: String,
        val action: String,
        val profiles: String,
    )

    /**
     * Recomputed on each read; the matching is exact and case-sensitive, so a direction of
     * "inbound" is excluded.
     */
    val enabledInboundAllowRules: List<Rule>
        get() = appRules.filter { it.enabled && it.direction == "Inbound" && it.action == "Allow" }

    val enabledInboundBlockRules: List<Rule>
        get() = appRules.filter { it.enabled && it.direction == "Inbound" && it.action == "Block" }

    /**
     * Case-insensitive substring test, so "Windows Defender Firewall" is dropped.
     */
    val nonWindowsFirewallProducts: List<String>
        get() = firewallProducts.filter { !it.contains("Windows", ignoreCase = true) }
}
