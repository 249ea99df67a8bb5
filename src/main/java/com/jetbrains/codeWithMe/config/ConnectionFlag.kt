/*
 * Serializable READ and WRITE connection flags; kotlinx encodes each constant by its name.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

@Serializable
enum class ConnectionFlag { READ, WRITE }
