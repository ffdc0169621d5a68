/*
 * Runs the client side of AirPlay pairing over an RtspClient: SRP-based Pair-Setup, TLV-based
 * Pair-Verify with Ed25519 signatures, and a raw-byte Fruit Pair-Verify. Each public handshake
 * switches to Dispatchers.IO and posts bodies to /pair-setup or /pair-verify in a fixed message
 * order. Each TLV reply goes through throwIfError before any field is read, so a device error
 * becomes an IllegalStateException naming the error rather than a missing-field failure.
 * Pair-Setup builds a SrpSession from the server's salt and B, sends A and M1, and returns only
 * after the server's proof matches the local M2. The verify paths create a fresh X25519 key pair
 * per call and return the X25519 shared secret, and no state is kept between calls.
 */
package app.airplay

import android.util.Log
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * HomeKit-style Pair-Setup (SRP-6a) and Pair-Verify for AirPlay connections.
 */
class AirPlayPairing {

    /**
     * Result of a PIN-based Pair-Setup; as a data class with ByteArray properties, its generated
     * equals compares array references, so compare fields with contentEquals.
     */
    data class PinPairSetupResult(
        val sessionKey: ByteArray,
        val clientId: ByteArray,
        val clientLtsk: ByteArray,
        val clientLtpk: ByteArray,
        val accessoryId: ByteArray,
        val accessoryLtpk: ByteArray
    )

    // --- Pair-Setup ---

    suspend fun pairSetup(client: RtspClient, pin: String = DEFAULT_PIN): ByteArray {
        /**
         * Runs the four-message SRP exchange with the given PIN or DEFAULT_PIN. Every failure is
         * thrown (device error TLV, missing field, invalid B or u, proof mismatch), so a returned
         * key means the server produced the same M2 from the same PIN.
         */
        return withContext(Dispatchers.IO) {
            Log.d(LOG_TAG, "Starting pair-setup")

            // Step 1: M1 — Send pair-setup request
            val m1 = Tlv.encode(
                Tlv.METHOD to byteArrayOf(0x00),  // pair-setup
                Tlv.STATE to byteArrayOf(0x01)  // M1
            )
            val m2Response = client.post("/pair-setup", m1, "application/pairing+tlv8")
            val m2 = Tlv.decode(m2Response)
            // Checked before reading salt so a device refusal reports its error code instead of
            // "missing salt".
            throwIfError(m2, "PS-M2")

            // Step 2: M2 — Server sends salt and B
            val salt = m2[Tlv.SALT] ?: throw IllegalStateException("PS-M2: missing salt")
            val serverPublicKey = m2[Tlv.PUBLIC_KEY] ?: throw IllegalStateException("PS-M2: missing server public key")

            // Only sizes are logged, never key or salt bytes.
            Log.d(LOG_TAG, "PS-M2: salt=${salt.size}B, serverKey=${serverPublicKey.size}B")

            // Step 3: Compute SRP and send M3 with proof M1 (64 bytes for SHA-512)
            val srp = SrpSession(salt = salt, serverPublicKey = serverPublicKey, pin = pin)
            // SrpSession's init has already computed A, M1 and the expected M2, so M3 only carries
            // A and M1.
            val m3 = Tlv.encode(
                Tlv.STATE to byteArrayOf(0x03),  // M3
                Tlv.PUBLIC_KEY to srp.clientPublicKey,
                Tlv.PROOF to srp.proofM1
            )
            val m4Response = client.post("/pair-setup", m3, "application/pairing+tlv8")
            val m4 = Tlv.decode(m4Response)
            throwIfError(m4, "PS-M4")

            val serverProof = m4[Tlv.PROOF] ?: throw IllegalStateException("PS-M4: missing server proof")
            // MessageDigest.isEqual returns false on any length or byte difference, so the 64-byte
            // SHA-512 proof must match exactly; a mismatch means the two sides disagree on PIN or
            // SRP parameters.
            if (!MessageDigest.isEqual(serverProof, srp.proofM2)) {
                throw IllegalStateException("PS-M4: server proof verification failed")
            }

            Log.d(LOG_TAG, "PS-M4: pairing successful")

            // With interleave left at its default false, this key is a single SHA-512 digest of S,
            // 64 bytes.
            srp.sessionKey
        }
    }

