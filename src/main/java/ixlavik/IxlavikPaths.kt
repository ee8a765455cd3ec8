/*
 * Works out the app's per-user data and log directories for the host OS and creates them. A system
 * property can override the data directory. On Windows, createUserDirs first moves an older data
 * directory into the new location, but only when the new directory does not exist yet. That move
 * copies into a temporary sibling directory and renames it onto the target in one step, so the
 * target never holds a half-finished copy.
 */
package ixlavik

import compose.utils.OperatingSystem
import compose.utils.hostOs
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.io.deleteRecursively
import kotlin.io.path.CopyActionResult
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.copyToRecursively
import kotlin.lazy
import kotlinx.io.files.Path
import ixlavik.utils.isDirectory
import ixlavik.utils.toFile

object IxlavikPaths {
    val USER_HOME_DIR = File(System.getProperty("user.home"))

    // The system property ixlavik.userFilesDir (e.g. a temporary folder for tests) replaces it.
    val USER_FILES_DIR: Path = System.getProperty("ixlavik.userFilesDir")?.let { Path(it) } ?: run {
        val appName = "Ixlavik"
        val appNameLowercase = appName.lowercase()
        when (hostOs) {
            OperatingSystem.MacOS -> Path(USER_HOME_DIR.path, "Library/Application Support/" + appName)
            // On Windows the data directory sits under the APPDATA directory, or under
            // AppData\Roaming in the user home when that variable is unset or blank.
            OperatingSystem.Windows -> Path(windowsKnownDir("APPDATA", """AppData\Roaming""").path, appName)
            OperatingSystem.Linux -> Path(USER_HOME_DIR.path, ".local/share/$appNameLowercase")
            else -> Path(USER_HOME_DIR.path, ".$appNameLowercase")
        }
    }

    val USER_DESKTOP_DIR = File(System.getProperty("user.home"), "Desktop")

    /**
     * On Windows, logs go under the local app data directory, not the roaming data directory.
     * Other systems keep them inside USER_FILES_DIR.
     */
    val LOGS_DIR: File =
        if (hostOs == OperatingSystem.Windows) {
            File(windowsKnownDir("LOCALAPPDATA", """AppData\Local"""), """Ixlavik\logs""")
        } else {
            File(USER_FILES_DIR.toString(), "logs")
        }

    /** Legacy location of the user files dir on Windows. */
    private val legacyWindowsUserFilesDir by lazy(LazyThreadSafetyMode.NONE) {
        File(USER_HOME_DIR, """AppData\Theorycrafter\Theorycrafter""")
    }

    // The directory named by the environment variable, or the fallback under the user home dir if it's unset or blank
    private fun windowsKnownDir(userEnvVar: String, fallback: String): File =
        System.getenv(userEnvVar).let { if (it.isNullOrBlank()) File(USER_HOME_DIR, fallback) else File(it) }

    private fun createDirIfMissing(dir: File) {
        // An existing directory is accepted as is. mkdirs returns false when the path already
        // exists as a file or cannot be created, and that case becomes an IOException.
        if (!dir.isDirectory) {
            if (!dir.mkdirs()) {
                throw IOException("Unable to create directory $dir")
            }
        }
    }

    fun createUserDirs() {
        // Migration must run before the directories are created. Otherwise USER_FILES_DIR would
        // already exist and the migration would skip itself.
        if (hostOs == OperatingSystem.Windows) {
            migrateLegacyWindowsUserFiles()
        }

        createDirIfMissing(USER_FILES_DIR.toFile())
        createDirIfMissing(LOGS_DIR)
    }

    private fun migrateLegacyWindowsUserFiles() {
        if (USER_FILES_DIR.isDirectory()) {
            // We already have the new directory, nothing to do
            return
        }
        if (!legacyWindowsUserFilesDir.isDirectory) {
            // No legacy location, also nothing to do
            return
        }
        val userFilesPath = java.nio.file.Path.of(USER_FILES_DIR.toString())
        val legacyDir = legacyWindowsUserFilesDir.toPath()
        val legacyLogsDir = legacyDir.resolve("logs")
        // Then copy everything except logs over.
        try {
            // startsWith compares whole path components, so the legacy logs directory and
            // everything under it are skipped.
            copyDirAtomically(legacyDir, userFilesPath, exclude = { it.startsWith(legacyLogsDir) })
            println("Copied user files from $legacyDir to $userFilesPath")
        } catch (e: Exception) {
            System.err.println("Failed to copy user files from $legacyDir to $userFilesPath")
            e.printStackTrace()
        }
    }

    @OptIn(ExperimentalPathApi::class)
    private fun copyDirAtomically(
        source: java.nio.file.Path,
        target: java.nio.file.Path,
        exclude: (java.nio.file.Path) -> Boolean = { false },
    ) {
        val parent = target.toAbsolutePath().parent!!
        Files.createDirectories(parent)
        // The temporary directory is created in the target's parent, so the final ATOMIC_MOVE is a
        // rename on the same filesystem. Its name is the target's name plus ".migrating" and a
        // generated suffix.
        val tempDir = Files.createTempDirectory(parent, "${target.fileName}.migrating")
        try {
            source.copyToRecursively(
                tempDir,
                followLinks = false,
                copyAction = { src, dst ->
                    if (exclude(src)) {
                        CopyActionResult.SKIP_SUBTREE
                    } else {
                        // The destination root already exists as tempDir, so an existing directory
                        // must be tolerated rather than treated as a conflict.
                        src.copyToIgnoringExistingDirectory(dst, followLinks = false)
                    }
                },
            )
            // Throws on failure
            Files.move(tempDir, target, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: Exception) {
            // Deletes the partial copy before rethrowing, so no stray temporary directory is left
            // next to the target.
            tempDir.toFile().deleteRecursively()
            throw e
        }
    }
}
