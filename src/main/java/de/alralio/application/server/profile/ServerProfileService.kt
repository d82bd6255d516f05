/*
 * Builds a server profile by layering stored overrides over provider defaults field by field, and
 * stamps the merged content with a SHA-256 revision. Reads load both sources fresh on each call.
 * Update validates and normalizes the overrides, saves them, and returns the defaults, the saved
 * overrides and the merged result; a failed require throws before anything is saved.
 */
package de.alralio.application.server.profile

import java.io.ByteArrayInputStream
import java.security.MessageDigest
import javax.imageio.ImageIO

class ServerProfileService(
    private val defaultsProvider: ServerProfileDefaultsProviderInterface,
    private val repository: ServerProfileRepositoryInterface,
) {
    /**
     * With no stored name override, this falls back to the provider's default name.
     */
    suspend fun name(): String = repository.load().name ?: defaultsProvider.name()

    suspend fun profile(): EffectiveServerProfile = effective(defaultsProvider.defaults(), repository.load())

    suspend fun settings(): ServerProfileSettings {
        val defaults = defaultsProvider.defaults()
        val overrides = repository.load()
        return ServerProfileSettings(defaults, overrides, effective(defaults, overrides))
    }

    suspend fun update(overrides: ServerProfileOverrides): ServerProfileSettings {
        val validated = validate(overrides)
        repository.save(validated)
        val defaults = defaultsProvider.defaults()
        return ServerProfileSettings(defaults, validated, effective(defaults, validated))
    }

    private fun validate(overrides: ServerProfileOverrides): ServerProfileOverrides {
        // The name is trimmed first, so a whitespace-only name is rejected as blank, and its
        // length is counted in code points, so a surrogate pair counts once.
        val name = overrides.name?.trim()
        require(name == null || name.isNotEmpty()) { "Server profile name must not be blank." }
        require(name == null || name.codePointCount(0, name.length) <= MAX_NAME_LENGTH) { "Server profile name is too long." }
        // Line endings become LF before trimming, so "a\r\nb" becomes "a\nb" and counts as three
        // code points.
        val description = overrides.description
            ?.replace("\r\n", "\n")
            ?.replace('\r', '\n')
            ?.trim()
        require(description == null || description.codePointCount(0, description.length) <= MAX_DESCRIPTION_LENGTH) {
            "Server profile description is too long."
        }
        overrides.iconPng?.let(::validateIcon)
        // Stores a copy of the icon so later changes to the caller's array cannot alter what is
        // saved.
        return ServerProfileOverrides(name, description, overrides.iconPng?.copyOf())
    }

    private fun validateIcon(bytes: ByteArray) {
        // Cheap byte checks run before the image decoder sees oversized or non-PNG data.
        require(bytes.size <= MAX_ICON_BYTES) { "Server profile icon is too large." }
        require(bytes.size >= PNG_HEADER_BYTES && PNG_SIGNATURE.indices.all { bytes[it] == PNG_SIGNATURE[it] }) {
            "Server profile icon is not a PNG."
        }
        // Width and height are read from fixed offsets 16 and 20, so at least 24 bytes are
        // required.
        require(String(bytes, 12, 4, Charsets.US_ASCII) == "IHDR") { "Server profile icon has no IHDR header." }
        val width = readPngDimension(bytes, 16)
        val height = readPngDimension(bytes, 20)
        // 128x128 passes; 128x64 and 0x0 fail.
        require(width in 1..MAX_ICON_DIMENSION && height == width) { "Server profile icon must be square and at most 256x256 pixels." }
        // A decoder exception and a null result both become the same invalid-PNG error.
        val decoded = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()
            ?: throw IllegalArgumentException("Server profile icon is not a valid PNG.")
        require(decoded.width == width && decoded.height == height) { "Server profile icon is not a valid PNG." }
    }

    /**
     * Reads a big-endian 32-bit value, masking each byte to stop sign extension, so bytes 00 00 01
     * 00 give 256.
     */
    private fun readPngDimension(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xff) shl 24) or
            ((bytes[offset + 1].toInt() and 0xff) shl 16) or
            ((bytes[offset + 2].toInt() and 0xff) shl 8) or
            (bytes[offset + 3].toInt() and 0xff)

    /**
     * Fields fall back independently, so overriding only the name keeps the default description
     * and icon.
     */
    private fun effective(defaults: ServerProfileContent, overrides: ServerProfileOverrides): EffectiveServerProfile {
        val content = ServerProfileContent(
            name = overrides.name ?: defaults.name,
            description = overrides.description ?: defaults.description,
            iconPng = overrides.iconPng ?: defaults.iconPng,
        )
        return EffectiveServerProfile(content, revision(content))
    }

    private fun revision(content: ServerProfileContent): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update("alralio-server-profile-v1\u0000".toByteArray(Charsets.UTF_8))
        digest.update(content.name.toByteArray(Charsets.UTF_8))
        // Zero-byte separators keep name "ab" with description "c" from hashing like name "a" with
        // description "bc".
        digest.update(0)
        content.description?.let { digest.update(it.toByteArray(Charsets.UTF_8)) }
        digest.update(0)
        content.iconPng?.let(digest::update)
        // Renders the 32-byte digest as 64 lowercase hex characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val MAX_NAME_LENGTH = 64
        const val MAX_DESCRIPTION_LENGTH = 256
        const val MAX_ICON_DIMENSION = 256
        const val MAX_ICON_BYTES = 256 * 1024
        const val PNG_HEADER_BYTES = 24
        val PNG_SIGNATURE = byteArrayOf(
            0x89.toByte(),
            0x50,
            0x4e,
            0x47,
            0x0d,
            0x0a,
            0x1a,
            0x0a,
        )
    }
}
