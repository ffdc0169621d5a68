/*
 * Gathers a Windows report, the PC's LAN addresses and speaker probe results, then turns them into
 * an ordered list of CheckItem results for a diagnostics panel. runChecks collects these inputs
 * once and passes them to private builders. Each builder tests its cases in order, picks a status
 * (OK, INFO, WARN or PROBLEM) and writes a user-facing message. Six builders always return one
 * item; the subnet, answers, access and recent builders may add none, so the list length varies.
 * The returned CheckResult keeps the raw data next to the items.
 */
package net.ralvono.airaudio.app

import java.time.LocalDateTime
import net.ralvono.airaudio.app.CheckItem.FixAction
import net.ralvono.airaudio.app.CheckItem.CheckStatus
import net.ralvono.airaudio.platform.WindowsDiagnostics
import net.ralvono.airaudio.platform.WindowsSnapshot

/**
 * Builds and runs the diagnostics panel checks.
 */
internal object DiagnosticsCollector {

    /** Runs every check and returns the results together with the data they were built from. */
    suspend fun runChecks(speakers: List<Speaker>, recentProblems: List<String>): CheckResult {
        // The three inputs are collected one after another before any item is built, and every
        // builder reads these same values, so all items describe one snapshot.
        val windows = WindowsDiagnostics.collectReport()
        val lan = LanAddress.lanAddresses()
        val probes = ConnectionReport.probeSpeakers(speakers)

        // The order of the add calls is the order the items appear in. Optional items are left out
        // when their builder returns null or an empty list.
        val items = buildList {
            add(networkItem(lan))
            add(vpnItem(windows))
            add(networkCategoryItem(windows))
            add(firewallItem(windows))
            add(securityItem(windows, probes, recentProblems))
            add(speakersItem(speakers))
            addAll(subnetItems(speakers, lan))
            answersItem(probes)?.let { add(it) }
            addAll(accessItems(speakers))
            recentItem(recentProblems)?.let { add(it) }
        }

        // takenAt is read after all collection has finished, so it marks the end of the run rather
        // than its start.
        return CheckResult(
            items = items,
            windows = windows,
            lan = lan,
            probes = probes,
            takenAt = LocalDateTime.now(),
        )
    }

    // ---- Per-item builders ------------------------------------------------------

    private fun networkItem(lan: List<LanAddress>): CheckItem = when {
        lan.isEmpty() -> CheckItem(
            "Network connection", CheckStatus.PROBLEM,
            "This PC isn't connected to a local network. Connect it to the same Wi-Fi (or router) as your speakers.",
        )
        else -> CheckItem(
            "Network connection", CheckStatus.OK,
            lan.joinToString("; ") { "${it.adapter}: ${it.address}/${it.prefix}" },
        )
    }

    private fun vpnItem(windows: WindowsSnapshot): CheckItem {
        // VPN detection rests only on each adapter's looksLikeVpn flag; the message names an
        // adapter by its description, or by its name when the description is blank.
        val vpn = windows.adapters.filter { it.looksLikeVpn }
        return if (vpn.isEmpty()) CheckItem("VPN", CheckStatus.OK, "No VPN is active.")
        else CheckItem(
            "VPN", CheckStatus.WARN,
            "${vpn.joinToString { "${it.description.ifBlank { it.name }}" }} is on. A VPN can hide your speakers or block them reaching AirAudio — turn it off (or allow local network access) while streaming.",
        )
    }

    /**
     * With no error and an empty network list, the final branch joins nothing and falls back to
     * the text "Private".
     */
    private fun networkCategoryItem(windows: WindowsSnapshot): CheckItem {
        // The category match ignores case, so "public" and "PUBLIC" both count.
        val publicNets = windows.networks.filter { it.category.equals("Public", ignoreCase = true) }
        return when {
            // Only probes a read failure when no network came back; a partial result with an
            // error is still judged on its categories.
            windows.error != null && windows.networks.isEmpty() ->
                CheckItem("Network type", CheckStatus.INFO, "Couldn't read it (${windows.error}).")
            // One Public network is enough for a WARN, even when the other networks are Private.
            publicNets.isNotEmpty() ->
                CheckItem(
                    "Network type", CheckStatus.WARN,
                    "Windows treats \"${publicNets.joinToString { it.name }}\" as a Public network. AirAudio's firewall rule still lets your speakers in, but home networks should be Private: Settings → Network & Internet → your network → Private.",
                    FixAction.NETWORK_SETTINGS,
                )
            else -> CheckItem(
                "Network type", CheckStatus.OK,
                windows.networks.joinToString { "${it.name}: ${it.category}" }.ifBlank { "Private" },
            )
        }
    }

