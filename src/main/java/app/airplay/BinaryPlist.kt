/*
 * Encodes maps and lists into binary property lists, and decodes such files back into maps, lists,
 * strings, byte arrays, longs and booleans. Encoding runs in two passes. PlistValueBuilder
 * flattens the value tree into one object list where each index is an object ref. buildFile then
 * serializes each entry, records its absolute byte offset, and appends the offset table and the
 * 32-byte trailer. Decoding reads the trailer first, checks its widths and counts against the
 * buffer size, loads the offset table, and then reads objects recursively from the root ref,
 * caching each decoded object by ref.
 */
package app.airplay

import java.io.ByteArrayOutputStream

/**
 * Binary plist (bplist00) codec.
 *
 * The encoder handles dicts, arrays, ASCII strings, data, non-negative and negative
 * integers, and booleans. Integers use the smallest fitting int marker (1/2/4 bytes
 * for non-negative values, 8 bytes otherwise). Object refs are written as 1 byte
 * when there are fewer than 256 objects, else 2 bytes; offsets use 1, 2 or 4 bytes.
 *
 * The decoder additionally reads UTF-16BE strings and accepts offset and ref widths
 * from 1 to 8 bytes. Duplicate dict keys: the last one wins.
 *
 * Nesting is bounded at [MAX_DEPTH] so a plist with cyclic nested refs throws
 * instead of overflowing the stack.
 */
object BinaryPlist {
    /**
     * Written at file offset 0; its length is also the position of the first object, so every
     * object offset is at least 8.
     */
    private val HEADER = "bplist00".toByteArray(Charsets.US_ASCII)
    /**
     * The root is read at depth 0 and each array or dict level adds one, so at most 128 levels are
     * accepted.
     */
    private const val MAX_DEPTH = 128

    /** Encode [map] as a complete, minimal binary plist (root is a dict). */
    fun encodeDict(map: Map<String, Any?>): ByteArray {
        val builder = PlistValueBuilder()
        // Children are added before their parent, so the root collection is always the last object
        // and rootRef equals objects.size - 1.
        val rootRef = builder.addObject(map)
        return buildFile(builder.objects, rootRef)
    }

    /** Encode [list] as a complete binary plist (root is an array). */
    fun encodeArray(list: List<Any?>): ByteArray {
        val builder = PlistValueBuilder()
        val rootRef = builder.addObject(list)
        return buildFile(builder.objects, rootRef)
    }

    // ── Building ────────────────────────────────────────────────────────

    private data class DictObj(val keyIndices: List<Int>, val valIndices: List<Int>)

    /**
     * A list in the flat object table, holding the object indices of its elements in order.
     */
    private data class ArrayObj(val elementIndices: List<Int>)

    /**
     * Flattens a value tree into [objects]; the position of each entry is the ref the file uses
     * for it.
     */
    private class PlistValueBuilder {
        /**
         * Equal values are not merged, so a string used twice becomes two separate objects.
         */
        val objects = mutableListOf<Any?>()

        /**
         * Refs are assigned post-order; e.g. mapOf("a" to 1) yields objects ["a", 1L, DictObj([0],
         * [1])] and returns 2.
         */
        fun addObject(value: Any?): Int {
            return when (value) {
                is Map<*, *> -> {
                    val keys = mutableListOf<Int>()
                    val values = mutableListOf<Int>()
                    for ((k, v) in value) {
                        // A non-String key fails this cast with ClassCastException before any
                        // bytes are written.
                        keys.add(addObject(k as String))
                        values.add(addObject(v))
                    }
                    // The ref is taken only after the members are added, so a collection's index
                    // is higher than those of its members.
                    val ref = objects.size
                    objects.add(DictObj(keys, values))
                    ref
                }
                is List<*> -> {
                    val elements = value.map { addObject(it) }
                    val ref = objects.size
                    objects.add(ArrayObj(elements))
                    ref
                }
                // Ints are stored as Longs so the writer only has to handle one integer type.
                is Int -> {
                    val ref = objects.size
                    objects.add(value.toLong())
                    ref
                }
                // Anything else is stored as-is; unsupported types are rejected when the file is built.
                else -> {
                    val ref = objects.size
                    objects.add(value)
                    ref
                }
            }
        }
    }

