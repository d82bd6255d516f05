/*
 * Converts the application's server profile models into their wire payloads. Optional PNG icon
 * bytes become text through the standard Base64 encoder. The settings payload nests the converted
 * defaults, copies the overrides, and takes the effective profile's revision. All three converters
 * are private, so only code in this file can call them.
 */
package de.alralio.apptransport.protocol.server

import de.alralio.application.server.profile.EffectiveServerProfile
import de.alralio.application.server.profile.ServerProfileContent
import de.alralio.application.server.profile.ServerProfileSettings
import de.alralio.protocol.server.ServerProfileContentPayload
import de.alralio.protocol.server.ServerProfileOverridesPayload
import de.alralio.protocol.server.ServerProfilePayload
import de.alralio.protocol.server.ServerProfileSettingsPayload
import java.util.Base64

/**
 * Copies the effective content fields and revision into one flat payload. A missing icon stays
 * null rather than being encoded.
 */
private fun EffectiveServerProfile.toPayload(): ServerProfilePayload =
    ServerProfilePayload(
        name = content.name,
        description = content.description,
        iconBase64 = content.iconPng?.let { Base64.getEncoder().encodeToString(it) },
        revision = revision,
    )

/**
 * The revision comes from the effective profile, not from the defaults or overrides. Override
 * fields are copied as they are, and the icon is Base64-encoded only when present.
 */
private fun ServerProfileSettings.toPayload(): ServerProfileSettingsPayload =
    ServerProfileSettingsPayload(
        defaults = defaults.toPayload(),
        overrides = ServerProfileOverridesPayload(
            name = overrides.name,
            description = overrides.description,
            iconBase64 = overrides.iconPng?.let { Base64.getEncoder().encodeToString(it) },
        ),
        revision = effective.revision,
    )

/**
 * Maps the same fields as the effective profile but without a revision; this is the form used for
 * the defaults.
 */
private fun ServerProfileContent.toPayload(): ServerProfileContentPayload =
    ServerProfileContentPayload(
        name = name,
        description = description,
        iconBase64 = iconPng?.let { Base64.getEncoder().encodeToString(it) },
    )
