/*
 * Maps Android Base64 flag bits onto java.util.Base64 encoders and decoders; only URL_SAFE and
 * NO_PADDING change behaviour, and encoded output never contains line breaks.
 */
package android.util

/** The pieces of android.util.Base64 the app uses, backed by java.util.Base64. */
object Base64 {
    const val DEFAULT: Int = 0
    const val NO_WRAP: Int = 2
    const val NO_PADDING: Int = 1
    const val URL_SAFE: Int = 8

    @JvmStatic
    fun encodeToString(input: ByteArray, flags: Int): String {
        var enc = if (flags and URL_SAFE != 0) java.util.Base64.getUrlEncoder() else java.util.Base64.getEncoder()
        if (flags and NO_PADDING != 0) enc = enc.withoutPadding()
        return enc.encodeToString(input)
    }

    @JvmStatic
    fun decode(str: String, flags: Int): ByteArray {
        // Whitespace is stripped first because the URL decoder rejects it; the MIME decoder used
        // otherwise also skips non-alphabet characters.
        val normalized = str.filterNot(Char::isWhitespace)
        return if (flags and URL_SAFE != 0) java.util.Base64.getUrlDecoder().decode(normalized)
        else java.util.Base64.getMimeDecoder().decode(normalized)
    }
}
