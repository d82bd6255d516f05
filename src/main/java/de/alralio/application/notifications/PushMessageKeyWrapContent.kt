/*
 * Holds a key wrap as Base64url strings; userKeyVersion may be omitted and defaults to null.
 */
package de.alralio.application.notifications

data class PushMessageKeyWrapContent(
    val target: String,
    val ephemeralPublicKeyBase64Url: String,
    val nonceBase64Url: String,
    val ciphertextBase64Url: String,
    val userKeyVersion: Int? = null,
)
