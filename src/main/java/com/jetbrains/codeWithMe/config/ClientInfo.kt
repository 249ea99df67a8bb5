/*
 * Holds a client's required name and connection kind, with label, tags and note left null unless
 * supplied.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

@Serializable
data class ClientInfo(
    val name: String,                  // required
    val kind: ConnectionKind,          // required
    val label: String? = null,         // optional
    val tags: List<String>? = null,    // optional
    val note: String? = null,          // optional
)