    private fun buildFile(objects: List<Any?>, rootRef: Int): ByteArray {
        val numObjects = objects.size
        // One byte addresses refs 0 to 255, which is enough when there are fewer than 256 objects;
        // otherwise two bytes are used.
        val refSize = if (numObjects < 256) 1 else 2

        val objectData = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()

        for (obj in objects) {
            // The trailer and offset table hold absolute file positions, so the header length is
            // added to the position inside objectData; the first object is at 8.
            offsets.add(HEADER.size + objectData.size())
            when (obj) {
                is DictObj -> writeDict(objectData, obj.keyIndices.size, obj.keyIndices, obj.valIndices, refSize)
                is ArrayObj -> writeArray(objectData, obj.elementIndices, refSize)
                is String -> writeString(objectData, obj)
                is ByteArray -> writeData(objectData, obj)
                is Boolean -> writeBoolean(objectData, obj)
                is Long -> writeInt(objectData, obj)
                else -> throw IllegalArgumentException("Unsupported plist type: ${obj!!::class}")
            }
        }

        val result = ByteArrayOutputStream()
        result.write(HEADER)
        result.write(objectData.toByteArray())
        // The offset table follows the last object directly, and the trailer records where it
        // begins.
        val offsetTableStart = HEADER.size + objectData.size()

        // The offset width is picked from the largest offset; e.g. if the last object begins at
        // 300, every table entry takes 2 bytes.
        val maxOffset = offsets.maxOrNull() ?: 0
        val offsetSize = when {
            maxOffset < 256 -> 1
            maxOffset < 65536 -> 2
            else -> 4
        }

        for (offset in offsets) {
            writeRef(result, offset, offsetSize)
        }

        // After the six zero bytes come the offset width, the ref width, and then the object
        // count, root ref and table start as 8-byte big-endian values, which decode reads back
        // from the last 32 bytes.
        val trailer = ByteArray(32)
        // bytes 0-5: unused (zero)
        trailer[6] = offsetSize.toByte()
        trailer[7] = refSize.toByte()
        putLongBE(trailer, 8, numObjects.toLong())
        putLongBE(trailer, 16, rootRef.toLong())
        putLongBE(trailer, 24, offsetTableStart.toLong())
        result.write(trailer)

        return result.toByteArray()
    }

    private fun writeBoolean(out: ByteArrayOutputStream, value: Boolean) {
        // These are the same singleton markers that readObject maps back to false and true.
        out.write(if (value) 0x09 else 0x08)
    }

    /**
     * The marker's low nibble is log2 of the byte count, followed by that many big-endian bytes;
     * e.g. 300 becomes 0x11 0x01 0x2C.
     */
    private fun writeInt(out: ByteArrayOutputStream, value: Long) {
        when {
            value in 0..0xFF -> {
                out.write(0x10) // 1-byte uint
                out.write(value.toInt())
            }
            value in 0..0xFFFF -> {
                out.write(0x11) // 2-byte uint
                out.write((value shr 8).toInt() and 0xFF)
                out.write(value.toInt() and 0xFF)
            }
            value in 0..0xFFFFFFFFL -> {
                out.write(0x12) // 4-byte uint
                out.write((value shr 24).toInt() and 0xFF)
                out.write((value shr 16).toInt() and 0xFF)
                out.write((value shr 8).toInt() and 0xFF)
                out.write(value.toInt() and 0xFF)
            }
            else -> {
                // Negative values and values above 0xFFFFFFFF take all 8 bytes in two's
                // complement; e.g. -1 becomes 0x13 followed by eight 0xFF bytes.
                out.write(0x13) // 8-byte int
                for (i in 7 downTo 0) {
                    out.write((value shr (i * 8)).toInt() and 0xFF)
                }
            }
        }
    }

    private fun writeString(out: ByteArrayOutputStream, value: String) {
        val bytes = value.toByteArray(Charsets.US_ASCII)
        writeTagCount(out, 0x50, bytes.size)
        out.write(bytes)
    }

    private fun writeData(out: ByteArrayOutputStream, value: ByteArray) {
        writeTagCount(out, 0x40, value.size)
        out.write(value)
    }

    private fun writeDict(
        out: ByteArrayOutputStream,
        count: Int,
        keyRefs: List<Int>,
        valueRefs: List<Int>,
        refSize: Int,
    ) {
        // The count is followed by all key refs and then all value refs in the same order, so
        // readObject finds the value ref of entry i at position count + i.
        writeTagCount(out, 0xD0, count)
        for (ref in keyRefs) writeRef(out, ref, refSize)
        for (ref in valueRefs) writeRef(out, ref, refSize)
    }

    private fun writeArray(out: ByteArrayOutputStream, elements: List<Int>, refSize: Int) {
        writeTagCount(out, 0xA0, elements.size)
        for (ref in elements) writeRef(out, ref, refSize)
    }

