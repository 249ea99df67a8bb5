/*
 * Serializable record of a required label plus optional description and hint, which default to
 * null when omitted.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

@Serializable
data class ServiceSpec(
  val label: String,
  val description: String? = null,
  val hint: String? = null
)
