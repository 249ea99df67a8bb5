/*
 * Immutable, serializable record pairing a name with connection flags and service specs.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * Title and note default to null, so decoded input may omit them.
 */
@Serializable
data class PageState(
  val pages: Set<ConnectionFlag>,
  val name: String,
  val tabs: List<ServiceSpec>,
  val title: String? = null,
  val note: String? = null,
)
