package com.jetbrains.codeWithMe.config

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.throwMissingFieldException

// Shared by the records that RecordSerializer and SessionInfoSerializer build and write.
@OptIn(InternalSerializationApi::class)
internal fun checkRequired(seenMask: Int, required: Int, descriptor: SerialDescriptor) {
    if (seenMask and required != required) throwMissingFieldException(seenMask, required, descriptor)
}

// Writes each element by index, an optional one only where it differs from its default or the format asks for defaults.
@OptIn(InternalSerializationApi::class)
@Suppress("UNCHECKED_CAST")
internal fun writeElements(
    output: CompositeEncoder,
    serialDesc: SerialDescriptor,
    serializer: KSerializer<*>,
    values: List<Any?>,
    defaults: List<Any?>,
) {
    val children = (serializer as GeneratedSerializer<*>).childSerializers()
    values.forEachIndexed { index, value ->
        if (!serialDesc.isElementOptional(index) || value != defaults[index] ||
            output.shouldEncodeElementDefault(serialDesc, index)) {
            output.encodeNullableSerializableElement(serialDesc, index, children[index] as KSerializer<Any>, value)
        }
    }
}