    private fun firewallItem(windows: WindowsSnapshot): CheckItem = when {
        // Branches are tried top to bottom and the first match wins; with no appPath the firewall
        // is not judged at all, even if the snapshot lists block rules.
        WindowsDiagnostics.appPath == null ->
            CheckItem(
                "Windows Firewall", CheckStatus.INFO,
                "Not checked (AirAudio isn't running from its installed copy).",
            )
        // As with the network type, a read error decides the result only when no app rules came
        // back.
        windows.error != null && windows.appRules.isEmpty() ->
            CheckItem("Windows Firewall", CheckStatus.INFO, "Couldn't read it (${windows.error}).")
        // Block rules are checked before allow rules, so an enabled block rule gives PROBLEM even
        // when an allow rule also exists.
        windows.enabledInboundBlockRules.isNotEmpty() ->
            CheckItem(
                "Windows Firewall", CheckStatus.PROBLEM,
                "A firewall rule is blocking AirAudio (${windows.enabledInboundBlockRules.joinToString { it.name }}), so speakers can't answer it. This usually comes from clicking Cancel on a Windows Security alert.",
                FixAction.REPAIR_FIREWALL,
            )
        // A missing allow rule is only a PROBLEM when at least one firewall profile is on; with
        // every profile off the rule is irrelevant and the next branch probes the firewall as
        // off.
        windows.enabledInboundAllowRules.isEmpty() && windows.firewallProfiles.values.any { it } ->
            CheckItem(
                "Windows Firewall", CheckStatus.PROBLEM,
                "AirAudio's firewall rule is missing, so AirPlay speakers can't answer it.",
                FixAction.REPAIR_FIREWALL,
            )
        // The isNotEmpty guard is needed because none on an empty map is true; without it, a
        // snapshot with no profile data would report the firewall as off.
        windows.firewallProfiles.isNotEmpty() && windows.firewallProfiles.values.none { it } ->
            CheckItem("Windows Firewall", CheckStatus.INFO, "Windows Firewall is off.")
        else -> CheckItem(
            "Windows Firewall", CheckStatus.OK,
            "AirAudio is allowed for devices on your local network.",
        )
    }

    private fun securityItem(
        windows: WindowsSnapshot,
        probes: List<SpeakerProbe>,
        recentProblems: List<String>,
    ): CheckItem {
        // Recent problems or a silent speaker raise the third-party firewall note to a warning.
        val trouble = recentProblems.isNotEmpty() || probes.any { !it.reachable }
        return when {
            // Only non-Windows firewall products change the status here; antivirus products appear
            // only in the OK message. The path falls back to "AirAudio.exe" when appPath is null.
            windows.nonWindowsFirewallProducts.isNotEmpty() -> CheckItem(
                "Security software",
                if (trouble) CheckStatus.WARN else CheckStatus.INFO,
                "${windows.nonWindowsFirewallProducts.joinToString()} also filters network connections. If speakers don't connect, open it and allow AirAudio (${WindowsDiagnostics.appPath ?: "AirAudio.exe"}) on private/home networks, or add it to its list of trusted apps.",
            )
            else -> CheckItem(
                "Security software", CheckStatus.OK,
                if (windows.antivirusProducts.isEmpty()) "No other firewall found."
                else "Antivirus: ${windows.antivirusProducts.joinToString()}. No other firewall found.",
            )
        }
    }

