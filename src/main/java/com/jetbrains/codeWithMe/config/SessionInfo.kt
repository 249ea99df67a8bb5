/*
 * Defines a serializable session record and companion helpers that rebuild it from decoded
 * elements and write it back out. Decoding goes through the companion invoke, which checks a mask
 * of seen elements before building the record. Writing goes through writeSelf, which hands
 * writeElements the record's values in declaration order.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * kotlinx serialization numbers elements in property declaration order, so reordering these
 * properties shifts every element index.
 */
@Serializable
data class SessionInfo(
    val element0: String = "",
    val element1: String = "",
    val name: String? = null,
    val description: String? = null,
    val element4: String = "",
    val element5: String = "",
    val element6: String = "",
    val element7: String = "",
    val element8: SessionOptions? = null,
    val items: List<String> = emptyList(),
    val element10: String? = null,
    val element11: ConnectionMode? = null,
    val element12: Set<ConnectionFlag> = emptySet(),
    val element13: String? = null,
    val element14: String? = null,
) {
    companion object {
        // Builds the record from SessionInfoSerializer's decoded elements; seenMask has a bit for each element read.
        operator fun invoke(
            seenMask: Int,
            element0: String?,
            element1: String?,
            name: String?,
            description: String?,
            element4: String?,
            element5: String?,
            element6: String?,
            element7: String?,
            element8: SessionOptions?,
            items: List<String>?,
            element10: String?,
            element11: ConnectionMode?,
            element12: Set<ConnectionFlag>?,
            element13: String?,
            element14: String?,
            @Suppress("UNUSED_PARAMETER") marker: Nothing?,
        ): SessionInfo {
            // Runs before the non-null assertions below, passing the seen mask and the required
            // mask to checkRequired.
            checkRequired(seenMask, 0x12f3, serializer().descriptor)
            // Arguments are positional, so their order must match the constructor. Each !! throws
            // NullPointerException if that element is still null.
            return SessionInfo(
                element0!!, element1!!, name, description, element4!!, element5!!, element6!!, element7!!,
                element8, items!!, element10, element11, element12!!, element13, element14,
            )
        }

        /**
         * Passes the current values together with a default-constructed record's values, position
         * by position.
         */
        fun writeSelf(self: SessionInfo, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, serializer(), self.elements(), SessionInfo().elements())
    }

    /**
     * Index i here must equal descriptor element i, so this list must follow the property order.
     */
    private fun elements(): List<Any?> = listOf(
        element0, element1, name, description, element4, element5, element6, element7,
        element8, items, element10, element11, element12, element13, element14,
    )
}
