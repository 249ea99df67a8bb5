/*
 * Serializes and deserializes SessionConfig2 values as a 16-element kotlinx.serialization
 * structure. The init block unpacks a chunked, xor-masked string table into encodedStrings, and
 * valueOf decodes single entries on demand and caches them in decodedStrings; those decoded
 * strings name the descriptor and its elements. deserialize gets a boolean from a lazily linked
 * method-handle call site, which picks between reading the elements in fixed order and the
 * index-driven loop. Each element read sets one bit in a mask that goes to the SessionConfig2
 * constructor with the values, while serialize hands off to the class's own writer. The linking
 * helpers store call sites, handles or linkage errors in CallSiteCell slots, so later calls reuse
 * a resolved target or its failure.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.codeWithMe.config

import com.jetbrains.rd.ide.model.a
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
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
 * A plugin-style GeneratedSerializer: childSerializers, the descriptor's element order and the
 * index cases in deserialize all use the same 0..15 numbering, so a change to one element has to
 * be made in all three places.
 */
@OptIn(InternalSerializationApi::class)
object RecordSerializer: GeneratedSerializer<SessionConfig2> {
    /**
     * Rolling mask used by the init loop, indexed by j % 7, so its size must stay 7 unless that
     * modulus changes with it.
     */
    private val keys = intArrayOf(19, 37, 48, 104, 103, 29, 55)
    /**
     * Filled once in init with the unpacked but still encoded strings; valueOf reads an entry by
     * slot and decodes it.
     */
    private val encodedStrings: Array<String?>
    /**
     * Lazily filled cache parallel to encodedStrings: a null slot means that entry has not been
     * decoded yet.
     */
    private val decodedStrings: Array<String?>

    /**
     * Assigned at the end of init, after the string tables exist, because every element name comes
     * from valueOf, which reads those tables.
     */
    override val descriptor: SerialDescriptor

    init {
        // Only the low 32 bits of this value are used, through toInt(), as the key argument to
        // every valueOf call below.
        val l = 75067226584504L
        // Holds every unpacked chunk from both passes, so the total chunk count across the two
        // sources must not exceed 20.
        val strings = arrayOfNulls<String>(20)
        var count = 0
        var source = ""
        var length = "".length
        var chunkLength = 7
        var position = -1
        // The per-pass key is xor-ed with keys[j % 7] for each char, so the same char can unmask
        // differently depending on its position in the chunk.
        var key = 2
        // The loop runs two passes: the first uses chunk length 7 and key 2, the second resets to
        // chunk length 8 and key 127.
        var firstTable = true
        // Each chunk is preceded by its length; its chars are xor-ed with the key and the rolling key table.
        while (true) {
            // position points at the length char before a chunk; the increment steps past it, and
            // from -1 on the first chunk it reaches 0.
            position++
            val chars = source.substring(position, position + chunkLength).toCharArray()
            var j = 0
            // A do-while touches chars[0] before checking the size, so every chunk must be at
            // least one char long.
            do {
                chars[j] = (chars[j].code xor (key xor keys[j % 7])).toChar()
                j++
            } while (j < chars.size)
            // Interning makes equal decoded chunks share one String instance.
            strings[count++] = String(chars).intern()
            position += chunkLength
            // If chars remain, the char right after the chunk gives the next chunk's length as its
            // code value; otherwise this source is finished.
            if (position < length) {
                chunkLength = source[position].code
                continue
            }
            // The second exhausted source ends the loop; after the first, the state is reset for
            // the second table.
            if (!firstTable) {
                break
            }
            source = ""
            length = "".length
            chunkLength = 8
            position = -1
            key = 127
            firstTable = false
        }
        encodedStrings = strings
        decodedStrings = arrayOfNulls(20)
        // The third argument, 16, is the element count and must match the 16 addElement calls and
        // the 16 child serializers.
        val serialDescriptor = PluginGeneratedSerialDescriptor(valueOf(-211809120 - 18051, 211809120 + 25035, l.toInt()), this, 16)
        // The boolean on each addElement marks the element optional; here elements 0, 1, 2, 5 and
        // 6 are required and the other eleven, including the non-null boolean at index 7, are
        // optional.
        serialDescriptor.addElement(valueOf(-211809120 - 18054, 211809120 + 33533, l.toInt()), false)
        serialDescriptor.addElement(valueOf(-211809120 - 18053, 211809120 + 35386, l.toInt()), false)
        serialDescriptor.addElement(valueOf(-211809120 - 18056, 211809120 + 26738, l.toInt()), false)
        serialDescriptor.addElement(valueOf(-211809120 - 18055, 211809120 + 19277, l.toInt()), true)
        serialDescriptor.addElement(valueOf(-211809120 - 18058, 211809120 + 7305, l.toInt()), true)
        serialDescriptor.addElement(valueOf(-211809120 - 18057, -211809120 - 25805, l.toInt()), false)
        serialDescriptor.addElement(valueOf(-211809120 - 18060, 211809120 + 19874, l.toInt()), false)
        serialDescriptor.addElement(valueOf(-211809120 - 18059, -211809120 - 11008, l.toInt()), true)
        serialDescriptor.addElement(valueOf(-211809120 - 18062, 211809120 + 9670, l.toInt()), true)
        serialDescriptor.addElement(valueOf(-211809120 - 18061, 211809120 + 6869, l.toInt()), true)
        serialDescriptor.addElement(valueOf(-211809120 - 18064, -211809120 - 5135, l.toInt()), true)
        serialDescriptor.addElement(valueOf(-211809120 - 18063, -211809120 - 15418, l.toInt()), true)
        serialDescriptor.addElement(valueOf(-211809120 - 18066, 211809120 + 24425, l.toInt()), true)
        serialDescriptor.addElement(valueOf(-211809120 - 18065, -211809120 - 30872, l.toInt()), true)
        serialDescriptor.addElement(valueOf(-211809120 - 18068, 211809120 + 4287, l.toInt()), true)
        serialDescriptor.addElement(valueOf(-211809120 - 18067, 211809120 + 7792, l.toInt()), true)
        descriptor = serialDescriptor
    }

