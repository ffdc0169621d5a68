/*
 * Gathers this PC's OS version, network profiles, active adapters, firewall profiles, firewall
 * rules for the installed program, and registered firewall and antivirus products into one
 * WindowsSnapshot. Each query runs a PowerShell command that pipes its result through
 * ConvertTo-Json, and jsonList turns that text into JSON objects. A failed query is recorded as
 * text and its default is used, so one failure never stops the report. The firewall repair and the
 * settings page also run through powerShell and report success as a Boolean. When appPath is null,
 * no firewall rules are queried and no repair is tried.
 */
package net.ralvono.airaudio.platform

import android.util.Log
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * What Windows can tell about this PC's network, firewall and security software, asked of
 * PowerShell; also the firewall repair and opening the network settings.
 */
object WindowsDiagnostics {
    /**
     * Tag for the Android-style Log calls used here.
     */
    private const val TAG = "WindowsDiagnostics"
    /**
     * Seconds waitFor allows the process to exit once its output has been read.
     */
    private const val TIMEOUT_S = 20L
    /**
     * Lowercase words matched as substrings against an adapter's lowercased name and description;
     * for example, "WireGuard Tunnel" matches both "wireguard" and "tunnel".
     */
    private val VPN_WORDS = listOf("vpn", "wireguard", "tap-windows", "openvpn", "tunnel", "anyconnect",
        "fortinet", "globalprotect", "nordlynx", "zerotier", "tailscale", "wintun")

    /** The installed program's path, set by its launcher; null in a developer run. */
    val appPath: String? get() = System.getProperty("jpackage.app-path")

    /** Runs [command] in PowerShell; its standard output, or an exception saying why not. */
    private fun powerShell(command: String): String {
        // -NonInteractive makes PowerShell fail instead of waiting for input. Standard error stays
        // a separate stream, so its first line can become the error message.
        val p = ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command", command)
            .redirectErrorStream(false).start()
        // readText returns only when the process closes the stream, so both reads finish before
        // the timed wait below starts.
        val out = p.inputStream.bufferedReader().readText()
        val err = p.errorStream.bufferedReader().readText()
        if (!p.waitFor(TIMEOUT_S, TimeUnit.SECONDS)) { p.destroy(); error("PowerShell timed out") }
        // A non-zero exit throws with the first non-blank stderr line, or with the exit code when
        // stderr is blank.
        if (p.exitValue() != 0) error(err.lineSequence().firstOrNull { it.isNotBlank() } ?: "PowerShell exit ${p.exitValue()}")
        return out
    }

    /** PowerShell's ConvertTo-Json gives one object for one result and an array for several. */
    private fun jsonList(text: String): List<JSONObject> {
        // Examples: "[{..},{..}]" gives two objects, "{..}" gives one, and blank output gives an
        // empty list.
        val t = text.trim()
        return when {
            t.isEmpty() -> emptyList()
            t.startsWith("[") -> JSONArray(t).let { a -> List(a.length()) { a.getJSONObject(it) } }
            else -> listOf(JSONObject(t))
        }
    }

    /**
     * Makes a PowerShell single-quoted literal by doubling embedded quotes, so C:\it's\a.exe
     * becomes 'C:\it''s\a.exe'.
     */
    private fun quoted(s: String) = "'" + s.replace("'", "''") + "'"

