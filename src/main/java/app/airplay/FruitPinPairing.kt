package app.airplay

import android.util.Log
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope

/**
 * FruitPinPairing — PIN pairing via /pair-pin-start + /pair-setup-pin (fruit SRP).
 *
 *   - M1 (method/user) -> M2 (salt/pk) -> M3 (pk/proof) -> M4 (proof) -> M5 (epk/authTag) -> M6 (epk/authTag)
 *   - /pair-pin-start is sent before /pair-setup-pin to trigger PIN display
 *   - SRP uses 2048-bit prime + g=2 + SHA-1
 *   - AES key derived via SHA-512("Pair-Setup-AES-Key" || srpSessionKey)[0:16]
 *   - AES IV derived via SHA-512("Pair-Setup-AES-IV" || srpSessionKey)[0:16], last byte +1
 *   - M6 is read but not decrypted
 *   - Completes with pairVerifyFruit handshake
 */
class FruitPinPairing(
    private val rtsp: RtspClient,
    private val readPin: suspend () -> String,
    private val pairing: AirPlayPairing,
) {
    suspend fun runSuspend(scope: CoroutineScope): AirPlayPairing.PinPairSetupResult {
        Log.d(TAG, "Starting fruit pair-setup-pin")

        // === Send /pair-pin-start FIRST to trigger PIN display ===
        // Only the status code is checked; a failure is logged and pairing continues.
        Log.d(TAG, "Sending /pair-pin-start to trigger PIN display")
        val pinStartResponse = rtsp.postForResult("/pair-pin-start", ByteArray(0), "application/octet-stream")
        // Any non-2xx status only produces a warning; the M1 post below still runs, so a device
        // that ignores /pair-pin-start does not abort pairing.
        if (pinStartResponse.first in 200..299) {
            Log.d(TAG, "/pair-pin-start succeeded (${pinStartResponse.first})")
        } else {
            Log.w(TAG, "/pair-pin-start returned ${pinStartResponse.first}, proceeding anyway")
        }

        // === M1: Send method and user ===
        val m1 = BinaryPlist.encodeDict(mapOf(
            "method" to "pin",
            "user" to CLIENT_ID,
        ))
        Log.d(TAG, "Sending fruit M1 (${m1.size} bytes) to /pair-setup-pin")
        val m2Bytes = rtsp.post("/pair-setup-pin", m1, "application/x-apple-binary-plist")

        val dict2 = BinaryPlist.decodeDict(m2Bytes)
        val saltBytes = (dict2["salt"] as? ByteArray) ?: error("Fruit M2: missing salt")
        val pkBytes = (dict2["pk"] as? ByteArray) ?: error("Fruit M2: missing pk")
        Log.d(TAG, "Fruit M2: salt=${saltBytes.size}B, pk=${pkBytes.size}B")

        // === Read PIN from user ===
        val pin = readPin()

        // === SRP with fruit params: 2048-bit prime, generator 2, SHA-1 ===
        Log.d(TAG, "PIN received, computing SRP with fruit params (2048-bit/g=2/SHA-1)")
        // Both sides must hash with the same digest, prime and generator, and A is padded to the
        // prime's byte length; changing any of these makes the proofs disagree.
        val srp = AirPlayPairing.SrpSession(
            salt = saltBytes,
            serverPublicKey = pkBytes,
            pin = pin,
            username = CLIENT_ID,
            hashAlgorithm = "SHA-1",
            n = AirPlayPairing.SRP_PRIME,
            g = AirPlayPairing.SRP_GENERATOR,
            padLength = AirPlayPairing.SRP_PRIME_BYTES,
            interleave = true,
        )
        Log.d(TAG, "SRP computed: A=${srp.clientPublicKey.size}B, proof=${srp.proofM1.size}B, " +
                "sessionKey=${srp.sessionKey.size}B")

        // === M3: Send A and proof ===
        val m3 = BinaryPlist.encodeDict(mapOf(
            "pk" to srp.clientPublicKey,
            "proof" to srp.proofM1,
        ))
        Log.d(TAG, "Sending fruit M3 (${m3.size} bytes)")
        val m4Bytes = rtsp.post("/pair-setup-pin", m3, "application/x-apple-binary-plist")

        val dict4 = BinaryPlist.decodeDict(m4Bytes)
        val serverProof = (dict4["proof"] as? ByteArray) ?: error("Fruit M4: missing proof")

        // === Verify server proof ===
        if (!serverProof.contentEquals(srp.proofM2)) {
            error("Fruit M4: server proof failed — wrong PIN?")
        }
        Log.d(TAG, "Fruit SRP verified, proceeding to key exchange")

        // === AES key/IV derivation from SRP session key ===
        // SHA-512("Pair-Setup-AES-Key" || srpSessionKey)[0:16]
        // SHA-512("Pair-Setup-AES-IV" || srpSessionKey)[0:16], last byte + 1
        val sk = srp.sessionKey
        val md = MessageDigest.getInstance("SHA-512")

        // The same MessageDigest is reused for both derivations; reset() discards any prior state
        // so each hash covers only its own label plus the session key.
        md.reset()
        md.update("Pair-Setup-AES-Key".toByteArray(Charsets.US_ASCII))
        md.update(sk)
        // A SHA-512 digest is 64 bytes; the first 16 give a 128-bit AES key, e.g. digest bytes
        // 0..15 and the remaining 48 are dropped.
        val aesKey = md.digest().copyOfRange(0, 16)

        md.reset()
        md.update("Pair-Setup-AES-IV".toByteArray(Charsets.US_ASCII))
        md.update(sk)
        // Only byte 15 is incremented and the result wraps through toByte(), so a digest byte of
        // 0xFF becomes 0x00 with no carry into byte 14.
        val aesIv = md.digest().copyOfRange(0, 16).also { iv ->
            iv[15] = (iv[15] + 1).toByte()
        }
        Log.d(TAG, "AES key derived (${aesKey.size}B), IV derived (${aesIv.size}B)")

        // === Generate our Ed25519 key pair ===
        val (ourEd25519PubKey, ourEd25519Seed) = pairing.generateEd25519KeyPair()

        // === M5: Send encrypted epk + authTag ===
        val (m5Epk, m5AuthTag) = pairing.encryptAesGcmWithTag(
            aesKey, aesIv, ourEd25519PubKey
        )
        val m5 = BinaryPlist.encodeDict(mapOf(
            "epk" to m5Epk,
            "authTag" to m5AuthTag,
        ))
        Log.d(TAG, "Sending fruit M5 (${m5.size} bytes, epk=${m5Epk.size}B, tag=${m5AuthTag.size}B)")
        val m6Bytes = rtsp.post("/pair-setup-pin", m5, "application/x-apple-binary-plist")

        // === M6: Read server epk/authTag (not decrypted) ===
        val dict6 = BinaryPlist.decodeDict(m6Bytes)
        val serverEpk = (dict6["epk"] as? ByteArray) ?: error("Fruit M6: missing epk")
        val serverAuthTag = (dict6["authTag"] as? ByteArray) ?: error("Fruit M6: missing authTag")
        Log.d(TAG, "Fruit M6: received server epk=${serverEpk.size}B, authTag=${serverAuthTag.size}B (not decrypted per protocol)")

        // === Extract device ID from username ===
        val deviceId = CLIENT_ID.toByteArray(Charsets.UTF_8)
        Log.d(TAG, "Fruit pair-setup-pin complete — keys exchanged")

        // === Now perform pair-verify with our Ed25519 keys ===
        val verifyResult = pairing.pairVerifyFruit(rtsp, ourEd25519Seed, ed25519PublicKey = ourEd25519PubKey)

        // The last two fields are returned as empty arrays.
        return AirPlayPairing.PinPairSetupResult(verifyResult, deviceId, ourEd25519Seed, ourEd25519PubKey, ByteArray(0), ByteArray(0))
    }

    companion object {
        private const val TAG = "AirPlayPairing"
        private const val CLIENT_ID = "12:34:56:78:90:AB"
    }
}