    /**
     * Order and nullability must match the descriptor indices: for example index 2 is a non-null
     * ConnectionKind and index 10 uses ProjectKindSerializer wrapped as nullable.
     */
    override fun childSerializers(): Array<KSerializer<out Any?>> = arrayOf(
        String.serializer(),
        String.serializer(),
        ConnectionKind.serializer(),
        String.serializer().nullable,
        String.serializer().nullable,
        String.serializer(),
        String.serializer(),
        Boolean.serializer(),
        ListSerializer(String.serializer()).nullable,
        String.serializer().nullable,
        ProjectKindSerializer.nullable,
        SetSerializer(ConnectionFlag.serializer()).nullable,
        Boolean.serializer().nullable,
        String.serializer().nullable,
        MapSerializer(String.serializer(), String.serializer()).nullable,
        String.serializer().nullable
    )

    /**
     * Builds a SessionConfig2 from either an in-order read of all 16 elements or an index-driven
     * loop, and tracks in seenMask which elements actually arrived.
     */
    override fun deserialize(decoder: Decoder): SessionConfig2 {
        // Passed as the salt argument to each linked call in this method.
        val l = 23034920810080L
        var readMore = true
        // Bit i is set when element i is decoded; for example reading only elements 0, 1, 2 and 5
        // gives 0x27.
        var seenMask = 0
        var firstString: String? = null
        // Linked flag; without it elements are read in order and the structure is left open.
        val proceed: Boolean = linkBoolean(-5613089876371193843L, l)
        var secondString: String? = null
        var connectionKind: ConnectionKind? = null
        var firstOptionalString: String? = null
        var secondOptionalString: String? = null
        var thirdString: String? = null
        var fourthString: String? = null
        var enabled = false
        var stringList: List<String>? = null
        var thirdOptionalString: String? = null
        var projectKind: ProjectKind? = null
        var connectionFlags: Set<ConnectionFlag>? = null
        var optionalFlag: Boolean? = null
        var fourthOptionalString: String? = null
        var stringMap: Map<String, String>? = null
        var fifthOptionalString: String? = null
        // Every path below reads through this composite decoder, and the paths differ in whether
        // endStructure is reached.
        val composite: CompositeDecoder = decoder.beginStructure(descriptor)
        run decoding@{
            // Sequential mode is taken when the linked flag is false, or when the format reports
            // that elements come in descriptor order.
            val sequential: Boolean = try {
                !proceed || composite.decodeSequentially()
            } catch (e: UnknownFieldException) {
                // A format's UnknownFieldException is passed through cell 2 and then cell 3 of the
                // linked call sites, and whatever those return is thrown in its place.
                throw linkUnknownField(3, linkUnknownField(2, e, -5612692183328200606L, l), -5612692183328200606L, l) as Throwable
            }
            // In this branch every element is read unconditionally in index order, so all 16 bits
            // end up set, giving a mask of 0xFFFF.
            if (sequential) {
                firstString = composite.decodeStringElement(descriptor, 0)
                seenMask = seenMask or 1
                secondString = composite.decodeStringElement(descriptor, 1)
                seenMask = seenMask or 2
                // The current variable is passed as the previous value, so a repeated element is
                // decoded with the earlier result available to the serializer.
                connectionKind = composite.decodeSerializableElement(descriptor, 2, ConnectionKind.serializer(), connectionKind)
                seenMask = seenMask or 4
                firstOptionalString = composite.decodeNullableSerializableElement(descriptor, 3, String.serializer(), firstOptionalString)
                seenMask = seenMask or 8
                secondOptionalString = composite.decodeNullableSerializableElement(descriptor, 4, String.serializer(), secondOptionalString)
                seenMask = seenMask or 0x10
                thirdString = composite.decodeStringElement(descriptor, 5)
                seenMask = seenMask or 0x20
                fourthString = composite.decodeStringElement(descriptor, 6)
                seenMask = seenMask or 0x40
                enabled = composite.decodeBooleanElement(descriptor, 7)
                seenMask = seenMask or 0x80
                stringList = composite.decodeNullableSerializableElement(descriptor, 8, ListSerializer(String.serializer()), stringList)
                seenMask = seenMask or 0x100
                thirdOptionalString = composite.decodeNullableSerializableElement(descriptor, 9, String.serializer(), thirdOptionalString)
                seenMask = seenMask or 0x200
                projectKind = composite.decodeNullableSerializableElement(descriptor, 10, ProjectKindSerializer, projectKind)
                seenMask = seenMask or 0x400
                connectionFlags = composite.decodeNullableSerializableElement(descriptor, 11, SetSerializer(ConnectionFlag.serializer()), connectionFlags)
                seenMask = seenMask or 0x800
                optionalFlag = composite.decodeNullableSerializableElement(descriptor, 12, Boolean.serializer(), optionalFlag)
                seenMask = seenMask or 0x1000
                fourthOptionalString = composite.decodeNullableSerializableElement(descriptor, 13, String.serializer(), fourthOptionalString)
                seenMask = seenMask or 0x2000
                stringMap = composite.decodeNullableSerializableElement(descriptor, 14, MapSerializer(String.serializer(), String.serializer()), stringMap)
                seenMask = seenMask or 0x4000
                fifthOptionalString = composite.decodeNullableSerializableElement(descriptor, 15, String.serializer(), fifthOptionalString)
                seenMask = seenMask or 0x8000
                // With the flag set, the structure is closed here and the index loop is skipped
                // entirely.
                if (proceed) {
                    composite.endStructure(descriptor)
                    return@decoding
                }
            }
            // Index-driven reading: the format names each next element, so elements may arrive in
            // any order or be left out, and the mask records which ones came.
            while (readMore) {
                val index: Int = composite.decodeElementIndex(descriptor)
                // Checked after decodeElementIndex, so with the flag false one index is consumed
                // and then decoding stops without endStructure.
                if (!proceed) {
                    return@decoding
                }
                when (index) {
                    // DECODE_DONE signals that the structure has no more elements and ends the
                    // loop.
                    CompositeDecoder.DECODE_DONE -> readMore = false
                    0 -> {
                        firstString = composite.decodeStringElement(descriptor, 0)
                        seenMask = seenMask or 1
                    }
                    1 -> {
                        secondString = composite.decodeStringElement(descriptor, 1)
                        seenMask = seenMask or 2
                    }
                    2 -> {
                        connectionKind = composite.decodeSerializableElement(descriptor, 2, ConnectionKind.serializer(), connectionKind)
                        seenMask = seenMask or 4
                    }
                    3 -> {
                        firstOptionalString = composite.decodeNullableSerializableElement(descriptor, 3, String.serializer(), firstOptionalString)
                        seenMask = seenMask or 8
                    }
                    4 -> {
                        secondOptionalString = composite.decodeNullableSerializableElement(descriptor, 4, String.serializer(), secondOptionalString)
                        seenMask = seenMask or 0x10
                    }
                    5 -> {
                        thirdString = composite.decodeStringElement(descriptor, 5)
                        seenMask = seenMask or 0x20
                    }
                    6 -> {
                        fourthString = composite.decodeStringElement(descriptor, 6)
                        seenMask = seenMask or 0x40
                    }
                    7 -> {
                        enabled = composite.decodeBooleanElement(descriptor, 7)
                        seenMask = seenMask or 0x80
                    }
                    8 -> {
                        stringList = composite.decodeNullableSerializableElement(descriptor, 8, ListSerializer(String.serializer()), stringList)
                        seenMask = seenMask or 0x100
                    }
                    9 -> {
                        thirdOptionalString = composite.decodeNullableSerializableElement(descriptor, 9, String.serializer(), thirdOptionalString)
                        seenMask = seenMask or 0x200
                    }
                    10 -> {
                        projectKind = composite.decodeNullableSerializableElement(descriptor, 10, ProjectKindSerializer, projectKind)
                        seenMask = seenMask or 0x400
                    }
                    11 -> {
                        connectionFlags = composite.decodeNullableSerializableElement(descriptor, 11, SetSerializer(ConnectionFlag.serializer()), connectionFlags)
                        seenMask = seenMask or 0x800
                    }
                    12 -> {
                        optionalFlag = composite.decodeNullableSerializableElement(descriptor, 12, Boolean.serializer(), optionalFlag)
                        seenMask = seenMask or 0x1000
                    }
                    13 -> {
                        fourthOptionalString = composite.decodeNullableSerializableElement(descriptor, 13, String.serializer(), fourthOptionalString)
                        seenMask = seenMask or 0x2000
                    }
                    14 -> {
                        stringMap = composite.decodeNullableSerializableElement(descriptor, 14, MapSerializer(String.serializer(), String.serializer()), stringMap)
                        seenMask = seenMask or 0x4000
                    }
                    15 -> {
                        fifthOptionalString = composite.decodeNullableSerializableElement(descriptor, 15, String.serializer(), fifthOptionalString)
                        seenMask = seenMask or 0x8000
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
            // Reached only after DECODE_DONE, so the structure is closed once the format has
            // reported its end.
            composite.endStructure(descriptor)
        }
        // The mask is passed first so the constructor receives which elements were read; the
        // trailing null fills the final constructor parameter.
        return SessionConfig2(
            seenMask,
            firstString,
            secondString,
            connectionKind,
            firstOptionalString,
            secondOptionalString,
            thirdString,
            fourthString,
            enabled,
            stringList,
            thirdOptionalString,
            projectKind,
            connectionFlags,
            optionalFlag,
            fourthOptionalString,
            stringMap,
            fifthOptionalString,
            null
        )
    }

    /**
     * Opens a structure with this descriptor, lets the class's own write$Self method emit the
     * elements, then closes the structure; element order and optional handling therefore follow
     * that method.
     */
    override fun serialize(encoder: Encoder, value: SessionConfig2) {
        val composite: CompositeEncoder = encoder.beginStructure(this.descriptor)
        SessionConfig2.`write$Self`(value, composite, this.descriptor)
        composite.endStructure(this.descriptor)
    }

    /**
     * Returns the GeneratedSerializer default, as SessionConfig2 is handled here without
     * type-parameter serializers.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    private fun sameException(e: UnknownFieldException): UnknownFieldException {
        return e
    }

    // Decodes and caches an entry of the packed string table.
    private fun valueOf(id: Int, salt: Int, key: Int): String {
        // The slot is derived by xor-ing id, key and a fixed constant and keeping the low 16 bits;
        // callers must pass values whose slot falls within the 20 table entries, or the array
        // access throws.
        val slot: Int = (id xor key xor 0x33a6) and 0xffff
        var decoded: String? = decodedStrings[slot]
        // Decoding happens only on the first request for a slot, and later calls return the cached
        // string.
        if (decoded == null) {
            val chars: CharArray = encodedStrings[slot]!!.toCharArray()
            val shift: Int
            // The low byte of the entry's first char selects the starting shift from this table,
            // and the else branch covers byte 255.
            when (chars[0].code and 255) {
                0 -> shift = 241
                1 -> shift = 59
                2 -> shift = 67
                3 -> shift = 68
                4 -> shift = 248
                5 -> shift = 69
                6 -> shift = 90
                7 -> shift = 89
                8 -> shift = 39
                9 -> shift = 170
                10 -> shift = 2
                11 -> shift = 74
                12 -> shift = 8
                13 -> shift = 198
                14 -> shift = 18
                15 -> shift = 140
                16 -> shift = 51
                17 -> shift = 191
                18 -> shift = 19
                19 -> shift = 23
                20 -> shift = 60
                21 -> shift = 168
                22 -> shift = 236
                23 -> shift = 204
                24 -> shift = 107
                25 -> shift = 216
                26 -> shift = 86
                27 -> shift = 88
                28 -> shift = 31
                29 -> shift = 96
                30 -> shift = 222
                31 -> shift = 177
                32 -> shift = 92
                33 -> shift = 210
                34 -> shift = 188
                35 -> shift = 97
                36 -> shift = 192
                37 -> shift = 235
                38 -> shift = 94
                39 -> shift = 157
                40 -> shift = 162
                41 -> shift = 14
                42 -> shift = 6
                43 -> shift = 1
                44 -> shift = 250
                45 -> shift = 174
                46 -> shift = 166
                47 -> shift = 229
                48 -> shift = 251
                49 -> shift = 184
                50 -> shift = 64
                51 -> shift = 44
                52 -> shift = 240
                53 -> shift = 9
                54 -> shift = 138
                55 -> shift = 87
                56 -> shift = 143
                57 -> shift = 91
                58 -> shift = 238
                59 -> shift = 190
                60 -> shift = 144
                61 -> shift = 134
                62 -> shift = 203
                63 -> shift = 112
                64 -> shift = 205
                65 -> shift = 202
                66 -> shift = 13
                67 -> shift = 52
                68 -> shift = 63
                69 -> shift = 220
                70 -> shift = 29
                71 -> shift = 10
                72 -> shift = 226
                73 -> shift = 38
                74 -> shift = 219
                75 -> shift = 178
                76 -> shift = 232
                77 -> shift = 37
                78 -> shift = 255
                79 -> shift = 200
                80 -> shift = 223
                81 -> shift = 215
                82 -> shift = 254
                83 -> shift = 217
                84 -> shift = 201
                85 -> shift = 111
                86 -> shift = 207
                87 -> shift = 133
                88 -> shift = 16
                89 -> shift = 211
                90 -> shift = 231
                91 -> shift = 183
                92 -> shift = 57
                93 -> shift = 246
                94 -> shift = 130
                95 -> shift = 55
                96 -> shift = 221
                97 -> shift = 139
                98 -> shift = 239
                99 -> shift = 136
                100 -> shift = 196
                101 -> shift = 72
                102 -> shift = 141
                103 -> shift = 26
                104 -> shift = 48
                105 -> shift = 115
                106 -> shift = 233
                107 -> shift = 54
                108 -> shift = 128
                109 -> shift = 82
                110 -> shift = 169
                111 -> shift = 15
                112 -> shift = 126
                113 -> shift = 114
                114 -> shift = 106
                115 -> shift = 172
                116 -> shift = 129
                117 -> shift = 167
                118 -> shift = 148
                119 -> shift = 11
                120 -> shift = 56
                121 -> shift = 93
                122 -> shift = 80
                123 -> shift = 245
                124 -> shift = 30
                125 -> shift = 99
                126 -> shift = 193
                127 -> shift = 41
                128 -> shift = 151
                129 -> shift = 165
                130 -> shift = 228
                131 -> shift = 34
                132 -> shift = 197
                133 -> shift = 105
                134 -> shift = 213
                135 -> shift = 20
                136 -> shift = 180
                137 -> shift = 224
                138 -> shift = 27
                139 -> shift = 4
                140 -> shift = 182
                141 -> shift = 214
                142 -> shift = 118
                143 -> shift = 116
                144 -> shift = 145
                145 -> shift = 146
                146 -> shift = 131
                147 -> shift = 247
                148 -> shift = 47
                149 -> shift = 135
                150 -> shift = 62
                151 -> shift = 49
                152 -> shift = 58
                153 -> shift = 95
                154 -> shift = 70
                155 -> shift = 120
                156 -> shift = 104
                157 -> shift = 53
                158 -> shift = 35
                159 -> shift = 154
                160 -> shift = 113
                161 -> shift = 125
                162 -> shift = 158
                163 -> shift = 24
                164 -> shift = 208
                165 -> shift = 79
                166 -> shift = 181
                167 -> shift = 46
                168 -> shift = 225
                169 -> shift = 249
                170 -> shift = 108
                171 -> shift = 124
                172 -> shift = 77
                173 -> shift = 171
                174 -> shift = 150
                175 -> shift = 160
                176 -> shift = 42
                177 -> shift = 5
                178 -> shift = 176
                179 -> shift = 65
                180 -> shift = 175
                181 -> shift = 253
                182 -> shift = 0
                183 -> shift = 85
                184 -> shift = 84
                185 -> shift = 83
                186 -> shift = 123
                187 -> shift = 75
                188 -> shift = 121
                189 -> shift = 22
                190 -> shift = 25
                191 -> shift = 147
                192 -> shift = 159
                193 -> shift = 61
                194 -> shift = 152
                195 -> shift = 243
                196 -> shift = 212
                197 -> shift = 7
                198 -> shift = 119
                199 -> shift = 227
                200 -> shift = 185
                201 -> shift = 43
                202 -> shift = 155
                203 -> shift = 179
                204 -> shift = 100
                205 -> shift = 137
                206 -> shift = 189
                207 -> shift = 142
                208 -> shift = 40
                209 -> shift = 101
                210 -> shift = 244
                211 -> shift = 103
                212 -> shift = 242
                213 -> shift = 206
                214 -> shift = 73
                215 -> shift = 252
                216 -> shift = 163
                217 -> shift = 161
                218 -> shift = 33
                219 -> shift = 17
                220 -> shift = 218
                221 -> shift = 76
                222 -> shift = 98
                223 -> shift = 109
                224 -> shift = 164
                225 -> shift = 66
                226 -> shift = 234
                227 -> shift = 3
                228 -> shift = 117
                229 -> shift = 194
                230 -> shift = 199
                231 -> shift = 110
                232 -> shift = 78
                233 -> shift = 230
                234 -> shift = 36
                235 -> shift = 149
                236 -> shift = 156
                237 -> shift = 122
                238 -> shift = 153
                239 -> shift = 186
                240 -> shift = 173
                241 -> shift = 28
                242 -> shift = 21
                243 -> shift = 50
                244 -> shift = 45
                245 -> shift = 102
                246 -> shift = 127
                247 -> shift = 132
                248 -> shift = 195
                249 -> shift = 71
                250 -> shift = 32
                251 -> shift = 209
                252 -> shift = 237
                253 -> shift = 81
                254 -> shift = 12
                else -> shift = 187
            }

            // The low byte of salt xor key seeds the key for even positions and the next byte
            // seeds the key for odd positions, each reduced by the shift.
            val mixed = salt xor key
            var evenKey = (mixed and 255) - shift
            // Wraps a negative difference back into 0..255; for example a low byte of 10 with
            // shift 59 gives -49, which becomes 207.
            if (evenKey < 0) {
                evenKey += 256
            }

            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }

            // Even and odd positions each keep their own key, which is why two separate seeds are
            // derived.
            for (position in chars.indices) {
                val c = chars[position]
                if (position % 2 == 0) {
                    chars[position] = (c.code xor evenKey).toChar()
                    // The key rotates right by 3 within 8 bits and then mixes in the char just
                    // decoded; for example key 0x01 becomes 0x20 before that xor, so each output
                    // char depends on the ones before it at the same parity.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 255
                } else {
                    chars[position] = (c.code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 255
                }
            }

            // The decoded string is interned and cached, so repeated lookups of one slot return
            // the same instance.
            decoded = String(chars).intern()
            decodedStrings[slot] = decoded
        }

        return decoded
    }

    /**
     * Resolves and caches cell 0's call site, then invokes its target with the two longs and
     * returns the boolean that deserialize uses as its flag.
     */
    private fun linkBoolean(key: Long, salt: Long): Boolean {
        // A non-null cell holds either the resolved call site or the linkage error from an earlier
        // attempt.
        var linked: CallSiteCell? = CallSiteCell.cells.get(0)
        if (linked == null) {
            linked = try {
                // keep stores with compare-and-set, so if threads race, the first stored cell wins
                // and every caller then uses that one.
                CallSiteCell.keep(
                    0,
                    CallSiteCell.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        booleanType()
                    ),
                    null
                )
            } catch (error: LinkageError) {
                // A linkage failure is stored in the cell as well, so get() rethrows the same
                // error on this and every later call instead of linking again.
                CallSiteCell.keep(0, null, error)
            }
        }

        try {
            // invokeExact needs the call-site type to match exactly, which is (long, long) boolean
            // as built by booleanType.
            return (linked.get() as CallSite).target.invokeExact(key, salt) as Boolean
        } catch (thrown: Throwable) {
            // pass rethrows the throwable itself, and its return type only lets this line be
            // written as a throw.
            throw CallSiteCell.pass(thrown)
        }
    }

    /**
     * Works like linkBoolean but the slot is chosen by the cell argument, and deserialize uses
     * cells 2 and 3; the target takes an Object and two longs and must return an
     * UnknownFieldException.
     */
    private fun linkUnknownField(cell: Int, cause: Any?, key: Long, salt: Long): UnknownFieldException {
        var linked: CallSiteCell? = CallSiteCell.cells.get(cell)
        if (linked == null) {
            linked = try {
                CallSiteCell.keep(
                    cell,
                    CallSiteCell.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        unknownFieldType()
                    ),
                    null
                )
            } catch (error: LinkageError) {
                CallSiteCell.keep(cell, null, error)
            }
        }

        try {
            // The cause is typed as Any?, which matches the Object first parameter of
            // unknownFieldType exactly as invokeExact requires.
            return (linked.get() as CallSite).target.invokeExact(cause, key, salt) as UnknownFieldException
        } catch (thrown: Throwable) {
            throw CallSiteCell.pass(thrown)
        }
    }

    /**
     * Finds the static bootstrap method once and stores it in cell 1, which the link helpers use
     * as the bootstrap for their call sites.
     */
    private fun bootstrapHandle(): MethodHandle {
        var linked: CallSiteCell? = CallSiteCell.cells.get(1)
        if (linked == null) {
            linked = try {
                val owner: Class<*> = a::class.java
                // The lookup is this class's own, so the target method must be accessible from
                // here with exactly the bootstrapType signature.
                val handle: MethodHandle = MethodHandles.lookup().findStatic(
                    owner,
                    "",
                    bootstrapType()
                )
                CallSiteCell.keep(1, handle, null)
            } catch (error: ReflectiveOperationException) {
                // Reflective failures are turned into LinkageErrors by failure, so CallSiteCell
                // can store and rethrow them like any other linkage error.
                CallSiteCell.keep(
                    1,
                    null,
                    CallSiteCell.failure(error)
                )
            } catch (error: LinkageError) {
                CallSiteCell.keep(1, null, error)
            }
        }

        // Throws the stored error if finding the handle failed, now or on any earlier call.
        return linked.get() as MethodHandle
    }

    /**
     * The standard invokedynamic bootstrap shape: a Lookup, a name and a MethodType, returning a
     * CallSite.
     */
    private fun bootstrapType(): MethodType {
        return MethodType
            .methodType(
                CallSite::class.java,
                MethodHandles.Lookup::class.java,
                String::class.java,
                MethodType::class.java
            )
    }

    private fun booleanType(): MethodType {
        return MethodType
            .methodType(
                java.lang.Boolean.TYPE,
                java.lang.Long.TYPE,
                java.lang.Long.TYPE
            )
    }

    private fun unknownFieldType(): MethodType {
        return MethodType
            .methodType(
                UnknownFieldException::class.java,
                Any::class.java,
                java.lang.Long.TYPE,
                java.lang.Long.TYPE
            )
    }

    /**
     * Holds one lookup result per slot, either a value or a LinkageError, and never both set by
     * the shown callers.
     */
    private class CallSiteCell internal constructor(
        private val value: Any?,
        private val error: LinkageError?
    ) {
        /**
         * A stored error is thrown on every call, so a failed link stays failed for the life of
         * the slot.
         */
        fun get(): Any? {
            if (error != null) {
                throw error
            }
            return value
        }

        companion object {
            @kotlin.jvm.JvmField
            val cells: AtomicReferenceArray<CallSiteCell?> = AtomicReferenceArray<CallSiteCell?>(7)

            @kotlin.jvm.JvmStatic
            fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteCell {
                cells.compareAndSet(cell, null, CallSiteCell(value, error))
                return cells.get(cell)!!
            }

            /**
             * Runs the bootstrap with the lookup, name and type and returns its result only if it
             * is a CallSite whose target type equals the requested type at arguments[2].
             */
            fun site(
                bootstrap: MethodHandle,
                vararg arguments: Any?
            ): Any? {
                try {
                    val result: Any? = bootstrap.invokeWithArguments(*arguments)
                    if (result !is CallSite) {
                        // These exceptions are thrown inside the try, so the Throwable handler
                        // wraps them in BootstrapMethodError, which is a LinkageError the link
                        // helpers store.
                        throw ClassCastException()
                    } else if (result.target.type() != arguments[2]) {
                        throw WrongMethodTypeException()
                    } else {
                        return result
                    }
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                try {
                    if (bootstrap.type().parameterCount() >= 2) {
                        if (bootstrap.type().parameterType(0) == MethodHandles.Lookup::class.java) {
                            return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
                        }
                    }

                    throw BootstrapMethodError()
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            /**
             * Maps a reflective exception to a matching LinkageError; for example a
             * NoSuchMethodException without a cause becomes a NoSuchMethodError with its message
             * and with the exception itself as cause.
             */
            fun failure(thrown: ReflectiveOperationException): LinkageError {
                var result: LinkageError
                val cause: Throwable? = thrown.cause
                // A LinkageError that is already the cause is returned as it is, without wrapping
                // it again.
                if (cause is LinkageError) {
                    result = cause
                } else {
                    // IncompatibleClassChangeError is the fallback, and it is replaced when the
                    // exception is one of the three specific reflective kinds.
                    result = IncompatibleClassChangeError(thrown.message)
                    if (thrown is IllegalAccessException) {
                        result = IllegalAccessError(thrown.message)
                    }
                    if (thrown is NoSuchMethodException) {
                        result = NoSuchMethodError(thrown.message)
                    }
                    if (thrown is NoSuchFieldException) {
                        result = NoSuchFieldError(thrown.message)
                    }
                    result.initCause(if (cause != null) cause else thrown)
                }

                return result
            }

            /**
             * Always throws its argument; the RuntimeException return type exists only so callers
             * can write throw pass(...) and satisfy the compiler.
             */
            fun pass(thrown: Throwable): RuntimeException {
                throw thrown
            }
        }
    }
}
