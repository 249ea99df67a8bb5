/*
 * Converts SessionInfo to and from kotlinx.serialization's structured form with fifteen indexed
 * elements. The descriptor's serial name and element names come from a packed string table:
 * decodeTable unpacks it once when the object initializes, and decodeString deciphers single
 * entries and caches them. deserialize reads elements either sequentially or by index and records
 * each read element in a bitmask, which it hands to SessionInfo's constructor. serialize wraps
 * SessionInfo.writeSelf in beginStructure and endStructure. The file-level suppression lets this
 * code reach members that the serialization library keeps internal.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.codeWithMe.config

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * The opt-in is required because GeneratedSerializer and PluginGeneratedSerialDescriptor belong to
 * the library's internal API.
 */
@OptIn(InternalSerializationApi::class)
public object SessionInfoSerializer : GeneratedSerializer<SessionInfo> {

  /**
   * Every decodeString call passes only the low 32 bits of this value, through toInt(), as its
   * obfArg.
   */
  private const val SEED: Long = 88647038299763L

  // Per-position keys used when unpacking the string table.
  private val tableKeys: IntArray = intArrayOf(12, 75, 103, 5, 98, 105, 33)

  // Substitution table indexed by the first character of an encoded string.
  private val shifts: IntArray = intArrayOf(
      232, 141, 202, 176, 224, 15, 200, 80, 44, 106,
      248, 196, 102, 175, 145, 28, 135, 220, 109, 179,
      110, 108, 104, 86, 207, 67, 163, 53, 171, 40,
      204, 22, 158, 195, 49, 129, 77, 61, 197, 87,
      151, 70, 184, 255, 32, 96, 230, 3, 187, 116,
      23, 16, 206, 123, 21, 12, 128, 58, 14, 11,
      189, 83, 112, 190, 226, 117, 165, 121, 139, 182,
      193, 25, 241, 82, 39, 134, 24, 69, 114, 178,
      95, 45, 75, 132, 73, 0, 180, 6, 238, 59,
      37, 199, 211, 148, 239, 126, 98, 147, 127, 9,
      191, 66, 100, 168, 27, 17, 55, 92, 72, 177,
      183, 81, 54, 88, 124, 4, 74, 234, 26, 105,
      167, 208, 251, 194, 79, 144, 209, 170, 166, 1,
      97, 212, 43, 225, 203, 142, 216, 246, 57, 235,
      90, 236, 78, 243, 254, 60, 122, 227, 233, 169,
      160, 89, 245, 46, 63, 161, 76, 10, 210, 118,
      222, 146, 42, 198, 119, 91, 56, 217, 154, 5,
      219, 20, 47, 133, 130, 152, 115, 99, 13, 155,
      71, 103, 120, 215, 35, 153, 33, 131, 172, 252,
      93, 38, 249, 113, 186, 162, 157, 64, 174, 41,
      223, 50, 2, 65, 101, 7, 244, 237, 164, 136,
      111, 94, 30, 188, 228, 51, 140, 231, 36, 34,
      213, 159, 214, 247, 149, 31, 192, 253, 68, 19,
      156, 221, 185, 85, 201, 181, 173, 84, 125, 138,
      18, 240, 8, 107, 62, 205, 137, 52, 143, 242,
      229, 150, 48, 250, 29, 218,
  )

  /**
   * Kotlin initializes object properties in declaration order, so tableKeys must be declared above
   * this line, or decodeTable would run before tableKeys is set; descriptor further down depends
   * on this table and on stringCache existing.
   */
  private val decodedStrings: Array<String?> = decodeTable()

  /**
   * Uses the same 19 slots and slot index as decodedStrings, and null means the slot has not been
   * deciphered yet.
   */
  private val stringCache: Array<String?> = arrayOfNulls(19)

