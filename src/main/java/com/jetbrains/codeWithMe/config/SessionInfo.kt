package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

@Serializable
data class SessionInfo(
    val name: String? = null,
    val items: List<String>? = null,
    val description: String? = null,
)
