/*
 * Serializable DIRECT and RELAY connection kinds, encoded by constant name.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

@Serializable
enum class ConnectionKind { DIRECT, RELAY }
