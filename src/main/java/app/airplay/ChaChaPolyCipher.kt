/*
 * Encrypts and authenticates one buffer with ChaCha20 and Poly1305 using Bouncy Castle's
 * 8-byte-nonce ChaCha engine. The first keystream block supplies a one-time MAC key, and the rest
 * of the stream encrypts the plaintext. The tag covers padded AAD, then padded ciphertext, then
 * both lengths. seal returns the ciphertext followed by the 16-byte tag.
 */
package app.airplay

import org.bouncycastle.crypto.engines.ChaChaEngine
import org.bouncycastle.crypto.macs.Poly1305
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

/**
 * Minimal ChaCha20-Poly1305 construction for AirPlay audio packets:
 * key = 32 bytes, nonce = 8 bytes, AAD = header slice.
 */
internal object ChaChaPolyCipher {
    fun seal(key: ByteArray, nonce: ByteArray, aad: ByteArray, plaintext: ByteArray): ByteArray {
        require(key.size == 32) { "audio key must be 32 bytes" }
        require(nonce.size == 8) { "audio nonce must be 8 bytes" }

        val engine = ChaChaEngine()
        engine.init(true, ParametersWithIV(KeyParameter(key), nonce))

        // Generate Poly1305 key from the keystream (counter=0).
        val poly1305KeyBlock = ByteArray(64)
        // Encrypting 64 zero bytes yields keystream block 0. Consuming the whole block makes the
        // plaintext start at block 1, although only 32 bytes become the key.
        engine.processBytes(ByteArray(64), 0, 64, poly1305KeyBlock, 0)
        val polyKey = poly1305KeyBlock.copyOf(32)

        // Encrypt plaintext (counter advances to 1).
        val ciphertext = ByteArray(plaintext.size)
        engine.processBytes(plaintext, 0, plaintext.size, ciphertext, 0)

        // Compute Poly1305 MAC over padded AAD || padded ciphertext.
        val mac = Poly1305()
        mac.init(KeyParameter(polyKey))
        updateWithPadding(mac, aad)
        updateWithPadding(mac, ciphertext)
        // Both lengths are 64-bit little-endian, so 12 AAD bytes give 0C followed by seven zero
        // bytes.
        val lenBlock = ByteArray(16)
        putLongLE(lenBlock, 0, aad.size.toLong())
        putLongLE(lenBlock, 8, ciphertext.size.toLong())
        mac.update(lenBlock, 0, 16)
        val tag = ByteArray(16)
        mac.doFinal(tag, 0)

        // The output is plaintext.size + 16 bytes.
        return ciphertext + tag
    }

    /**
     * Pads with zeros to a 16-byte boundary, so 20 bytes get 12 zeros and empty data adds nothing.
     */
    private fun updateWithPadding(mac: Poly1305, data: ByteArray) {
        if (data.isNotEmpty()) {
            mac.update(data, 0, data.size)
        }
        val remainder = data.size % 16
        if (remainder != 0) {
            mac.update(ByteArray(16 - remainder), 0, 16 - remainder)
        }
    }

    private fun putLongLE(dst: ByteArray, offset: Int, value: Long) {
        for (i in 0 until 8) {
            dst[offset + i] = ((value ushr (8 * i)) and 0xFF).toByte()
        }
    }
}
