/*
 * Describes one connection as a serializable data class, with both URIs passed through
 * UriSerializer.
 */
package com.jetbrains.codeWithMe.config

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Decoding requires name, both URIs, flags and entries; the fields with defaults may be missing.
 */
@Serializable
data class ConnectionInfo(
    val name: String,
    val displayName: String? = null,
    @Serializable(with = UriSerializer::class) val primaryUri: URI,
    @Serializable(with = UriSerializer::class) val secondaryUri: URI,
    val config: RemoteEndpoint? = null,
    val flags: Set<ConnectionFlag>,
    val token: String? = null,
    val entries: List<ServiceSpec>,
    val port: Int? = null
) {
}
