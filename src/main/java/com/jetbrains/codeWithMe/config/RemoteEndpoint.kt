/*
 * Holds a local URI, a remote URI and a header map as one kotlinx-serializable value.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable
import java.net.URI

/**
 * UriSerializer encodes both URIs; only headers is var, so it can be replaced after construction.
 */
@Serializable
data class RemoteEndpoint(
    @Serializable(UriSerializer::class) val localUri: URI,
    @Serializable(UriSerializer::class) val remoteUri: URI,
    var headers: Map<String, String>
)
