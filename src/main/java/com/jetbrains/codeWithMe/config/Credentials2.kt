/*
 * Serializable name and optional token exposed through CredentialsProvider.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * Token defaults to null, so serialized input may omit it.
 */
@Serializable
data class Credentials2(
  override val name: String,
  override val token: String? = null) : CredentialsProvider {
}
