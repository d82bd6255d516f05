/*
 * Unchecked exception carrying a SecurityErrorCode, with wireCode as its message.
 */
package de.alralio.application.security

class SecurityRejectedException(val code: SecurityErrorCode) : RuntimeException(code.wireCode)
