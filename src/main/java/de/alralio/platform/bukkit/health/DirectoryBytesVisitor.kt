/*
 * Sums the sizes of regular files under a root directory for ServerStorageMonitor. The total
 * builds up in a shared LongRef that the caller reads after the walk. The cancellation callback
 * runs first in every step, so an exceeded budget can stop a long walk by throwing.
 */
package de.alralio.platform.bukkit.health

import java.io.IOException
import java.nio.file.FileStore
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

import kotlin.jvm.internal.Ref

internal class DirectoryBytesVisitor(
    private val checkCancellation: () -> Unit,
    private val fileStore: FileStore?,
    private val root: Path,
    private val owner: ServerStorageMonitor,
    private val bytes: Ref.LongRef,
) : SimpleFileVisitor<Path>() {
    // Subdirectories on a different file store than the root are not counted.
    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        checkCancellation()
        // The root itself is never skipped, and a null fileStore turns off the store comparison.
        return if (fileStore != null && dir != root && Files.getFileStore(dir) != fileStore)
            FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE
    }

    // The monitor's own cache file is excluded from the total.
    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        checkCancellation()
        if (file == owner.cacheFile) return FileVisitResult.CONTINUE
        // Directories, symlinks and other non-regular entries add nothing.
        if (attrs.isRegularFile) bytes.element += attrs.size()
        return FileVisitResult.CONTINUE
    }

    // Files vanishing during the walk are ignored; any other failure, or a missing root, is rethrown.
    override fun visitFileFailed(file: Path, error: IOException): FileVisitResult {
        checkCancellation()
        // Throwing here ends the whole walk.
        if (file == root || error !is NoSuchFileException) throw error
        return FileVisitResult.CONTINUE
    }
}
