package net.ralvono.airaudio.app

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import net.ralvono.airaudio.platform.WindowsDiagnostics

/**
 * Connection report: check results, the PC's network, firewall/security, speakers with their reachability,
 * settings, the latest problems and the end of the log (current and previous run) as one text.
 */
object ConnectionReport {

    /** TCP connect probe to the port of each supported speaker — does it answer? All probes run in parallel on IO, 1500 ms timeout each. */
    internal suspend fun probeSpeakers(speakers: List<Speaker>): List<SpeakerProbe> =
        coroutineScope {
            // Speakers with an unsupportedReason get no probe, so in the speaker list they show
            // port "-" and no answer status.
            speakers.filter { it.unsupportedReason == null }
                .map { speaker ->
                    async(Dispatchers.IO) {
                        // Port: the AirPlay port, else the Cast port (only when > 0), else 8009
                        val port = speaker.airPlay?.port ?: speaker.cast?.port?.takeIf { it > 0 } ?: 8009
                        // Any connect failure (refused, unreachable, 1500 ms timeout, unresolvable
                        // host) counts as "not reachable"; the socket is closed either way by use.
                        val reachable = runCatching { Socket().use { it.connect(InetSocketAddress(speaker.host, port), 1500) } }.isSuccess
                        SpeakerProbe(speaker, port, reachable)
                    }
                }
                .awaitAll()
        }

    /** Gathers on Dispatchers.IO everything that can be found out (checks, LAN, Windows state, speaker reachability) into one model. */
    suspend fun gatherSnapshot(speakers: List<Speaker>, problems: List<String>): CheckResult =
        withContext(Dispatchers.IO) {
            // Returns only after every check has finished.
            DiagnosticsCollector.runChecks(speakers, problems)
        }

    /** Builds the complete report text from a check model already gathered. */
    fun buildReport(report: CheckResult, speakers: List<Speaker>, settings: String, problems: List<String>): String {
        val s = StringBuilder()
        s.appendLine("AirAudio for Windows — connection report")
        s.appendLine("Created: ${report.takenAt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))}")
        s.appendLine("App version: ${AppInfo.version}")
        s.appendLine("Windows: ${report.windows.os}")
        s.appendLine("Installed at: ${WindowsDiagnostics.appPath ?: "(developer run)"}")
        s.appendLine()
        s.appendLine("== Checks")
        // Multi-line details are folded into one line with " | " so each check stays a single
        // report line.
        report.items.forEach { s.appendLine("[${it.status}] ${it.title}: ${it.detail.replace("\n", " | ")}") }
        s.appendLine()
        s.appendLine("== This PC's network")
        report.lan.forEach { s.appendLine("${it.adapter}: ${it.address}/${it.prefix}") }
        report.windows.networks.forEach { s.appendLine("Network \"${it.name}\" on ${it.adapter}: ${it.category}") }
        report.windows.adapters.forEach { s.appendLine("Adapter up: ${it.name} (${it.description})${if (it.looksLikeVpn) " [VPN?]" else ""}") }
        s.appendLine()
        s.appendLine("== Firewall and security")
        report.windows.firewallProfiles.forEach { (profile, on) -> s.appendLine("Windows Firewall $profile: ${if (on) "on" else "off"}") }
        report.windows.appRules.forEach { s.appendLine("Rule \"${it.name}\": ${it.direction} ${it.action}, enabled=${it.enabled}, profiles=${it.profiles}") }
        // joinToString on an empty list gives "", which ifBlank turns into "none reported".
        s.appendLine("Firewall products: ${report.windows.firewallProducts.joinToString().ifBlank { "none reported" }}")
        s.appendLine("Antivirus: ${report.windows.antivirusProducts.joinToString().ifBlank { "none reported" }}")
        if (report.windows.error != null) s.appendLine("Windows check error: ${report.windows.error}")
        s.appendLine()
        s.appendLine("== Speakers")
        for (sp in speakers) {
            val probe = report.probes.firstOrNull { it.speaker.id == sp.id }
            // AirPlay details win over Cast when both are present; with neither, details is the
            // empty string.
            val details = sp.airPlay?.let { "model=${it.model} " + it.txt.entries.joinToString(" ") { e -> "${e.key}=${e.value}" } }
                ?: sp.cast?.let { "model=${it.model} " + it.txt.entries.joinToString(" ") { e -> "${e.key}=${e.value}" } }.orEmpty()
            s.appendLine("${sp.name} [${sp.kind.label}] ${sp.host}:${probe?.port ?: "-"} " + "${if (probe == null) "" else if (probe.reachable) "answers" else "NO ANSWER"} $details".trim())
        }
        s.appendLine()
        s.appendLine("== Settings")
        s.appendLine(settings)
        s.appendLine()
        s.appendLine("== Recent problems")
        if (problems.isEmpty()) s.appendLine("(none)") else problems.forEach { s.appendLine(it) }
        s.appendLine()
        s.appendLine("== Log (this run, last 400 lines)")
        s.appendLine(readLogTail(File(AppDirs.localDir, "airaudio.log"), 400))
        s.appendLine()
        s.appendLine("== Log (previous run, last 150 lines)")
        // The previous run's log is limited to 150 lines, fewer than the 400 taken from the
        // current run.
        s.appendLine(readLogTail(File(AppDirs.localDir, "airaudio.log.old"), 150))
        return s.toString()
    }

    /**
     * A missing or unreadable log yields "(no log)" instead of failing the whole report; files
     * shorter than the limit are returned whole.
     */
    private fun readLogTail(file: File, lines: Int): String =
        runCatching { file.readLines().takeLast(lines).joinToString("\n") }.getOrDefault("(no log)")
}