  // Unpacks the encoded string table: each part is prefixed by its length.
  private fun decodeTable(): Array<String?> {
    val table: Array<String?> = arrayOfNulls(19)
    var count = 0
    var blob = ""
    var length = blob.length
    // Holds the length of the entry being read: the first entry's length is fixed here, and each
    // later length is read from the character that precedes that entry.
    var chunk = 7
    // Starts at -1 because the loop increments pos before it reads, and that same increment steps
    // over each length character after the first entry.
    var pos = -1
    // Combined with tableKeys per character; the first blob uses 46, and the second blob switches
    // to 43.
    var key = 46
    var lastBlob = false
    while (true) {
      pos++
      val chars: CharArray = blob.substring(pos, pos + chunk).toCharArray()
      var i = 0
      do {
        // Each character is XORed with key xor tableKeys[i % 7], so the mask repeats every seven
        // characters; for example, with key 46 the character at i = 8 uses tableKeys[1] = 75, and
        // 46 xor 75 = 101.
        chars[i] = (chars[i].code xor (key xor tableKeys[i % 7])).toChar()
        i++
      } while (i < chars.size)
      // count is not reset between the two blobs, so entries from both fill the table in order.
      table[count++] = String(chars).intern()
      pos += chunk
      // After the entry, pos points at the next length character if one remains; otherwise the
      // current blob is finished.
      if (pos < length) {
        chunk = blob[pos].code
        continue
      }
      // The loop stops only after the second blob is exhausted.
      if (lastBlob) {
        break
      }
      blob = ""
      length = blob.length
      // The second blob gets its own fixed first-entry length and key.
      chunk = 12
      pos = -1
      key = 43
      lastBlob = true
    }
    return table
  }

  // Decodes and caches one entry of the string table.
  private fun decodeString(
    idx: Int,
    index: Int,
    obfArg: Int,
  ): String {
    // The masked value selects the slot in both decodedStrings and stringCache, so idx xor obfArg
    // xor 0x4b17 must fall in 0..18 or the array access throws.
    val hash: Int = (idx xor obfArg xor 0x4b17) and 0xFFFF
    // The cache is keyed only by slot, so index and obfArg affect the result only on the first
    // call for that slot.
    if (stringCache[hash] == null) {
      val dchars: CharArray = decodedStrings[hash]!!.toCharArray()
      // The low byte of the first encoded character picks the shift from the substitution table.
      val shift: Int = shifts[dchars[0].code and 0xff]
      // The low byte of mixed seeds the key for even positions and the second byte seeds the key
      // for odd positions, each reduced by shift modulo 256; for example, a low byte of 10 with
      // shift 30 gives -20, which wraps to 236.
      val mixed: Int = index xor obfArg
      var key: Int = (mixed and 0xff) - shift
      key = if (key < 0) key + 256 else key
      var keyHi: Int = ((mixed and 0xffff) ushr 8) - shift
      keyHi = if (keyHi < 0) keyHi + 256 else keyHi
      // Each running key is rotated right by 3 within 8 bits and then XORed with the character
      // just decoded, so every output character depends on all earlier characters of the same
      // parity; for example, 236 rotates to 157 before that XOR.
      for (i in dchars.indices) {
        if (i % 2 == 0) {
          dchars[i] = (dchars[i].code xor key).toChar()
          key = (((key ushr 3) or (key shl 5)) xor dchars[i].code) and 0xff
        } else {
          dchars[i] = (dchars[i].code xor keyHi).toChar()
          keyHi = (((keyHi ushr 3) or (keyHi shl 5)) xor dchars[i].code) and 0xff
        }
      }
      stringCache[hash] = String(dchars).intern()
    }
    return stringCache[hash]!!
  }

  /**
   * Builds the serial name and then adds fifteen elements in index order. The boolean on each
   * addElement is isOptional, true for elements 2, 3, 8, 10, 11, 13 and 14, and these indices must
   * match childSerializers and the element numbers used in deserialize.
   */
  public override val descriptor: SerialDescriptor =
      PluginGeneratedSerialDescriptor(decodeString(-1086701370 - 7007, -1086701370 - -5776, SEED.toInt()), this, 15).apply {
        addElement(decodeString(-1086701370 - 7014, -1086701370 - -4603, SEED.toInt()), false)
        addElement(decodeString(-1086701370 - 7013, 1086701370 - 9190, SEED.toInt()), false)
        addElement(decodeString(-1086701370 - 7012, 1086701370 - 14439, SEED.toInt()), true)
        addElement(decodeString(-1086701370 - 7011, 1086701370 + 5571, SEED.toInt()), true)
        addElement(decodeString(-1086701370 - 7002, -1086701370 - 8840, SEED.toInt()), false)
        addElement(decodeString(-1086701370 - 7001, -1086701370 - 12047, SEED.toInt()), false)
        addElement(decodeString(-1086701370 - 7000, -1086701370 - 11103, SEED.toInt()), false)
        addElement(decodeString(-1086701370 - 6999, -1086701370 - -9205, SEED.toInt()), false)
        addElement(decodeString(-1086701370 - 7006, 1086701370 + 15291, SEED.toInt()), true)
        addElement(decodeString(-1086701370 - 7005, 1086701370 - 2678, SEED.toInt()), false)
        addElement(decodeString(-1086701370 - 7004, 1086701370 + 9457, SEED.toInt()), true)
        addElement(decodeString(-1086701370 - 7003, -1086701370 - 9196, SEED.toInt()), true)
        addElement(decodeString(-1086701370 - 6994, 1086701370 - 271, SEED.toInt()), false)
        addElement(decodeString(-1086701370 - 6993, -1086701370 - -243, SEED.toInt()), true)
        addElement(decodeString(-1086701370 - 6992, -1086701370 - -5080, SEED.toInt()), true)
      }