    /**
     * Pair-Setup with PIN callback: calls [pinProvider] after M2 to get the PIN.
     */
    suspend fun pairSetupWithCallback(
        client: RtspClient,
        pinProvider: suspend () -> String
    ): PinPairSetupResult {
        // Same flow as pairSetup, but the PIN is requested only after the server has answered M1,
        // so the caller's prompt runs between M2 and M3.
        return withContext(Dispatchers.IO) {
            Log.d(LOG_TAG, "Starting pair-setup (PIN callback)")

            // M1: Send pair-setup request
            val m1 = Tlv.encode(
                Tlv.METHOD to byteArrayOf(0x00),
                Tlv.STATE to byteArrayOf(0x01)
            )
            val m2Response = client.post("/pair-setup", m1, "application/pairing+tlv8")
            val m2 = Tlv.decode(m2Response)
            throwIfError(m2, "PS-M2")

            // M2: Server sends salt + B
            val salt = m2[Tlv.SALT]
                ?: throw IllegalStateException("PS-M2: missing salt")
            val serverPublicKey = m2[Tlv.PUBLIC_KEY]
                ?: throw IllegalStateException("PS-M2: missing server public key")
            Log.d(LOG_TAG, "PS-M2: salt=${salt.size}B, serverKey=${serverPublicKey.size}B")

            // PIN callback: show dialog, get PIN from user
            val pin = pinProvider()
            // Logs only the PIN length, never the PIN itself.
            Log.d(LOG_TAG, "Pair-setup: PIN entered (${pin.length} digits)")

            // M3: Compute SRP and send proof
            val srp = SrpSession(salt = salt, serverPublicKey = serverPublicKey, pin = pin)
            val m3 = Tlv.encode(
                Tlv.STATE to byteArrayOf(0x03),
                Tlv.PUBLIC_KEY to srp.clientPublicKey,
                Tlv.PROOF to srp.proofM1
            )
            val m4Response = client.post("/pair-setup", m3, "application/pairing+tlv8")
            val m4 = Tlv.decode(m4Response)
            throwIfError(m4, "PS-M4")

            val serverProof = m4[Tlv.PROOF]
                ?: throw IllegalStateException("PS-M4: missing server proof")
            if (!MessageDigest.isEqual(serverProof, srp.proofM2)) {
                throw IllegalStateException("PS-M4: server proof verification failed")
            }

            Log.d(LOG_TAG, "PS-M4: SRP pairing successful")

            // Only sessionKey is filled; the identity and long-term key fields are zero-length
            // arrays.
            PinPairSetupResult(
                sessionKey = srp.sessionKey,
                clientId = ByteArray(0),
                clientLtsk = ByteArray(0),
                clientLtpk = ByteArray(0),
                accessoryId = ByteArray(0),
                accessoryLtpk = ByteArray(0)
            )
        }
    }

    /**
     * Pair-Setup variant for Fruit routes, with the PIN obtained from [pinProvider].
     */
    suspend fun pairSetupFromCallback(
        client: RtspClient,
        pinProvider: suspend () -> String
    ): PinPairSetupResult {
        return withContext(Dispatchers.IO) {
            // Hands the whole exchange to FruitPinPairing, passing this instance and the
            // IO-dispatcher coroutine scope to runSuspend.
            FruitPinPairing(client, pinProvider, this@AirPlayPairing).runSuspend(this)
        }
    }