    fun collectReport(): WindowsSnapshot {
        val errors = mutableListOf<String>()
        // Runs one query. On any exception it logs, adds "name: message" (or the exception's class
        // name when there is no message) to errors, and returns the default.
        fun <T> section(name: String, default: T, block: () -> T): T = runCatching(block).getOrElse {
            Log.w(TAG, "$name: ${it.message}")
            errors += "$name: ${it.message ?: it.javaClass.simpleName}"
            default
        }
        // The default is the JVM's os.name and os.version. first() throws on empty output, and
        // section then falls back to that default.
        val os = section("os", System.getProperty("os.name") + " " + System.getProperty("os.version")) {
            powerShell("(Get-CimInstance Win32_OperatingSystem | Select-Object Caption,Version | ConvertTo-Json -Compress)")
                .let { jsonList(it).first() }.let { "${it.optString("Caption")} ${it.optString("Version")}".trim() }
        }
        val networks = section("network profiles", emptyList()) {
            // The [string] cast puts the category's name in the JSON instead of the enum's numeric
            // value.
            jsonList(powerShell("Get-NetConnectionProfile | Select-Object Name,InterfaceAlias,@{n='NetworkCategory';e={[string]\$_.NetworkCategory}} | ConvertTo-Json -Compress"))
                .map { WindowsSnapshot.Network(it.optString("Name"), it.optString("InterfaceAlias"), it.optString("NetworkCategory")) }
        }
        val adapters = section("adapters", emptyList()) {
            jsonList(powerShell("Get-NetAdapter | Where-Object Status -eq 'Up' | Select-Object Name,InterfaceDescription | ConvertTo-Json -Compress"))
                .map {
                    val name = it.optString("Name")
                    val description = it.optString("InterfaceDescription")
                    val text = "$name $description".lowercase()
                    // The third argument flags the adapter as a VPN when any VPN word appears in
                    // its name or description.
                    WindowsSnapshot.Adapter(name, description, VPN_WORDS.any { w -> w in text })
                }
        }
        val profiles = section("firewall profiles", emptyMap()) {
            // associate keeps the last entry when two profiles share a name.
            jsonList(powerShell("Get-NetFirewallProfile | Select-Object Name,@{n='Enabled';e={[bool]\$_.Enabled}} | ConvertTo-Json -Compress"))
                .associate { it.optString("Name") to it.optBoolean("Enabled") }
        }
        // Without an install path the rules stay empty and no error is recorded.
        val rules = appPath?.let { path ->
            section("firewall rules", emptyList()) {
                jsonList(powerShell("Get-NetFirewallApplicationFilter -Program ${quoted(path)} | Get-NetFirewallRule | " +
                    "Select-Object DisplayName,@{n='Enabled';e={[string]\$_.Enabled -eq 'True'}},@{n='Direction';e={[string]\$_.Direction}}," +
                    "@{n='Action';e={[string]\$_.Action}},@{n='Profile';e={[string]\$_.Profile}} | ConvertTo-Json -Compress"))
                    .map {
                        WindowsSnapshot.Rule(it.optString("DisplayName"), it.optBoolean("Enabled"), it.optString("Direction"),
                            it.optString("Action"), it.optString("Profile"))
                    }
            }
        }.orEmpty()
        // Both product kinds report their failures under the same section name.
        fun products(kind: String) = section("security centre", emptyList()) {
            jsonList(powerShell("Get-CimInstance -Namespace root/SecurityCenter2 -ClassName $kind | Select-Object displayName | ConvertTo-Json -Compress"))
                .map { it.optString("displayName") }
        }
        // Errors are joined with "; " and are null when every section succeeded.
        return WindowsSnapshot(os, networks, adapters, profiles, rules, products("FirewallProduct"), products("AntiVirusProduct"),
            errors.takeIf { it.isNotEmpty() }?.joinToString("; "))
    }

    /**
     * Removes the rules that block the installed program and adds one that lets it in from the
     * local network; Windows asks for the administrator's consent. True when that went through.
     */
    fun allowAppThroughFirewall(): Boolean {
        // A developer run has no install path, so it returns false without running PowerShell.
        val path = appPath ?: return false
        // Deletes every Block rule tied to the program's path, then adds an inbound Allow rule for
        // the Private and Public profiles.
        val inner = "Get-NetFirewallApplicationFilter -Program ${quoted(path)} | Get-NetFirewallRule | " +
            "Where-Object Action -eq 'Block' | Remove-NetFirewallRule; " +
            "New-NetFirewallRule -DisplayName 'AirAudio' -Direction Inbound -Action Allow -Program ${quoted(path)} -Profile Private,Public"
        return runCatching {
            // RunAs asks for elevation. -Wait -PassThru returns the elevated process, and exiting
            // with its code lets powerShell's exit check see a failure. The inner command goes in
            // double quotes inside a quoted argument, so its single quotes are doubled once more.
            powerShell("\$p = Start-Process powershell -Verb RunAs -Wait -PassThru -WindowStyle Hidden -ArgumentList " +
                quoted("-NoProfile -Command \"$inner\"") + "; exit \$p.ExitCode")
        }.onFailure { Log.w(TAG, "Firewall repair failed: ${it.message}") }.isSuccess
    }

    /** Opens Windows' network settings page; false when that couldn't be asked for. */
    fun openNetworkSettings(): Boolean =
        runCatching { powerShell("Start-Process 'ms-settings:network-status'") }
            .onFailure { Log.w(TAG, "Couldn't open the network settings: ${it.message}") }.isSuccess
}
