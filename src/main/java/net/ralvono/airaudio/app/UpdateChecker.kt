/*
 * Fetches a small JSON file and turns it into at most one banner: an update prompt when a newer
 * version is listed, otherwise an optional notice. fetchUpdateInfo handles the network and the
 * response checks, then passes the parsed object to parseUpdateInfo. compareVersions drives both
 * the update decision and the notice cap.
 */
package net.ralvono.airaudio.app

import android.util.Log
import org.json.JSONObject
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Informational update / notice check. Sends only the app version, via the
 * User-Agent header, with 5s connect and request timeouts. Any failure returns
 * null (silent).
 */
object UpdateChecker {
    /** The update file; the system property airaudio.updateUrl points a test run elsewhere. */
    val updateInfoUrl: String = System.getProperty("airaudio.updateUrl") ?: "https://vendor.example/airaudio/windows.json"
    private const val TAG = "UpdateCheck"

    /**
     * A new HttpClient is built on every call. The return null inside runCatching leaves the
     * function directly, so a non-200 or oversized response is not logged.
     */
    fun fetchUpdateInfo(appVersion: String = AppInfo.version): UpdateBanner? = runCatching {
        val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()
        val request = HttpRequest.newBuilder(URI(updateInfoUrl))
            .timeout(Duration.ofSeconds(5))
            .header("User-Agent", "AirAudio-Windows/$appVersion")
            .GET().build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        // The limit is 65536 characters of the decoded body, checked before any JSON parsing.
        if (response.statusCode() != 200 || response.body().length > 64 * 1024) return null
        parseUpdateInfo(JSONObject(response.body()), appVersion)
    }.onFailure { Log.i(TAG, "No update info: ${it.message}") }.getOrNull()

    /** Pure parsing/decision logic, testable without network. */
    fun parseUpdateInfo(json: JSONObject, currentVersion: String): UpdateBanner? {
        val latestVersion = json.optString("latestVersion").trim()
        val downloadUrl = json.optString("downloadUrl").trim().takeIf { isHttpsUrl(it) }
        // An update takes precedence over a notice, and the notice fields are then ignored.
        // Example: latest "1.10" against current "1.9" compares 10 with 9, so the update banner is
        // returned.
        if (latestVersion.isNotEmpty() && compareVersions(latestVersion, currentVersion) > 0) {
            return UpdateBanner(true, "AirAudio $latestVersion is available — you have $currentVersion.", downloadUrl ?: "https://vendor.example")
        }
        val notice = json.optString("notice").trim().take(300)
        if (notice.isEmpty()) return null
        val maxVersion = json.optString("noticeMaxVersion").trim()
        // The notice shows while the current version is at or below the cap. Example: current 2.1
        // with cap 2.0 compares 1 with 0, giving a positive result, so nothing is shown.
        if (maxVersion.isNotEmpty() && compareVersions(currentVersion, maxVersion) > 0) return null
        return UpdateBanner(false, notice, json.optString("noticeUrl").trim().takeIf { isHttpsUrl(it) })
    }

    /**
     * An empty field fails this prefix test, so blank URLs become null.
     */
    private fun isHttpsUrl(url: String): Boolean = url.startsWith("https://")

    /** Dot-separated numeric compare; non-numeric components sort lowest. */
    fun compareVersions(a: String, b: String): Int {
        // Each non-numeric part becomes -1. Example: "1.0-beta" splits into 1 and -1, so it sorts
        // below "1.0", which gives 1 and 0.
        val aParts = a.split('.').map { it.toIntOrNull() ?: -1 }
        val bParts = b.split('.').map { it.toIntOrNull() ?: -1 }
        for (i in 0 until maxOf(aParts.size, bParts.size)) {
            // A missing part counts as 0, so "1.2" equals "1.2.0", but a missing part outranks a
            // non-numeric one.
            val av = aParts.getOrElse(i) { 0 }
            val bv = bParts.getOrElse(i) { 0 }
            if (av != bv) return av.compareTo(bv)
        }
        return 0
    }
}
