package app.airplay

import android.util.Log

/**
 * Perform transient pair-setup (M1-M4 only), without the M5/M6 key exchange.
 *
 * @param client The RtspClient for HTTP communication with the device.
 * @param password The pairing password.
 * @return The SRP session key K for pair-verify.
 */
internal suspend fun AirPlayPairing.transientPairSetup(
    client: RtspClient,
    password: String,
): ByteArray {
    // "3939" is treated as the default password; any other value is logged as custom and changes
    // the M1 fields.
    Log.d("AirPlayPairing", "Starting transient pair-setup${if (password != "3939") " (custom password)" else ""}")

    // M1: Start transient pairing
    val m1Fields = if (password == "3939") {
        // state=0x01, method=0x00, flags=0x10 (transient)
        Tlv.encode(
            Tlv.STATE to byteArrayOf(0x01),
            Tlv.METHOD to byteArrayOf(0x00),
            Tlv.FLAGS to byteArrayOf(Tlv.FLAG_TRANSIENT.toByte()),  // Transient-only mode
        )
    } else {
        // Custom password: no transient flag
        Tlv.encode(
            Tlv.STATE to byteArrayOf(0x01),
            Tlv.METHOD to byteArrayOf(0x00),
        )
    }

    // post throws on a non-2xx reply before the TLV is decoded.
    val m2Raw = client.post("/pair-setup", m1Fields, "application/octet-stream")
    val m2 = Tlv.decode(m2Raw)
    throwIfError(m2, "M2")

    // Salt and B are both required to build the SRP session.
    val salt = m2[Tlv.SALT] ?: throw IllegalStateException("M2: missing salt")
    val serverPk = m2[Tlv.PUBLIC_KEY] ?: throw IllegalStateException("M2: missing server public key")

    Log.d("AirPlayPairing", "M2: salt=${salt.size}B, B=${serverPk.size}B")

    // M3: Client proof
    val session = AirPlayPairing.SrpSession(salt, serverPk, password)

    // The public key and proof come from the session built with the password as the SRP secret.
    val m3Fields = Tlv.encode(
        Tlv.STATE to byteArrayOf(0x03),
        Tlv.PUBLIC_KEY to session.clientPublicKey,
        Tlv.PROOF to session.proofM1,
    )

    // A non-2xx reply throws here as in M2.
    val m4Raw = client.post("/pair-setup", m3Fields, "application/octet-stream")
    val m4 = Tlv.decode(m4Raw)
    throwIfError(m4, "M4")

    val serverProof = m4[Tlv.PROOF] ?: throw IllegalStateException("M4: missing proof")
    // Without a matching server proof the session key cannot be trusted, so nothing is returned.
    if (!serverProof.contentEquals(session.proofM2)) {
        throw IllegalStateException("M4: server proof verification failed")
    }

    Log.d("AirPlayPairing", "Transient pair-setup complete")
    // No M5/M6 follows, so no long-term keys are exchanged; the caller gets only the SRP key for
    // pair-verify.
    return session.sessionKey
}