    /**
     * Counts below 15 fit in the marker's low nibble. The nibble 15 means an int object with the
     * real count follows; e.g. 20 bytes of data give 0x4F 0x10 0x14.
     */
    private fun writeTagCount(out: ByteArrayOutputStream, tag: Int, count: Int) {
        if (count < 0x0F) {
            out.write(tag or count)
        } else {
            out.write(tag or 0x0F)
            when {
                count < 256 -> {
                    out.write(0x10)
                    out.write(count)
                }
                count < 65536 -> {
                    out.write(0x11)
                    out.write((count shr 8) and 0xFF)
                    out.write(count and 0xFF)
                }
                else -> {
                    out.write(0x12)
                    out.write((count shr 24) and 0xFF)
                    out.write((count shr 16) and 0xFF)
                    out.write((count shr 8) and 0xFF)
                    out.write(count and 0xFF)
                }
            }
        }
    }

    /**
     * Writes big-endian fields for both object refs and offset-table entries; the callers pass
     * widths of 1, 2 or 4.
     */
    private fun writeRef(out: ByteArrayOutputStream, ref: Int, refSize: Int) {
        when (refSize) {
            1 -> out.write(ref and 0xFF)
            2 -> {
                out.write((ref shr 8) and 0xFF)
                out.write(ref and 0xFF)
            }
            4 -> {
                out.write((ref shr 24) and 0xFF)
                out.write((ref shr 16) and 0xFF)
                out.write((ref shr 8) and 0xFF)
                out.write(ref and 0xFF)
            }
        }
    }

    private fun putLongBE(out: ByteArray, offset: Int, value: Long) {
        for (i in 0 until 8) {
            // The least significant byte goes to out[offset + 7], which makes the stored value
            // big-endian.
            out[offset + 7 - i] = ((value shr (i * 8)) and 0xFF).toByte()
        }
    }

    // ── Parsing ─────────────────────────────────────────────────────────

    /** Decode a complete binary plist (root is a dict) into a string-keyed map. */
    fun decodeDict(data: ByteArray): Map<String, Any> =
        decode(data) as? Map<String, Any>
            ?: throw IllegalStateException("Top-level plist object is not a dictionary")

    /** Decode a complete binary plist (root may be any object). */
    fun decode(data: ByteArray): Any {
        // 40 bytes is the 8-byte header plus the 32-byte trailer.
        require(data.size >= 40) { "Binary plist too small: ${data.size} bytes" }
        val magic = String(data, 0, 8, Charsets.US_ASCII)
        require(magic == "bplist00") { "Not a binary plist: header=$magic" }

        // The trailer takes the final 32 bytes; its start also bounds the offset table and every
        // object offset checked below.
        val trailer = data.size - 32
        val offsetSize = data[trailer + 6].toInt() and 0xFF
        val refSize = data[trailer + 7].toInt() and 0xFF
        val numObjects = readLong(data, trailer + 8)
        val rootRef = readLong(data, trailer + 16)
        val offsetTableStart = readLong(data, trailer + 24)

        // Bounds-check against the count we are about to allocate IntArray(numObjects).
        require(offsetSize in 1..8) { "Bad plist offsetSize: $offsetSize" }
        require(refSize in 1..8) { "Bad plist refSize: $refSize" }
        // Capping the count at the trailer position keeps the IntArray allocation in proportion to
        // the input size and makes the toInt() below lossless.
        require(numObjects in 1..trailer.toLong()) { "Bad plist object count: $numObjects" }
        require(rootRef in 0 until numObjects) { "Bad plist top object: $rootRef" }
        // The whole offset table must lie between the header and the trailer; e.g. 3 objects with
        // 2-byte offsets need 6 bytes that end at or before the trailer start.
        require(offsetTableStart >= HEADER.size &&
            offsetTableStart + numObjects * offsetSize <= trailer
        ) { "Bad plist offset table: $offsetTableStart" }

        val n = numObjects.toInt()
        val tableStart = offsetTableStart.toInt()
        val objectOffsets = IntArray(n)
        for (i in 0 until n) {
            val off = readUInt(data, tableStart + i * offsetSize, offsetSize)
            // An offset pointing into the header or the trailer is rejected before any object is
            // read.
            require(off in HEADER.size until trailer) { "Bad plist object offset: $off" }
            objectOffsets[i] = off
        }

        // Each decode call gets a fresh cache, and reading starts at depth 0 from the root
        // object's offset.
        return readObject(data, objectOffsets, objectOffsets[rootRef.toInt()], refSize, depth = 0, decoded = HashMap())
    }

