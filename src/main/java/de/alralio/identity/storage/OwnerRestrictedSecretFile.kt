/*
 * Returns a random secret kept in a file, creating the file with owner-only permissions on first
 * use and otherwise reading it back trimmed. With padding dropped, 32 random bytes become 43
 * URL-safe Base64 characters.
 */
package de.alralio.identity.storage

import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.SecureRandom
import java.util.Base64

internal object OwnerRestrictedSecretFile {
    fun loadOrCreate(path: Path, randomBytes: Int, secureRandom: SecureRandom): CharArray {
        if (Files.exists(path)) {
            return Files.readString(path).trim().toCharArray()
        }

        val readableSecret = Base64
            .getUrlEncoder()
            .withoutPadding()
            .encodeToString(ByteArray(randomBytes).also(secureRandom::nextBytes))
        val pendingPath = path.resolveSibling(
            path.fileName.toString() + "." + java.lang.Long.toHexString(secureRandom.nextLong()) + ".tmp"
        )
        try {
            SecureFileStorage.createOwnerRestrictedFile(pendingPath)
            Files.writeString(pendingPath, readableSecret, StandardOpenOption.WRITE)
            Files.createLink(path, pendingPath)
        } catch (_: FileAlreadyExistsException) {
            return Files.readString(path).trim().toCharArray()
        } finally {
            Files.deleteIfExists(pendingPath)
        }
        return readableSecret.toCharArray()
    }
}