  /**
   * Returns one serializer per element in descriptor order, and the nullable wrappers sit exactly
   * on the indices the descriptor marks optional.
   */
  public override fun childSerializers(): Array<KSerializer<*>> =
      arrayOf<KSerializer<*>>(String.serializer(), String.serializer(), String.serializer().nullable,
              String.serializer().nullable, String.serializer(), String.serializer(), String.serializer(),
              String.serializer(), SessionOptionsSerializer.nullable, ListSerializer(String.serializer()),
              String.serializer().nullable, ConnectionModeSerializer.nullable, SetSerializer(ConnectionFlag.serializer()),
              String.serializer().nullable, String.serializer().nullable)

  /**
   * Collects each element into a local variable and builds SessionInfo only after the whole
   * structure has been consumed.
   */
  public override fun deserialize(decoder: Decoder): SessionInfo {
    var readNext = true
    // Bit n is set once element n has been read; for example, a record holding only elements 0 and
    // 2 leaves 0x5.
    var seenMask = 0
    var element0: String? = null
    var element1: String? = null
    var name: String? = null
    var description: String? = null
    var element4: String? = null
    var element5: String? = null
    var element6: String? = null
    var element7: String? = null
    var element8: SessionOptions? = null
    var items: List<String>? = null
    var element10: String? = null
    var element11: ConnectionMode? = null
    var element12: Set<ConnectionFlag>? = null
    var element13: String? = null
    var element14: String? = null
    // Every element read must happen between this call and endStructure, using the same
    // descriptor.
    val compositeDecoder: CompositeDecoder = decoder.beginStructure(descriptor)
    // When the format reports sequential decoding, all fifteen elements are read in index order,
    // so the mask always ends as 0x7FFF.
    if (compositeDecoder.decodeSequentially()) {
      element0 = compositeDecoder.decodeStringElement(descriptor, 0)
      seenMask = seenMask or 0x1
      element1 = compositeDecoder.decodeStringElement(descriptor, 1)
      seenMask = seenMask or 0x2
      // Passes the current local, still null at this point, as the previous value the decoder may
      // merge into.
      name = compositeDecoder.decodeNullableSerializableElement(descriptor, 2, String.serializer(), name)
      seenMask = seenMask or 0x4
      description = compositeDecoder.decodeNullableSerializableElement(descriptor, 3, String.serializer(), description)
      seenMask = seenMask or 0x8
      element4 = compositeDecoder.decodeStringElement(descriptor, 4)
      seenMask = seenMask or 0x10
      element5 = compositeDecoder.decodeStringElement(descriptor, 5)
      seenMask = seenMask or 0x20
      element6 = compositeDecoder.decodeStringElement(descriptor, 6)
      seenMask = seenMask or 0x40
      element7 = compositeDecoder.decodeStringElement(descriptor, 7)
      seenMask = seenMask or 0x80
      element8 = compositeDecoder.decodeNullableSerializableElement(descriptor, 8, SessionOptionsSerializer, element8)
      seenMask = seenMask or 0x100
      items = compositeDecoder.decodeSerializableElement(descriptor, 9, ListSerializer(String.serializer()), items)
      seenMask = seenMask or 0x200
      element10 = compositeDecoder.decodeNullableSerializableElement(descriptor, 10, String.serializer(), element10)
      seenMask = seenMask or 0x400
      element11 = compositeDecoder.decodeNullableSerializableElement(descriptor, 11, ConnectionModeSerializer, element11)
      seenMask = seenMask or 0x800
      element12 = compositeDecoder.decodeSerializableElement(descriptor, 12, SetSerializer(ConnectionFlag.serializer()),
          element12)
      seenMask = seenMask or 0x1000
      element13 = compositeDecoder.decodeNullableSerializableElement(descriptor, 13, String.serializer(), element13)
      seenMask = seenMask or 0x2000
      element14 = compositeDecoder.decodeNullableSerializableElement(descriptor, 14, String.serializer(), element14)
      seenMask = seenMask or 0x4000
    } else {
      // Loops until DECODE_DONE, accepting elements in any order; a repeated index overwrites the
      // earlier value, and the collection elements receive that earlier value as their previous
      // value.
      while (readNext) {
        when (val index = compositeDecoder.decodeElementIndex(descriptor)) {
          // Ending the loop is the only way out other than an exception.
          CompositeDecoder.DECODE_DONE -> readNext = false
          0 -> {
            element0 = compositeDecoder.decodeStringElement(descriptor, 0)
            seenMask = seenMask or 0x1
          }
          1 -> {
            element1 = compositeDecoder.decodeStringElement(descriptor, 1)
            seenMask = seenMask or 0x2
          }
          2 -> {
            name = compositeDecoder.decodeNullableSerializableElement(descriptor, 2, String.serializer(), name)
            seenMask = seenMask or 0x4
          }
          3 -> {
            description = compositeDecoder.decodeNullableSerializableElement(descriptor, 3, String.serializer(), description)
            seenMask = seenMask or 0x8
          }
          4 -> {
            element4 = compositeDecoder.decodeStringElement(descriptor, 4)
            seenMask = seenMask or 0x10
          }
          5 -> {
            element5 = compositeDecoder.decodeStringElement(descriptor, 5)
            seenMask = seenMask or 0x20
          }
          6 -> {
            element6 = compositeDecoder.decodeStringElement(descriptor, 6)
            seenMask = seenMask or 0x40
          }
          7 -> {
            element7 = compositeDecoder.decodeStringElement(descriptor, 7)
            seenMask = seenMask or 0x80
          }
          8 -> {
            element8 = compositeDecoder.decodeNullableSerializableElement(descriptor, 8, SessionOptionsSerializer,
                element8)
            seenMask = seenMask or 0x100
          }
          9 -> {
            items = compositeDecoder.decodeSerializableElement(descriptor, 9, ListSerializer(String.serializer()),
                items)
            seenMask = seenMask or 0x200
          }
          10 -> {
            element10 = compositeDecoder.decodeNullableSerializableElement(descriptor, 10, String.serializer(), element10)
            seenMask = seenMask or 0x400
          }
          11 -> {
            element11 = compositeDecoder.decodeNullableSerializableElement(descriptor, 11, ConnectionModeSerializer,
                element11)
            seenMask = seenMask or 0x800
          }
          12 -> {
            element12 = compositeDecoder.decodeSerializableElement(descriptor, 12,
                SetSerializer(ConnectionFlag.serializer()), element12)
            seenMask = seenMask or 0x1000
          }
          13 -> {
            element13 = compositeDecoder.decodeNullableSerializableElement(descriptor, 13, String.serializer(), element13)
            seenMask = seenMask or 0x2000
          }
          14 -> {
            element14 = compositeDecoder.decodeNullableSerializableElement(descriptor, 14, String.serializer(), element14)
            seenMask = seenMask or 0x4000
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    compositeDecoder.endStructure(descriptor)
    // Elements that were never read are still null here, and the mask is passed with them so the
    // constructor can tell which elements were present.
    return SessionInfo(seenMask, element0, element1, name, description, element4, element5, element6, element7,
        element8, items, element10, element11, element12, element13, element14, null)
  }

  /**
   * writeSelf writes the fields against this same descriptor, bracketed by beginStructure and
   * endStructure.
   */
  public override fun serialize(encoder: Encoder, value: SessionInfo) {
    val compositeEncoder: CompositeEncoder = encoder.beginStructure(descriptor)
    SessionInfo.writeSelf(value, compositeEncoder, descriptor)
    compositeEncoder.endStructure(descriptor)
  }
}