    private fun readObject(
        data: ByteArray,
        offsets: IntArray,
        objOffset: Int,
        refSize: Int,
        depth: Int,
        // Objects already read, by ref, so one that several collections share is decoded once.
        decoded: HashMap<Int, Any>,
    ): Any {
        // Each array or dict level adds one to depth, so a ref back to an ancestor reaches this
        // limit instead of recursing forever; an object enters [decoded] only once read whole.
        require(depth < MAX_DEPTH) { "Plist nesting too deep (cycle?)" }
        // A member of an array or dict, read once per ref.
        fun member(ref: Int) = decoded.getOrPut(ref) { readObject(data, offsets, offsets[ref], refSize, depth + 1, decoded) }
        // The high nibble selects the type and the low nibble holds a size or count; e.g. 0xD3 is
        // a dict with three entries.
        val marker = data[objOffset].toInt() and 0xFF
        return when (marker and 0xF0) {
            0x00 -> when (marker) {
                0x08 -> false
                0x09 -> true
                else -> throw IllegalStateException(
                    "Unknown singleton: 0x${marker.toString(16)}",
                )
            }

            0x10 -> {
                // The low nibble is log2 of the byte count, so 0x12 reads 4 bytes. An 8-byte value
                // fills the whole Long and so comes back signed, matching writeInt's negative
                // encoding.
                val nbytes = 1 shl (marker and 0x0F)
                var value = 0L
                for (i in 0 until nbytes) {
                    value = (value shl 8) or (data[objOffset + 1 + i].toLong() and 0xFF)
                }
                value
            }

            0x40 -> {
                val (count, headerLen) = readCountAndOffset(data, objOffset)
                // The bytes are copied out, so the returned array does not share storage with the
                // input.
                data.copyOfRange(objOffset + headerLen, objOffset + headerLen + count)
            }

            0x50 -> {
                val (count, headerLen) = readCountAndOffset(data, objOffset)
                String(data, objOffset + headerLen, count, Charsets.US_ASCII)
            }

            0x60 -> {
                val (count, headerLen) = readCountAndOffset(data, objOffset)
                // For this type the count is in UTF-16 code units of two bytes each, so it is
                // doubled to get the byte length.
                String(data, objOffset + headerLen, count * 2, Charsets.UTF_16BE)
            }

            0xA0 -> {
                val (count, headerLen) = readCountAndOffset(data, objOffset)
                // The member refs start right after the marker and any extended count.
                val refOffset = objOffset + headerLen
                (0 until count).map { i ->
                    val ref = readUInt(data, refOffset + i * refSize, refSize)
                    require(ref in offsets.indices) { "Bad plist array ref: $ref" }
                    member(ref)
                }
            }

            0xD0 -> {
                val (count, headerLen) = readCountAndOffset(data, objOffset)
                val refOffset = objOffset + headerLen
                val dict = mutableMapOf<String, Any>()
                for (i in 0 until count) {
                    val keyRef = readUInt(data, refOffset + i * refSize, refSize)
                    // Value refs follow all key refs, so the value ref for entry i is count refs
                    // after its key ref.
                    val valueRef = readUInt(data, refOffset + (count + i) * refSize, refSize)
                    require(keyRef in offsets.indices) { "Bad plist dict key ref: $keyRef" }
                    require(valueRef in offsets.indices) { "Bad plist dict value ref: $valueRef" }

                    val key = member(keyRef) as? String
                        ?: throw IllegalStateException("Dict key at ref $keyRef is not a string")
                    val value = member(valueRef)
                    dict[key] = value // last duplicate wins
                }
                dict
            }

            else -> throw IllegalStateException(
                "Unsupported plist object type: 0x${marker.toString(16)} at offset $objOffset",
            )
        }
    }

    /**
     * Read the count and header length of a collection object (dict/array/data/string).
     * Returns (count, bytes consumed by the marker byte + extended-count prefix).
     */
    private fun readCountAndOffset(data: ByteArray, objOffset: Int): Pair<Int, Int> {
        // The marker's low nibble; 15 means the real count follows as an int object.
        val inline = data[objOffset].toInt() and 0xFF and 0x0F
        if (inline < 0x0F) return Pair(inline, 1)

        val intSizeMarker = data[objOffset + 1].toInt() and 0xFF
        // The int marker's low nibble n gives 2^n count bytes; e.g. 0x11 followed by 0x01 0x00
        // gives a count of 256 and a header length of 4.
        val intNbytes = 1 shl (intSizeMarker and 0x0F)
        var count = 0
        for (i in 0 until intNbytes) {
            count = (count shl 8) or (data[objOffset + 2 + i].toInt() and 0xFF)
        }
        return Pair(count, 2 + intNbytes)
    }

    /**
     * Reads 8 bytes big-endian; used for the trailer's count, root ref and table start.
     */
    private fun readLong(data: ByteArray, offset: Int): Long {
        var result = 0L
        for (i in 0 until 8) {
            result = (result shl 8) or (data[offset + i].toLong() and 0xFF)
        }
        return result
    }

    /**
     * Reads size bytes big-endian; used for offset-table entries and for the refs inside arrays
     * and dicts.
     */
    private fun readUInt(data: ByteArray, offset: Int, size: Int): Int {
        var result = 0
        for (i in 0 until size) {
            result = (result shl 8) or (data[offset + i].toInt() and 0xFF)
        }
        return result
    }
}
