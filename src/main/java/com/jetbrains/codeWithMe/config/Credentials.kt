/*
 * Holds an id and an optional token as serializable credentials.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * The token defaults to null, so an id alone is enough.
 */
@Serializable
data class Credentials(override val id : String,
                       override val token : String? = null) : CredentialsProvider
