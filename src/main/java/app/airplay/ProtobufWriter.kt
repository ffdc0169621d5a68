/*
 * Hand-builds protocol-buffers wire-format messages without generated classes. Small writers emit
 * a varint key, then a varint, a single byte or a length-prefixed payload. Each builder writes any
 * nested message into its own stream first. It then adds that message as a length-delimited field
 * of an outer message, which also holds a leading int field and a random uppercase UUID string in
 * field 85. Because of the UUID, output differs from call to call.
 */
package app.airplay

import java.io.ByteArrayOutputStream
import java.util.UUID

object ProtobufWriter {

    /**
     * Writes base-128 groups with the low 7 bits first and the high bit set on every byte but the
     * last, so 300 becomes 0xAC 0x02. Because ushr shifts in zeros, a negative value still ends,
     * after 10 bytes.
     */
    fun encodeVarint(value: Long): ByteArray {
        // The loop emits nothing for zero, so a single 0 byte is returned instead.
        if (value == 0L) return byteArrayOf(0)
        val bos = ByteArrayOutputStream()
        var v = value
        while (v != 0L) {
            var b = (v and 0x7F).toInt()
            v = v ushr 7
            if (v != 0L) {
                b = b or 0x80
            }
            bos.write(b)
        }
        return bos.toByteArray()
    }

    private fun encodeKey(fieldNumber: Int, wireType: Int): ByteArray {
        // For field 85 with wire type 2: 85 shl 3 or 2 = 682, which encodes as 0xAA 0x05.
        val key = (fieldNumber.toLong() shl 3) or wireType.toLong()
        return encodeVarint(key)
    }

    private fun writeIntField(stream: ByteArrayOutputStream, fieldNumber: Int, value: Int) {
        stream.write(encodeKey(fieldNumber, 0))
        // A negative Int widens to a negative Long and so takes 10 bytes.
        stream.write(encodeVarint(value.toLong()))
    }

    private fun writeBoolField(stream: ByteArrayOutputStream, fieldNumber: Int, value: Boolean) {
        stream.write(encodeKey(fieldNumber, 0))
        // The raw byte 0 or 1 is already the one-byte varint for that value.
        stream.write(if (value) 1 else 0)
    }

    private fun writeStringField(stream: ByteArrayOutputStream, fieldNumber: Int, value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        stream.write(encodeKey(fieldNumber, 2))
        // The prefix counts UTF-8 bytes, not characters, so multi-byte characters are sized by
        // their encoded length.
        stream.write(encodeVarint(bytes.size.toLong()))
        stream.write(bytes)
    }

    private fun writeBytesField(stream: ByteArrayOutputStream, fieldNumber: Int, value: ByteArray) {
        stream.write(encodeKey(fieldNumber, 2))
        stream.write(encodeVarint(value.size.toLong()))
        stream.write(value)
    }

    // Device info: field1=15, field85=uuid, field20={...}
    fun buildDeviceInfo(deviceName: String): ByteArray {
        // A new identifier is generated on each call, so repeated device-info messages differ.
        val uuid = UUID.randomUUID().toString().uppercase()

        // Inner fields go in ascending number order; deviceName is the only caller-supplied value
        // and the rest are fixed.
        val inner = ByteArrayOutputStream()
        // field1=deviceName
        writeStringField(inner, 1, deviceName)
        // field2="AirPlayStreamer"
        writeStringField(inner, 2, "AirPlayStreamer")
        // field3="iPhone"
        writeStringField(inner, 3, "iPhone")
        // field4="18G82"
        writeStringField(inner, 4, "18G82")
        // field5="com.apple.TVRemote"
        writeStringField(inner, 5, "com.apple.TVRemote")
        // field6="344.28"
        writeStringField(inner, 6, "344.28")
        // field7=1, field8=108
        writeIntField(inner, 7, 1)
        writeIntField(inner, 8, 108)
        // field9=true, field10=true
        writeBoolField(inner, 9, true)
        writeBoolField(inner, 10, true)
        // field12="com.apple.TVMusic"
        writeStringField(inner, 12, "com.apple.TVMusic")
        // field13=true, field14=true, field15=true
        writeBoolField(inner, 13, true)
        writeBoolField(inner, 14, true)
        writeBoolField(inner, 15, true)
        // field17=2
        writeIntField(inner, 17, 2)
        // field21=1, field22=1
        writeIntField(inner, 21, 1)
        writeIntField(inner, 22, 1)

        // The inner stream must be complete here, because its byte length becomes the prefix of
        // field 20.
        val innerData = inner.toByteArray()

        val out = ByteArrayOutputStream()
        // field1=15
        writeIntField(out, 1, 15)
        // field85=uuid
        writeStringField(out, 85, uuid)
        // field20=inner
        writeBytesField(out, 20, innerData)

        return out.toByteArray()
    }

    // SET_CONNECTION_STATE: field1=38, field85=uuid, field42={field1=2}
    fun buildSetConnectionState(): ByteArray {
        val uuid = UUID.randomUUID().toString().uppercase()

        val inner = ByteArrayOutputStream()
        // Varint field 1 = 2 encodes as the two bytes 0x08 0x02.
        writeIntField(inner, 1, 2)
        val innerData = inner.toByteArray()

        val out = ByteArrayOutputStream()
        // field1=38
        writeIntField(out, 1, 38)
        // field85=uuid
        writeStringField(out, 85, uuid)
        // field42=inner
        writeBytesField(out, 42, innerData)

        return out.toByteArray()
    }

    // CLIENT_UPDATES_CONFIG: field1=16, field85=uuid, field21={field1=true,field2=false,...}
    fun buildClientUpdatesConfig(): ByteArray {
        val uuid = UUID.randomUUID().toString().uppercase()

        val inner = ByteArrayOutputStream()
        // Five booleans in fields 1 to 5, each a one-byte key plus 0 or 1, give ten bytes in all.
        writeBoolField(inner, 1, true)
        writeBoolField(inner, 2, false)
        writeBoolField(inner, 3, true)
        writeBoolField(inner, 4, true)
        writeBoolField(inner, 5, true)
        val innerData = inner.toByteArray()

        val out = ByteArrayOutputStream()
        // field1=16
        writeIntField(out, 1, 16)
        // field85=uuid
        writeStringField(out, 85, uuid)
        // field21=inner
        writeBytesField(out, 21, innerData)

        return out.toByteArray()
    }

    // GET_KEYBOARD_SESSION: field1=24, field85=uuid
    fun buildGetKeyboardSession(): ByteArray {
        val uuid = UUID.randomUUID().toString().uppercase()

        val out = ByteArrayOutputStream()
        // field1=24
        writeIntField(out, 1, 24)
        // field85=uuid
        writeStringField(out, 85, uuid)

        return out.toByteArray()
    }
}
