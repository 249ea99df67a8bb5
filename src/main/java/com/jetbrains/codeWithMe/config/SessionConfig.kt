/*
 * Serializable value holding one session's project, user, host, token and permissions;
 * participants and note default to null.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

@Serializable
data class SessionConfig(
  val projectName: String,
  val userName: String,
  val userEmail: String,
  val hostName: String,
  val token: String,
  val permissions: Set<ConnectionFlag>,
  val participants: List<ServiceSpec>? = null,
  val note: String? = null,
) {
  /**
   * Empty companion lets extensions be declared on SessionConfig.Companion.
   */
  companion object
}
