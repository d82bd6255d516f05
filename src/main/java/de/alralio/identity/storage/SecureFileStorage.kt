/*
 * Wraps the file-system calls used to persist identity files, each falling back when the platform
 * lacks POSIX permissions or atomic moves.
 */
package de.alralio.identity.storage

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.util.EnumSet

internal object SecureFileStorage {
    /**
     * Creation throws FileAlreadyExistsException when the path exists, which callers use to detect
     * a concurrent creator; the fallback creates the file with default permissions.
     */
    fun createOwnerRestrictedFile(path: Path) {
        try {
            Files.createFile(
                path,
                PosixFilePermissions.asFileAttribute(
                    EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
                ),
            )
        } catch (_: UnsupportedOperationException) {
            // Some non-POSIX file systems cannot express owner-only permissions.
            Files.createFile(path)
        }
    }

    fun moveAtomically(temporaryPath: Path, targetPath: Path) {
        try {
            // Readers of the target see either the old file or the complete new one, never a
            // partly moved one.
            Files.move(temporaryPath, targetPath, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            // Falls back to a plain replacing move where the file system cannot move atomically.
            Files.move(temporaryPath, targetPath, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Unsupported permissions count as success; any other failure, such as an IOException, is
     * returned inside the Result instead of being thrown.
     */
    fun restrictToOwner(path: Path): Result<Unit> = runCatching<Unit> {
        Files.setPosixFilePermissions(
            path,
            EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
        )
    }.recoverCatching { throwable ->
        if (throwable is UnsupportedOperationException) {
            Unit
        } else {
            throw throwable
        }
    }
}
