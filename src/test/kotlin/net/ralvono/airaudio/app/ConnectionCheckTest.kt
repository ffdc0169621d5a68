/*
 * Tests the connection check, which inspects Windows network and firewall state and whether
 * speakers answer. Each test writes a JSON description of that state to the file named by
 * AIRAUDIO_WINDOWS_STATE through state(). It then runs the check either through the controller or
 * by calling DiagnosticsCollector.runChecks directly, and reads the result rows by title. The
 * jpackage.app-path property names the program that firewall rules are matched against. It is set
 * before the checks and cleared once to reach the fallback. The last test passes a result through
 * ConnectionReport.buildReport and looks for every section.
 */
package net.ralvono.airaudio.app

import app.airplay.AirPlayDevice
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import net.ralvono.airaudio.app.CheckItem.CheckStatus
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ConnectionCheckTest {
    /**
     * The check reads Windows' answers from this file: writing it sets the state, and deleting it
     * makes the state unreadable.
     */
    private val stateFile = File(System.getenv("AIRAUDIO_WINDOWS_STATE"))
    /**
     * Each backslash is doubled so the path is valid inside a JSON string; the tests undo the
     * doubling before setting jpackage.app-path.
     */
    private val app = "C:\\\\Program Files\\\\AirAudio\\\\AirAudio.exe"

    /**
     * Rewrites the whole file on each call, so a check sees only the latest state. rule = null
     * leaves the rules array empty, and vpn = true adds a WireGuard adapter.
     */
    private fun state(
        category: String = "Private",
        rule: String? = "Allow",
        profilesOn: Boolean = true,
        vpn: Boolean = false,
        firewallProducts: String = "",
    ) = stateFile.writeText("""
        {"networks": [{"name": "HomeWiFi", "adapter": "Wi-Fi", "category": "$category"}],
         "adapters": [{"name": "Wi-Fi", "description": "Intel Wi-Fi"}${if (vpn) """, {"name": "VPN", "description": "WireGuard Tunnel"}""" else ""}],
         "firewallProfiles": {"Domain": $profilesOn, "Private": $profilesOn, "Public": $profilesOn},
         "rules": [${rule?.let { """{"name": "airaudio", "program": "$app", "action": "$it", "direction": "Inbound", "enabled": true, "profiles": "Any"}""" } ?: ""}],
         "firewallProducts": [$firewallProducts], "antivirusProducts": ["Windows Defender"]}
    """.trimIndent())

    /**
     * Rows are keyed by title; if a title were repeated, only the last row with it would be kept.
     */
    private fun rows(result: CheckResult) = result.items.associateBy { it.title }

    @Test
    fun `the check finds a public network, a blocking rule, a VPN and a silent speaker, and fixes the firewall`() {
        // The rule in the file names this same program, which lets the check tie the rule to the
        // app.
        System.setProperty("jpackage.app-path", app.replace("\\\\", "\\"))
        state(category = "Public", rule = "Block", vpn = true)
        val kitchen = StandIns.speaker("Kitchen", "192.168.77.11")
        val gone = StandIns.speaker("Gone", "192.168.77.16")
        try {
            StandIns.withController { c ->
                StandIns.listed(c, "Kitchen", "Gone")
                // Killed after it is listed, so the check has a speaker on its list that doesn't
                // answer.
                gone.kill()
                c.openConnectionCheck()
                // The check runs in the background; isRunning turning false means result has been
                // filled in.
                assertTrue(waitFor(30) { c.checkUi.value?.isRunning == false })
                val result = c.checkUi.value!!.result!!
                val r = rows(result)
                assertEquals(CheckStatus.PROBLEM, result.overallStatus)
                assertEquals(CheckStatus.WARN, r.getValue("VPN").status)
                assertEquals(CheckItem.FixAction.NETWORK_SETTINGS, r.getValue("Network type").fix)
                assertEquals(CheckItem.FixAction.REPAIR_FIREWALL, r.getValue("Windows Firewall").fix)
                assertContains(r.getValue("Speakers answer").detail, "Gone didn't answer")

                // Repair runs the check again. The note mentioning fixed and the run ending
                // together mean the new result is ready, with the firewall row now OK.
                c.repairFirewall()
                assertTrue(waitFor(30) { c.checkUi.value?.note?.contains("fixed") == true && c.checkUi.value?.isRunning == false })
                assertEquals(CheckStatus.OK, rows(c.checkUi.value!!.result!!).getValue("Windows Firewall").status)

                c.openNetworkSettings()
                // openNetworkSettings leaves its request in requests.log beside the state file,
                // which is how the test sees that it was called.
                val requests = File(stateFile.parentFile, "requests.log")
                assertTrue(waitFor(10) { requests.exists() && requests.readText().contains("open network settings") })

                c.sendReport()
                assertTrue(waitFor(10) { c.checkUi.value?.note?.startsWith("Saved AirAudio report") == true }, "${c.checkUi.value?.note}")
                // The report is saved either to Desktop under user.home or to AppDirs.localDir, so
                // both are searched. It is deleted afterwards so a later run finds only its own
                // report.
                val saved = (File(System.getProperty("user.home"), "Desktop").listFiles().orEmpty().toList() + AppDirs.localDir.listFiles().orEmpty().toList())
                    .first { it.name.startsWith("AirAudio report") }
                assertContains(saved.readText(), "Gone [HomePod] 192.168.77.16:7000 NO ANSWER")
                saved.delete()
            }
        } finally {
            listOf(kitchen, gone).forEach { it.stop() }
        }
    }

    @Test
    fun `each row says OK, INFO, WARN or PROBLEM by what it finds`() = runBlocking {
        System.setProperty("jpackage.app-path", app.replace("\\\\", "\\"))
        // With no speakers and no recent problems passed, only the firewall row is read on each
        // call.
        suspend fun firewall() = rows(DiagnosticsCollector.runChecks(emptyList(), emptyList())).getValue("Windows Firewall").status
        state(rule = "Allow")
        // An Allow rule for the app is OK, and no rule with the profiles on is a PROBLEM. With all
        // profiles off, a missing rule is only INFO, and so is the case where jpackage.app-path is
        // unset.
        assertEquals(CheckStatus.OK, firewall())
        state(rule = null)
        assertEquals(CheckStatus.PROBLEM, firewall())
        state(rule = null, profilesOn = false)
        assertEquals(CheckStatus.INFO, firewall())
        System.clearProperty("jpackage.app-path")
        assertEquals(CheckStatus.INFO, firewall())
        System.setProperty("jpackage.app-path", app.replace("\\\\", "\\"))

        // A third-party firewall product is listed. Its row is INFO while there are no recent
        // problems and WARN once there are.
        state(firewallProducts = "\"Norton Firewall\"")
        val listener = ServerSocket(0)
        // The listening socket makes this speaker answer on its port, while its loopback address
        // gives a WARN for Same network. pw = true in its txt gives the WARN for Speaker access.
        val pod = Speaker.fromAirPlay(AirPlayDevice("Hall", "127.0.0.1", listener.localPort, txt = mapOf("pw" to "true")))
        val quiet = rows(DiagnosticsCollector.runChecks(listOf(pod), emptyList()))
        assertEquals(CheckStatus.INFO, quiet.getValue("Security software").status)
        assertEquals(CheckStatus.OK, quiet.getValue("Speakers answer").status)
        assertEquals(CheckStatus.WARN, quiet.getValue("Same network").status)
        assertEquals(CheckStatus.WARN, quiet.getValue("Speaker access").status)
        val troubled = rows(DiagnosticsCollector.runChecks(listOf(pod), listOf("a", "b", "c", "d")))
        assertEquals(CheckStatus.WARN, troubled.getValue("Security software").status)
        // Of four recent problems, only the last three (b, c and d) are shown, joined by newlines.
        assertEquals("b\nc\nd", troubled.getValue("Recent problems").detail)
        listener.close()

        // Without Windows' answers the rows say they couldn't read it.
        stateFile.delete()
        val unread = DiagnosticsCollector.runChecks(emptyList(), emptyList())
        assertContains(rows(unread).getValue("Windows Firewall").detail, "Couldn't read it (")
        assertContains(rows(unread).getValue("Network type").detail, "Couldn't read it (")
        // An empty speaker list makes Speakers found a PROBLEM.
        assertEquals(CheckStatus.PROBLEM, rows(unread).getValue("Speakers found").status)
    }

    @Test
    fun `the report holds every section, the settings and the recent problems`() = runBlocking {
        state()
        val result = DiagnosticsCollector.runChecks(emptyList(), emptyList())
        // buildReport prints the settings text and recent problems as given under their own
        // sections. The network line is built from the HomeWiFi entry that state() wrote.
        val report = ConnectionReport.buildReport(result, emptyList(), "volume.AA = 0.5", listOf("12:00:00 Kitchen refused"))
        for (section in listOf("== Checks", "== This PC's network", "== Firewall and security", "== Speakers", "== Settings",
            "== Recent problems", "== Log (this run", "== Log (previous run")) assertContains(report, section)
        assertContains(report, "volume.AA = 0.5")
        assertContains(report, "12:00:00 Kitchen refused")
        assertContains(report, "Network \"HomeWiFi\" on Wi-Fi: Private")
    }
}
