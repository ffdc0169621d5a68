/*
 * Wraps BouncyCastle primitives. HKDF over SHA-512 derives key bytes of a requested length from
 * input keying material, with the salt and info strings UTF-8 encoded, and ChaCha20-Poly1305 with
 * a 128-bit tag seals and opens data bound to associated data. nonceFromCounter builds the 12-byte
 * nonce that cipher takes from a counter.
 */
package app.airplay

import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter

object AeadCrypto {
    fun deriveKey(ikm: ByteArray, salt: String, info: String, size: Int): ByteArray {
        val deriver = HKDFBytesGenerator(SHA512Digest())
        deriver.init(
            HKDFParameters(
                ikm,
                salt.toByteArray(Charsets.UTF_8),
                info.toByteArray(Charsets.UTF_8),
            ),
        )
        return ByteArray(size).also { deriver.generateBytes(it, 0, size) }
    }

    fun encrypt(key: ByteArray, nonce: ByteArray, aad: ByteArray, plaintext: ByteArray): ByteArray {
        val aead = ChaCha20Poly1305()
        aead.init(true, AEADParameters(KeyParameter(key), 128, nonce, aad))
        val output = ByteArray(aead.getOutputSize(plaintext.size))
        val written = aead.processBytes(plaintext, 0, plaintext.size, output, 0)
        // Encrypted output is the plaintext length plus the 16-byte tag that doFinal appends after
        // the ciphertext, and copyOf trims the buffer to the bytes actually written.
        return output.copyOf(written + aead.doFinal(output, written))
    }

    fun decrypt(key: ByteArray, nonce: ByteArray, aad: ByteArray, ciphertext: ByteArray): ByteArray {
        val aead = ChaCha20Poly1305()
        aead.init(false, AEADParameters(KeyParameter(key), 128, nonce, aad))
        val output = ByteArray(aead.getOutputSize(ciphertext.size))
        val written = aead.processBytes(ciphertext, 0, ciphertext.size, output, 0)
        // doFinal checks the tag against the key, nonce and aad, and throws
        // InvalidCipherTextException on a mismatch, so no plaintext is returned unless the check
        // passes.
        return output.copyOf(written + aead.doFinal(output, written))
    }

    // 12-byte nonce: four zero bytes followed by the counter in little-endian order.
    fun nonceFromCounter(counter: Long): ByteArray = ByteArray(12).also { nonce: ByteArray ->
        for (byteIndex in 0..7) {
            // With counter 0x0102, byte 4 is 0x02, byte 5 is 0x01 and the rest stay zero; ushr
            // makes a negative counter keep all its two's-complement bytes.
            nonce[4 + byteIndex] = ((counter ushr (8 * byteIndex)) and 0xFF).toByte()
        }
    }
}
