/*
 * Stateless serializable singleton; its named serializer object delegates to the generated object
 * serializer.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
data object SessionOptions

object SessionOptionsSerializer : KSerializer<SessionOptions> by SessionOptions.serializer()
