/*
 * Serializable session configuration of sixteen elements: the four plain strings and the
 * connection kind are required, enabled defaults to false, and ten nullable fields default to
 * null. The companion's invoke takes decoded elements plus a mask with a bit per element seen,
 * checks the required bits and only then builds the record. write$Self goes the other way, passing
 * values and defaults in declaration order to writeElements, which leaves out optional elements
 * still at their default.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@Serializable
data class SessionConfig2(
    val firstString: String,
    val secondString: String,
    val connectionKind: ConnectionKind,
    val firstOptionalString: String? = null,
    val secondOptionalString: String? = null,
    val thirdString: String,
    val fourthString: String,
    val enabled: Boolean = false,
    val stringList: List<String>? = null,
    val thirdOptionalString: String? = null,
    val projectKind: ProjectKind? = null,
    val connectionFlags: Set<ConnectionFlag>? = null,
    val optionalFlag: Boolean? = null,
    val fourthOptionalString: String? = null,
    val stringMap: Map<String, String>? = null,
    val fifthOptionalString: String? = null,
) {
    companion object {
        // Builds the record from RecordSerializer's decoded elements; seenMask has a bit for each element read.
        operator fun invoke(
            seenMask: Int,
            firstString: String?,
            secondString: String?,
            connectionKind: ConnectionKind?,
            firstOptionalString: String?,
            secondOptionalString: String?,
            thirdString: String?,
            fourthString: String?,
            enabled: Boolean,
            stringList: List<String>?,
            thirdOptionalString: String?,
            projectKind: ProjectKind?,
            connectionFlags: Set<ConnectionFlag>?,
            optionalFlag: Boolean?,
            fourthOptionalString: String?,
            stringMap: Map<String, String>?,
            fifthOptionalString: String?,
            @Suppress("UNUSED_PARAMETER") marker: Nothing?,
        ): SessionConfig2 {
            // 0x67 is binary 1100111, bits 0, 1, 2, 5 and 6, which are firstString, secondString,
            // connectionKind, thirdString and fourthString; checking first makes a missing one
            // raise MissingFieldException naming it before any !! below could throw.
            checkRequired(seenMask, 0x67, serializer().descriptor)
            return SessionConfig2(
                firstString!!, secondString!!, connectionKind!!, firstOptionalString, secondOptionalString,
                thirdString!!, fourthString!!, enabled, stringList, thirdOptionalString, projectKind,
                connectionFlags, optionalFlag, fourthOptionalString, stringMap, fifthOptionalString,
            )
        }

        fun `write$Self`(self: SessionConfig2, output: CompositeEncoder, serialDesc: SerialDescriptor) = with(self) {
            // Index 7 of the defaults is enabled's false and every other entry is null, so enabled
            // = false and optionalFlag = null are both left out unless the format asks for
            // defaults, while index 0 is written whatever it holds because a required element is
            // never optional.
            writeElements(
                output, serialDesc, serializer(),
                listOf(
                    firstString, secondString, connectionKind, firstOptionalString, secondOptionalString,
                    thirdString, fourthString, enabled, stringList, thirdOptionalString, projectKind,
                    connectionFlags, optionalFlag, fourthOptionalString, stringMap, fifthOptionalString,
                ),
                List(16) { if (it == 7) false else null },
            )
        }
    }
}