    /**
     * AES-GCM encrypt with a 16-byte tag and no AAD.
     * Returns (ciphertext, tag).
     */
    internal fun encryptAesGcmWithTag(key: ByteArray, nonce: ByteArray, plaintext: ByteArray): Pair<ByteArray, ByteArray> {
        // JCE GCM appends the 128-bit tag after the ciphertext, so the output is split at size -
        // 16: a 100-byte plaintext yields 116 bytes, with bytes 0..99 as ciphertext and 100..115
        // as tag. The key length selects AES-128, 192 or 256, and the nonce is used as given.
        val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        val keySpec = javax.crypto.spec.SecretKeySpec(key, "AES")
        val gcmSpec = javax.crypto.spec.GCMParameterSpec(128, nonce)
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, keySpec, gcmSpec)
        val result = cipher.doFinal(plaintext)
        val ctLen = result.size - 16
        return Pair(result.copyOfRange(0, ctLen), result.copyOfRange(ctLen, result.size))
    }

    /**
     * AES-GCM decrypt with explicit tag.
     */
    private fun decryptAesGcm(key: ByteArray, nonce: ByteArray, ciphertext: ByteArray, tag: ByteArray): ByteArray {
        val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        val keySpec = javax.crypto.spec.SecretKeySpec(key, "AES")
        val gcmSpec = javax.crypto.spec.GCMParameterSpec(128, nonce)
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keySpec, gcmSpec)
        // JCE expects ciphertext followed by tag, so the tag is appended again; a wrong key, nonce
        // or tag makes doFinal throw AEADBadTagException.
        return cipher.doFinal(ciphertext + tag)
    }

    // --- Pair-Verify ---

    suspend fun pairVerifyFruit(
        client: RtspClient,
        ed25519PrivateKey: ByteArray,
        ed25519PublicKey: ByteArray
    ): ByteArray {
        // Raw-byte Pair-Verify: sends the ephemeral X25519 key and long-term Ed25519 public key,
        // then sends the client's signature over both ephemeral keys, encrypted with AES-128-CTR
        // under values derived from the shared secret. Success is judged by the second reply's
        // HTTP status, and the X25519 shared secret is returned.
        return withContext(Dispatchers.IO) {
            Log.d(LOG_TAG, "Starting fruit pair-verify")

            // Step 1: Generate X25519 ephemeral key pair
            val (x25519PK, x25519SK) = generateX25519KeyPair()

            // Request 1 body: [4: header, first byte 1][32: ephemeral_pk][32: ed25519_pk]
            val verifyRequest1 = ByteArray(4 + 32 + 32)
            // Only byte 0 of the 4-byte header is set; bytes 1..3 stay zero from array
            // initialisation. Layout of the 68 bytes: header 0..3, X25519 key 4..35, Ed25519
            // public key 36..67. Both keys must hold at least 32 bytes or arraycopy throws.
            verifyRequest1[0] = 1
            System.arraycopy(x25519PK, 0, verifyRequest1, 4, 32)
            System.arraycopy(ed25519PublicKey, 0, verifyRequest1, 4 + 32, 32)

            Log.d(LOG_TAG, "Sending fruit verify request 1 (${verifyRequest1.size} bytes)")
            val response1 = client.post("/pair-verify", verifyRequest1, "application/octet-stream")

            // Needs at least 96 bytes: 0..31 are the server's X25519 key, 32..95 a 64-byte block
            // that is only fed through the CTR cipher below; extra bytes are ignored.
            if (response1.size < 96) {
                throw IllegalArgumentException("Fruit verify response 1 too short: ${response1.size}")
            }
            val serverX25519PK = response1.copyOfRange(0, 32)
            val serverFruitPK = response1.copyOfRange(32, 96)
            Log.d(LOG_TAG, "Fruit verify response 1: serverEphPk=${serverX25519PK.size}B, serverFruitPk=${serverFruitPK.size}B")

            // Step 2: Compute shared secret
            val sharedSecret = x25519SharedSecret(x25519SK, serverX25519PK)

            // Step 3: Sign X25519 public keys
            val signBuffer = x25519PK + serverX25519PK
            // Signs clientEph || serverEph (64 bytes); the Ed25519 signature is 64 bytes, matching
            // the fixed 64-byte copy into verifyM2.
            val signature = ed25519Sign(ed25519PrivateKey, signBuffer)
            Log.d(LOG_TAG, "Signature computed: ${signature.size}B")

            // Step 4: Derive AES encryption key and IV from shared secret
            val md = java.security.MessageDigest.getInstance("SHA-512")
            md.reset()
            md.update("Pair-Verify-AES-Key".toByteArray(Charsets.US_ASCII))
            md.update(sharedSecret)
            // Key and IV are each the first 16 bytes of SHA-512(label || sharedSecret), with
            // different labels so they differ.
            val aesKey = md.digest().copyOfRange(0, 16)

            md.reset()
            md.update("Pair-Verify-AES-IV".toByteArray(Charsets.US_ASCII))
            md.update(sharedSecret)
            val aesIv = md.digest().copyOfRange(0, 16)

            // Step 5: Encrypt signature with AES-128-CTR
            val cipher = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding")
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE,
                javax.crypto.spec.SecretKeySpec(aesKey, "AES"),
                javax.crypto.spec.IvParameterSpec(aesIv))
            // Fruit: consume 64 bytes of keystream for serverFruitPk
            cipher.update(serverFruitPK)
            // The update call above discards its output but advances the keystream by 64 bytes, so
            // the signature is XORed with keystream bytes 64..127; removing that call changes
            // every ciphertext byte.
            val encryptedSig = cipher.doFinal(signature)

            // Step 6: Send M2
            val verifyM2 = ByteArray(4 + 64)
            // 68 bytes: four zero header bytes, then the 64-byte encrypted signature.
            System.arraycopy(encryptedSig, 0, verifyM2, 4, 64)

            Log.d(LOG_TAG, "Sending fruit verify request 2 (${verifyM2.size} bytes)")
            val response2 = client.postForResult("/pair-verify", verifyM2, "application/octet-stream")
            // The first component of postForResult is read as the HTTP status; anything outside
            // 200..299 aborts.
            if (response2.first !in 200..299) {
                throw IllegalStateException("Fruit pair-verify failed: HTTP ${response2.first}")
            }

            Log.d(LOG_TAG, "Fruit pair-verify complete, sharedSecret=${sharedSecret.size}B")
            sharedSecret
        }
    }

    suspend fun pairVerify(
        client: RtspClient,
        clientId: ByteArray,
        clientLtsk: ByteArray,
        extra: ByteArray,
        accessoryLtpk: ByteArray
    ): ByteArray {
        // TLV Pair-Verify: ephemeral X25519 keys are exchanged, the accessory's signature is
        // checked against accessoryLtpk, then the client's own signature is sent encrypted under
        // the same derived key. The raw X25519 shared secret is returned, not encKey.
        return withContext(Dispatchers.IO) {
            Log.d(LOG_TAG, "Starting pair-verify")

            // Step 1: Generate X25519 ephemeral key pair
            val (x25519PK, x25519SK) = generateX25519KeyPair()

            // PV-M1: [State(6): M1] [PublicKey(3): ephemeral X25519 PK]
            val m1 = Tlv.encode(
                Tlv.STATE to byteArrayOf(0x01),
                Tlv.PUBLIC_KEY to x25519PK
            )
            Log.d(LOG_TAG, "Sending PV-M1 (${m1.size} bytes)")
            val m2Response = client.post("/pair-verify", m1, "application/octet-stream")
            val m2 = Tlv.decode(m2Response)
            // A device error in M2 is raised before the missing-field checks.
            throwIfError(m2, "PV-M2")

            // PV-M2: [PublicKey(3): server X25519 PK] [EncryptedData(5): encrypted M2 TLV]
            val serverEphemeralPK = m2[Tlv.PUBLIC_KEY]
                ?: throw IllegalStateException("PV-M2: missing server ephemeral key")
            val encryptedData = m2[Tlv.ENCRYPTED_DATA]
                ?: throw IllegalStateException("PV-M2: missing encrypted data")
            Log.d(LOG_TAG, "PV-M2: serverEphPK=${serverEphemeralPK.size}B, encData=${encryptedData.size}B")

            // Step 2: Compute shared secret
            val sharedSecret = x25519SharedSecret(x25519SK, serverEphemeralPK)

            // Step 3: Derive encryption key
            val encKey = AeadCrypto.deriveKey(sharedSecret, "Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info", 32)

            // Step 4: Decrypt M2 TLV
            val nonceM2 = buildHapNonce("PV-Msg02")
            // Both directions use the same encKey with empty AAD and differ only in the nonce
            // label, PV-Msg02 here and PV-Msg03 for M3, so the two messages never share a
            // key-nonce pair.
            val m2DecryptedTlv = AeadCrypto.decrypt(encKey, nonceM2, ByteArray(0), encryptedData)
            val m2InnerTlv = Tlv.decode(m2DecryptedTlv)

            // Step 5: Verify accessory signature (Identifier = 1, Signature = 10)
            val accessoryIdentifier = m2InnerTlv[Tlv.IDENTIFIER]
                ?: throw IllegalStateException("PV-M2: missing accessory ID")
            val accessorySignature = m2InnerTlv[Tlv.SIGNATURE]
                ?: throw IllegalStateException("PV-M2: missing signature")

            // The accessory signs its ephemeral key, then its identifier, then the client's key;
            // the client's buffer below mirrors this with roles swapped, and any reordering makes
            // verification fail.
            val signVerify = serverEphemeralPK + accessoryIdentifier + x25519PK
            // ed25519Verify returns false instead of throwing on a malformed key or signature, so
            // all such cases end in the exception below.
            val verifyOk = ed25519Verify(accessoryLtpk, accessorySignature, signVerify)
            if (!verifyOk) throw IllegalStateException("PV-M2: accessory signature verification failed")
            Log.d(LOG_TAG, "PV-M2 verified")

            // Step 6: Generate encrypted data for M3
            val signBuffer = x25519PK + clientId + serverEphemeralPK
            val signature = ed25519Sign(clientLtsk, signBuffer)

            val m3InnerTlv = Tlv.encode(
                Tlv.IDENTIFIER to clientId,
                Tlv.SIGNATURE to signature
            )
            val nonceM3 = buildHapNonce("PV-Msg03")
            val m3EncryptedData = AeadCrypto.encrypt(encKey, nonceM3, ByteArray(0), m3InnerTlv)

            // Step 7: Send M3 ([State(6): M3] [EncryptedData(5)])
            val m3 = Tlv.encode(
                Tlv.STATE to byteArrayOf(0x03),
                Tlv.ENCRYPTED_DATA to m3EncryptedData
            )
            Log.d(LOG_TAG, "Sending PV-M3 (${m3.size} bytes)")
            val m4Response = client.post("/pair-verify", m3, "application/octet-stream")
            val m4 = Tlv.decode(m4Response)
            // M4 is checked only for an error TLV; none of its fields are read.
            throwIfError(m4, "PV-M4")

            Log.d(LOG_TAG, "Pair-verify complete")

            // Return shared secret
            sharedSecret
        }
    }

    /**
     * Parse a TLV response and throw on kTLVType_Error (7).
     * Error codes: 1=Unknown, 2=Authentication, 3=Backoff, 4=MaxPeers, 5=MaxTries, 6=Unavailable, 7=Busy
     */
    internal fun throwIfError(tlv: Map<Int, ByteArray>, label: String) {
        // Only the first byte of the error value is read, masked to 0..255: [0x02] gives
        // "Authentication failed" and [0xFF] gives "Error code 255". A missing or empty error
        // entry counts as success.
        val errorBytes = tlv[Tlv.ERROR]
        if (errorBytes != null && errorBytes.isNotEmpty()) {
            val code = errorBytes[0].toInt() and 0xFF
            val name = when (code) {
                1 -> "Unknown error"
                2 -> "Authentication failed"
                3 -> "Backoff (too many attempts)"
                4 -> "Max peers"
                5 -> "Max tries"
                6 -> "Unavailable"
                7 -> "Busy"
                else -> "Error code $code"
            }
            throw IllegalStateException("$label: Device returned error: $name")
        }
    }

    // --- SRP-6a Implementation ---

    internal class SrpSession(
        salt: ByteArray,
        serverPublicKey: ByteArray,
        pin: String,
        /** SRP username */
        username: String = PAIR_SETUP_LABEL,
        private val hashAlgorithm: String = "SHA-512",
        n: BigInteger = DH_PRIME,
        g: BigInteger = DH_GENERATOR,
        padLength: Int = DH_PRIME_BYTES,
        /** When true, the session key is H(S | 00000000) + H(S | 00000001) instead of H(S) */
        interleave: Boolean = false
    ) {
        /**
         * All four outputs are set once in init. Each session draws a new random a, so two
         * sessions with identical inputs give different A, key and proofs. Construction throws
         * IllegalArgumentException when B mod N or u is zero.
         */
        val clientPublicKey: ByteArray
        val proofM1: ByteArray
        val proofM2: ByteArray
        val sessionKey: ByteArray

        /**
         * Hashes the parts back to back with hashAlgorithm; with the SHA-512 default each digest
         * is 64 bytes.
         */
        private fun hashAll(vararg parts: ByteArray): ByteArray {
            val md = MessageDigest.getInstance(hashAlgorithm)
            parts.forEach { md.update(it) }
            return md.digest()
        }

        /**
         * Hashes the value's toUnsignedBytes form; used for H(N) and H(g) in M1.
         */
        private fun hashPadded(value: BigInteger): ByteArray = hashAll(BigIntegerBytes.toUnsignedBytes(value))

        /**
         * Feeds both numbers as toFixedBytes of padLength each and reads the digest as a
         * non-negative integer; used for both u = H(A | B) and k = H(N | g).
         */
        private fun computeScrambler(a: BigInteger, b: BigInteger, padLength: Int): BigInteger {
            val md = MessageDigest.getInstance(hashAlgorithm)
            md.update(BigIntegerBytes.toFixedBytes(a, padLength))
            md.update(BigIntegerBytes.toFixedBytes(b, padLength))
            return BigInteger(1, md.digest())
        }

        /**
         * With the default username this is H(salt | H("Pair-Setup:" + pin)), the PIN encoded as
         * UTF-8.
         */
        private fun computeX(salt: ByteArray, username: String, pin: String): BigInteger {
            val innerHash = hashAll(
                username.toByteArray(Charsets.UTF_8),
                ":".toByteArray(Charsets.UTF_8),
                pin.toByteArray(Charsets.UTF_8)
            )
            val md = MessageDigest.getInstance(hashAlgorithm)
            md.update(salt)
            md.update(innerHash)
            return BigInteger(1, md.digest())
        }

        /**
         * Non-interleaved yields one digest (64 bytes for SHA-512); interleaved yields two
         * concatenated digests, 128 bytes.
         */
        private fun computeSessionKey(s: BigInteger, interleave: Boolean): ByteArray {
            val sBytes = BigIntegerBytes.toUnsignedBytes(s)
            if (!interleave) {
                return hashAll(sBytes)
            }
            // Two hashes with a trailing counter, concatenated
            val hash0 = hashAll(sBytes, byteArrayOf(0, 0, 0, 0))
            val hash1 = hashAll(sBytes, byteArrayOf(0, 0, 0, 1))
            return hash0 + hash1
        }

        private fun computeProofM1(
            n: BigInteger, g: BigInteger, username: String, salt: ByteArray,
            clientA: BigInteger, serverB: BigInteger, sessionKey: ByteArray
        ): ByteArray {
            // H(N) and H(g) come from the same algorithm, so their lengths match for the byte-wise
            // XOR. A and B here use toUnsignedBytes, not the fixed-length form used in u and k,
            // and the server must encode them the same way for the proofs to agree.
            val hashN = hashPadded(n)
            val hashG = hashPadded(g)
            val hashXor = ByteArray(hashN.size) { i -> (hashN[i].toInt() xor hashG[i].toInt()).toByte() }
            val hashUsername = hashAll(username.toByteArray(Charsets.UTF_8))
            val md = MessageDigest.getInstance(hashAlgorithm)
            md.update(hashXor)
            md.update(hashUsername)
            md.update(salt)
            md.update(BigIntegerBytes.toUnsignedBytes(clientA))
            md.update(BigIntegerBytes.toUnsignedBytes(serverB))
            md.update(sessionKey)
            return md.digest()
        }

        /**
         * M2 reuses A in the same unsigned form as M1, so it matches only if M1 and K matched.
         */
        private fun computeProofM2(clientA: BigInteger, proofM1: ByteArray, sessionKey: ByteArray): ByteArray {
            val md = MessageDigest.getInstance(hashAlgorithm)
            md.update(BigIntegerBytes.toUnsignedBytes(clientA))
            md.update(proofM1)
            md.update(sessionKey)
            return md.digest()
        }

        init {
            val b = BigInteger(1, serverPublicKey)
            // require throws IllegalArgumentException when B is any multiple of N, including zero.
            require(b.mod(n).signum() != 0) { "SRP: server public key B is zero mod N" }

            // Generate client private key a (256 bits) and public key A = g^a mod N
            val a = BigInteger(256, SecureRandom())
            // a is uniform in [0, 2^256) from a fresh SecureRandom; A is g^a mod N.
            val aPub = g.modPow(a, n)

            // Compute scrambling parameter u = H(A | B)
            val u = computeScrambler(aPub, b, padLength)
            // u is a hash of A and B, so it is zero only in a rare case, which is rejected rather
            // than used.
            require(u.signum() != 0) { "SRP: scrambling parameter u is zero" }

            // Compute multiplier k = H(N | g)
            val k = computeScrambler(n, g, padLength)

            // Compute private key x = H(salt | H(username : password))
            val x = computeX(salt, username, pin)

            // Compute S = (B - k*g^x)^(a + u*x) mod N
            var base = (b - k.multiply(g.modPow(x, n)).mod(n)).mod(n)
            if (base.signum() < 0) base = base + n
            // The exponent a + u*x is left unreduced; modPow accepts it at full size.
            val exp = a + u.multiply(x)
            val s = base.modPow(exp, n)

            // Order matters: K feeds M1, and M1 and K both feed M2.
            sessionKey = computeSessionKey(s, interleave)

            // M1 = H(H(N) ^ H(g) | H(username) | salt | A | B | K)
            proofM1 = computeProofM1(n, g, username, salt, aPub, b, sessionKey)

            // M2 = H(A | M1 | K)
            proofM2 = computeProofM2(aPub, proofM1, sessionKey)

            // A is sent in the same toUnsignedBytes form that M1 and M2 hashed.
            clientPublicKey = BigIntegerBytes.toUnsignedBytes(aPub)
        }
    }

    // --- Ed25519 ---

    internal fun generateEd25519KeyPair(): Pair<ByteArray, ByteArray> {
        // Returns (public, private) 32-byte encodings, public first, the same order
        // generateX25519KeyPair uses.
        val gen = org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator()
        gen.init(org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters(SecureRandom()))
        val kp = gen.generateKeyPair()
        val pk = (kp.public as org.bouncycastle.crypto.params.Ed25519PublicKeyParameters).encoded
        val sk = (kp.private as org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters).encoded
        return pk to sk
    }

    internal fun ed25519Sign(privateKey: ByteArray, message: ByteArray): ByteArray {
        val signer = Ed25519Signer()
        // The private key is read from offset 0 of the array; the library throws if it is too
        // short.
        signer.init(true, org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters(privateKey, 0))
        signer.update(message, 0, message.size)
        return signer.generateSignature()
    }

    internal fun ed25519Verify(publicKey: ByteArray, signature: ByteArray, message: ByteArray): Boolean {
        // Any exception from a malformed key or signature is logged and turned into false.
        return try {
            val verifier = Ed25519Signer()
            verifier.init(false, org.bouncycastle.crypto.params.Ed25519PublicKeyParameters(publicKey, 0))
            verifier.update(message, 0, message.size)
            verifier.verifySignature(signature)
        } catch (e: Exception) {
            Log.w(LOG_TAG, "Ed25519 verify failed: ${e.message}")
            false
        }
    }

    // --- X25519 ---

    private fun generateX25519KeyPair(): Pair<ByteArray, ByteArray> {
        // Fresh pair on each call; callers destructure it as (public, private).
        val gen = org.bouncycastle.crypto.generators.X25519KeyPairGenerator()
        gen.init(org.bouncycastle.crypto.params.X25519KeyGenerationParameters(SecureRandom()))
        val kp = gen.generateKeyPair()
        val pk = (kp.public as org.bouncycastle.crypto.params.X25519PublicKeyParameters).encoded
        val sk = (kp.private as org.bouncycastle.crypto.params.X25519PrivateKeyParameters).encoded
        return pk to sk
    }

    private fun x25519SharedSecret(privateKey: ByteArray, peerPublicKey: ByteArray): ByteArray {
        val agreement = org.bouncycastle.crypto.agreement.X25519Agreement()
        agreement.init(org.bouncycastle.crypto.params.X25519PrivateKeyParameters(privateKey, 0))
        // agreementSize is 32 bytes for X25519, so the shared secret is always 32 bytes.
        val secret = ByteArray(agreement.agreementSize)
        agreement.calculateAgreement(org.bouncycastle.crypto.params.X25519PublicKeyParameters(peerPublicKey, 0), secret, 0)
        return secret
    }

    // --- AEAD ---

    internal fun buildHapNonce(label: String): ByteArray {
        val labelBytes = label.toByteArray(Charsets.US_ASCII)
        // Exactly 8 ASCII bytes are required: "PV-Msg02" fills bytes 4..11 of the 12-byte nonce,
        // and bytes 0..3 stay zero.
        require(labelBytes.size == 8) { "HAP nonce label must be exactly 8 bytes: $label" }
        val nonce = ByteArray(12)
        System.arraycopy(labelBytes, 0, nonce, 4, 8)
        return nonce
    }

    companion object {
        private const val LOG_TAG = "AirPlayPairing"

        private const val PAIR_SETUP_LABEL = "Pair-Setup"
        /**
         * Used by pairSetup when the caller passes no PIN.
         */
        private const val DEFAULT_PIN = "3939"
        private const val DEFAULT_DEVICE_ID = "12:34:56:78:90:AB"

        // 3072-bit SRP group, generator 5
        private val DH_PRIME = BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74" +
            "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437" +
            "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
            "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05" +
            "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB" +
            "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
            "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718" +
            "3995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33" +
            "A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7" +
            "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864" +
            "D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E2" +
            "08E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF",
            16
        )
        /**
         * Generator of the default group above; SrpSession uses it when no g is passed.
         */
        private val DH_GENERATOR = BigInteger.valueOf(5L)
        /**
         * Byte length of DH_PRIME in toUnsignedBytes form; it is the default padLength for u and
         * k.
         */
        private val DH_PRIME_BYTES = BigIntegerBytes.toUnsignedBytes(DH_PRIME).size

        // 2048-bit SRP group, generator 2
        internal val SRP_PRIME = BigInteger(
            "AC6BDB41324A9A9BF166DE5E1389582FAF72B6651987EE07FC3192943DB56050" +
            "A37329CBB4A099ED8193E0757767A13DD52312AB4B03310DCD7F48A9DA04FD50" +
            "E8083969EDB767B0CF6095179A163AB3661A05FBD5FAAAE82918A9962F0B93B8" +
            "55F97993EC975EEAA80D740ADBF4FF747359D041D5C33EA71D281E446B14773B" +
            "CA97B43A23FB801676BD207A436C6481F1D2B9078717461A5B9D32E688F87748" +
            "544523B524B0D57D5EA77A2775D2ECFA032CFBDBF52FB3786160279004E57AE6" +
            "AF874E7303CE53299CCC041C7BC308D82A5698F3A8D0C38271AE35F8E9DBFBB6" +
            "94B5C803D89F7AE435DE236D525F54759B65E372FCD68EF20FA7111F9E4AFF73",
            16
        )
        /**
         * SrpSession uses this group only when a caller passes SRP_PRIME, SRP_GENERATOR and
         * SRP_PRIME_BYTES as n, g and padLength.
         */
        internal val SRP_GENERATOR = BigInteger.valueOf(2L)
        internal val SRP_PRIME_BYTES = BigIntegerBytes.toUnsignedBytes(SRP_PRIME).size
    }
}
