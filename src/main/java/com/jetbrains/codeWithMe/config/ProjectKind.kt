/*
 * LOCAL and REMOTE project kinds; the serializer object delegates wholly to the generated enum
 * serializer.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
enum class ProjectKind { LOCAL, REMOTE }

object ProjectKindSerializer : KSerializer<ProjectKind> by ProjectKind.serializer()
