/*
 * Supplies an optional token, an id and a name; an implementer must override id or name, as each
 * default reads the other.
 */
package com.jetbrains.codeWithMe.config

interface CredentialsProvider {
    val token: String?
    val id: String get() = name
    val name: String get() = id
}
