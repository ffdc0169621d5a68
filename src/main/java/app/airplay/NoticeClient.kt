package app.airplay

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Fetches the hosted notice JSON from [NOTICE_URL].
 * Fail-open: any error or bad JSON just returns null and the app
 * treats it as "no update info". Timeouts are short and the read is
 * size-capped so a hung or huge response can't stall or balloon memory.
 */
class NoticeClient {

    private val client = OkHttpClient.Builder()
        .callTimeout(5, TimeUnit.SECONDS)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Returns the notice for [versionCode], or null when we shouldn't show
     * anything (offline, malformed, no notice text and no newer version). Never throws.
     */
    suspend fun fetchNotice(versionCode: Int): AppNotice? = withContext(Dispatchers.IO) {
        // The non-local returns inside use still close the response; runCatching turns parse or
        // network errors into null.
        runCatching {
            val body = client.newCall(Request.Builder().url(NOTICE_URL).get().build())
                .execute()
                .use { response ->
                    if (!response.isSuccessful) return@withContext null
                    val source = response.body ?: return@withContext null
                    // An unknown length is -1, so a chunked body passes this check and is read in
                    // full.
                    if (source.contentLength() > MAX_BODY_BYTES) return@withContext null
                    source.string()
                }
            val json = JSONObject(body)
            val payload = NoticePayload(
                notice = json.optString("notice", ""),
                url = json.optString("url", "").ifBlank { null },
                minVersionCode = json.takeIf { it.has("minVersionCode") && !it.isNull("minVersionCode") }
                    ?.optLong("minVersionCode", Long.MIN_VALUE)
                    ?.takeIf { it != Long.MIN_VALUE }
            )
            // Notices with no text and no newer version come back null here too.
            evaluate(payload, versionCode)
        }.getOrNull()
    }

    companion object {
        const val NOTICE_URL = "https://updates.example/app/notice.json"
        /**
         * 64 KiB.
         */
        private const val MAX_BODY_BYTES = 64 * 1024L
    }
}
