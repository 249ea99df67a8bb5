/*
 * SHARED and PRIVATE modes; the named serializer object delegates everything to the generated enum
 * serializer.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
enum class ConnectionMode { SHARED, PRIVATE }

object ConnectionModeSerializer : KSerializer<ConnectionMode> by ConnectionMode.serializer()
