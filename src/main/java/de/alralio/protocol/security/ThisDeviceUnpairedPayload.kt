package de.alralio.protocol.security

import kotlinx.serialization.Serializable

/**
 * Signals that this device has been unpaired. Carries no fields.
 */
@Serializable
public class ThisDeviceUnpairedPayload
