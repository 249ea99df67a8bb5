/*
 * Tests the config types with the default Json instance: a fully populated ConnectionInfo must
 * decode back equal to itself, and three malformed inputs must fail with specific exception types.
 */
package com.jetbrains.codeWithMe.config

import java.net.URI
import java.net.URISyntaxException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

class ConfigTest {
    @Test
    fun connectionInfoRoundTrips() {
        val info = ConnectionInfo(
            name = "pair",
            primaryUri = URI("https://host.test/session?id=1"),
            secondaryUri = URI("tcp://relay.test:5990"),
            config = RemoteEndpoint(URI("http://localhost:8080/"), URI("wss://remote.test/x"), mapOf("X-Token" to "t")),
            flags = setOf(ConnectionFlag.READ, ConnectionFlag.WRITE),
            entries = listOf(ServiceSpec("terminal", hint = "shell")),
            port = 5990,
        )
        assertEquals(info, Json.decodeFromString<ConnectionInfo>(Json.encodeToString(info)))
    }

    @Test
    fun decodingRejectsBadInput() {
        // An empty object supplies no fields, so ServiceSpec's required ones are reported missing.
        assertFailsWith<MissingFieldException> { Json.decodeFromString<ServiceSpec>("{}") }
        assertFailsWith<URISyntaxException> {
            // The space in "a b" is illegal in a URI, and the raw URISyntaxException is expected.
            Json.decodeFromString<RemoteEndpoint>("""{"localUri":"a b","remoteUri":"x","headers":{}}""")
        }
        // TUNNEL is expected to be rejected as a kind value.
        assertFailsWith<SerializationException> { Json.decodeFromString<ClientInfo>("""{"name":"n","kind":"TUNNEL"}""") }
    }
}
