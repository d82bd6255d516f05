/*
 * Reports an HTTP rejection by the Central Server, keeping the status code and an optional retry
 * delay in milliseconds.
 */
package de.alralio.centralclient

class CentralClientRequestException(val statusCode: Int, operation: String, val retryAfterMillis: Long? = null) :
    RuntimeException("The Central Server rejected the $operation request with HTTP $statusCode.")