    private fun speakersItem(speakers: List<Speaker>): CheckItem {
        // Macs are left out of the AirPlay count and counted on their own. A speaker with both
        // AirPlay and Cast counts in both totals; for example, one AirPlay speaker, one Cast
        // speaker and one Mac give "1 AirPlay, 1 Google Cast, 1 Mac."
        val airPlay = speakers.count { it.hasAirPlay && it.kind != SpeakerKind.MAC }
        val cast = speakers.count { it.hasCast }
        val macs = speakers.count { it.kind == SpeakerKind.MAC }
        return when {
            speakers.isEmpty() -> CheckItem(
                "Speakers found", CheckStatus.PROBLEM,
                "No speakers found. Check this PC and your speakers are on the same Wi-Fi — not a guest network — and that no VPN is on. Some routers block devices from seeing each other (\"AP isolation\" or \"client isolation\").",
            )
            else -> CheckItem(
                "Speakers found", CheckStatus.OK,
                "$airPlay AirPlay, $cast Google Cast" + (if (macs > 0) ", $macs Mac" else "") + '.',
            )
        }
    }

    private fun subnetItems(speakers: List<Speaker>, lan: List<LanAddress>): List<CheckItem> {
        // With no local address there is no subnet to compare against; networkItem already probes
        // the missing connection.
        if (lan.isEmpty()) return emptyList()
        // A speaker counts as foreign only when its host is in none of the PC's subnets; a match
        // on any one adapter is enough.
        val foreign = speakers.filter { s -> lan.none { it.inSubnet(s.host) } }
        // The verb follows the count: one foreign speaker gives "is", two or more give "are".
        return if (foreign.isEmpty()) emptyList()
        else listOf(CheckItem(
            "Same network", CheckStatus.WARN,
            foreign.joinToString { "${it.name} (${it.host})" } +
                " ${if (foreign.size == 1) "is" else "are"} on a different part of the network than this PC. Streaming may fail; put them on the same Wi-Fi as this PC.",
        ))
    }

    private fun answersItem(probes: List<SpeakerProbe>): CheckItem? {
        // With no probes the item is left out rather than reported as OK.
        if (probes.isEmpty()) return null
        val unresponsive = probes.filter { !it.reachable }
        return when {
            // For example, three probes that are all reachable give "All 3 answered."
            unresponsive.isEmpty() -> CheckItem("Speakers answer", CheckStatus.OK, "All ${probes.size} answered.")
            else -> CheckItem(
                "Speakers answer", CheckStatus.PROBLEM,
                unresponsive.joinToString { it.speaker.name } +
                    " didn't answer. Check they're on and awake; restarting a speaker often helps. If none answer, a firewall, VPN or router setting is likely in the way.",
            )
        }
    }

    /** A single WARN naming every non-Mac AirPlay speaker whose TXT record restricts access or asks for a password. */
    private fun accessItems(speakers: List<Speaker>): List<CheckItem> {
        // Speakers with no AirPlay data are skipped. A missing acl entry counts as "0", and any
        // other acl value flags the speaker; a pw key flags it whatever its value.
        val restricted = speakers.filter { s ->
            val txt = s.airPlay?.txt ?: return@filter false
            s.kind != SpeakerKind.MAC && ((txt["acl"] ?: "0") != "0" || txt.containsKey("pw"))
        }
        return if (restricted.isEmpty()) emptyList()
        else listOf(CheckItem(
            "Speaker access", CheckStatus.WARN,
            "${restricted.joinToString { it.name }} may only accept people in its Apple Home, or need a password. " +
                "In the Home app, open Home Settings → Speakers & TV and set \"Allow Speaker & TV Access\" to " +
                "Everyone or Anyone on the Same Network, with Require Password off.",
        ))
    }

    private fun recentItem(recentProblems: List<String>): CheckItem? {
        if (recentProblems.isEmpty()) return null
        // takeLast keeps the final three entries in list order, shown one per line. With five
        // problems, only the third, fourth and fifth appear; with two, both appear.
        val newest = recentProblems.takeLast(3)
        return CheckItem("Recent problems", CheckStatus.INFO, newest.joinToString("\n"))
    }
}
