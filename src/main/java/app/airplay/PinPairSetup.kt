/*
 * Runs PIN-based pair-setup as an AirPlayPairing extension. It asks the device to show a PIN,
 * waits for pinProvider, then makes three POST round trips to /pair-setup. The first two run SRP
 * with the PIN and check the server's proof. The third sends a freshly generated Ed25519 identity,
 * signed and encrypted under keys derived from the SRP session key, and verifies the accessory's
 * signed identity in the reply. Each missing field or failed proof or signature check throws
 * IllegalStateException.
 */
package app.airplay

import android.util.Log
import java.util.UUID

/**
 * Perform PIN-based pair-setup (M1-M6) with a device.
 * Returns the SRP session key, our Ed25519 keys and the accessory's ID and long-term public key.
 */
internal suspend fun AirPlayPairing.pinPairSetup(
    client: RtspClient,
    pinProvider: suspend () -> String,
): AirPlayPairing.PinPairSetupResult {
    Log.d("AirPlayPairing", "Starting PIN-based pair-setup")

    // Trigger PIN display on device
    Log.d("AirPlayPairing", "Sending /pair-pin-start to trigger PIN display")
    // The status is only logged, so a non-2xx answer does not stop pairing.
    val (pinStartStatus, _) = client.postForResult("/pair-pin-start", ByteArray(0), "application/octet-stream")
    if (pinStartStatus in 200 until 300) {
        Log.d("AirPlayPairing", "/pair-pin-start succeeded ($pinStartStatus) — device should now show PIN")
    } else {
        Log.w("AirPlayPairing", "/pair-pin-start returned $pinStartStatus, proceeding anyway")
    }

    // Get PIN from user
    val pin = pinProvider()
    Log.d("AirPlayPairing", "PIN received from user, proceeding with pair-setup")

    // M1: Normal mode with method=0x00
    val m1 = Tlv.encode(
        Tlv.STATE to byteArrayOf(0x01),
        Tlv.METHOD to byteArrayOf(0x00),
    )
    Log.d("AirPlayPairing", "Sending M1 (normal PIN mode, method=0x00, ${m1.size} bytes)")

    val m2Raw = client.post("/pair-setup", m1, "application/octet-stream")
    val m2 = Tlv.decode(m2Raw)
    throwIfError(m2, "M2")

    val salt = m2[Tlv.SALT] ?: throw IllegalStateException("M2: missing salt")
    val b = m2[Tlv.PUBLIC_KEY] ?: throw IllegalStateException("M2: missing server public key")

    Log.d("AirPlayPairing", "M2: salt=${salt.size}B, B=${b.size}B")

    // M3: SRP M1 proof
    val session = AirPlayPairing.SrpSession(salt, b, pin)

    val m3 = Tlv.encode(
        Tlv.STATE to byteArrayOf(0x03),
        Tlv.PUBLIC_KEY to session.clientPublicKey,
        Tlv.PROOF to session.proofM1,
    )
    Log.d("AirPlayPairing", "Sending M3 (${m3.size} bytes)")

    val m4Raw = client.post("/pair-setup", m3, "application/octet-stream")
    val m4 = Tlv.decode(m4Raw)
    throwIfError(m4, "M4")

    val serverProof = m4[Tlv.PROOF] ?: throw IllegalStateException("M4: missing proof")
    // A mismatch aborts here, before any identity or key is sent.
    if (!serverProof.contentEquals(session.proofM2)) {
        throw IllegalStateException("M4: server proof failed — wrong PIN?")
    }

    Log.d("AirPlayPairing", "SRP verified, proceeding to M5/M6 key exchange")

    val sessionKey = session.sessionKey

    // Generate our Ed25519 keypair for the encrypted exchange
    val (ourPk, ourSk) = generateEd25519KeyPair()
    // This random UUID string serves as our pairing ID in the signed data and in the result.
    val pairingId = UUID.randomUUID().toString().toByteArray()

    // M5: Encrypt our device info
    val sigInfo1 = AeadCrypto.deriveKey(
        sessionKey,
        "Pair-Setup-Controller-Sign-Salt",
        "Pair-Setup-Controller-Sign-Info",
        32,
    )
    // The signed bytes are the derived 32-byte value, then our pairing ID, then our public key, in
    // that order.
    val signInput = sigInfo1 + pairingId + ourPk
    val signature = ed25519Sign(ourSk, signInput)

    val tlvInfo = Tlv.encode(
        Tlv.IDENTIFIER to pairingId,
        Tlv.PUBLIC_KEY to ourPk,
        Tlv.SIGNATURE to signature,
    )

    val encKey = AeadCrypto.deriveKey(
        sessionKey,
        "Pair-Setup-Encrypt-Salt",
        "Pair-Setup-Encrypt-Info",
        32,
    )
    // M5 and M6 share encKey with empty AAD and differ in their nonce label.
    val nonce5 = buildHapNonce("PS-Msg05")
    val encrypted = AeadCrypto.encrypt(encKey, nonce5, ByteArray(0), tlvInfo)

    val m5 = Tlv.encode(
        Tlv.STATE to byteArrayOf(0x05),
        Tlv.ENCRYPTED_DATA to encrypted,
    )
    Log.d("AirPlayPairing", "Sending M5 (${m5.size} bytes)")

    val m6Raw = client.post("/pair-setup", m5, "application/octet-stream")
    val m6 = Tlv.decode(m6Raw)
    throwIfError(m6, "M6")

    val encrypted6 = m6[Tlv.ENCRYPTED_DATA] ?: throw IllegalStateException("M6: missing encrypted data")

    val nonce6 = buildHapNonce("PS-Msg06")
    val decrypted6 = AeadCrypto.decrypt(encKey, nonce6, ByteArray(0), encrypted6)
    val m6Tlv = Tlv.decode(decrypted6)

    val deviceId = m6Tlv[Tlv.IDENTIFIER] ?: throw IllegalStateException("M6: missing accessory ID")
    val deviceLtpk = m6Tlv[Tlv.PUBLIC_KEY] ?: throw IllegalStateException("M6: missing accessory LTPK")
    val deviceSig = m6Tlv[Tlv.SIGNATURE] ?: throw IllegalStateException("M6: missing signature")

    val sigInfo2 = AeadCrypto.deriveKey(
        sessionKey,
        "Pair-Setup-Accessory-Sign-Salt",
        "Pair-Setup-Accessory-Sign-Info",
        32,
    )
    // Mirrors our M5 layout, using the accessory-side derived value, its ID and its long-term key.
    val verifyInput = sigInfo2 + deviceId + deviceLtpk
    val valid = ed25519Verify(deviceLtpk, deviceSig, verifyInput)
    if (!valid) {
        throw IllegalStateException("M6: accessory signature verification failed")
    }

    Log.d("AirPlayPairing", "PIN pair-setup complete — keys exchanged")

    // Pairs our new keypair and ID with the accessory's verified ID and key, plus the SRP session
    // key.
    return AirPlayPairing.PinPairSetupResult(
        sessionKey = sessionKey,
        clientId = pairingId,
        clientLtsk = ourSk,
        clientLtpk = ourPk,
        accessoryId = deviceId,
        accessoryLtpk = deviceLtpk,
    )
}
