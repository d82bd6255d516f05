/*
 * Defines the one version string for the central API package.
 */
package de.alralio.centralapi

const val CURRENT_CENTRAL_API_VERSION: String = "v1"
