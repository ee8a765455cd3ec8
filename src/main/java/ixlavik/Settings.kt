package ixlavik

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KProperty
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json

/**
 * The JSON form of the settings file; unknown keys (of other versions) are skipped.
 */
internal val SettingsJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    prettyPrint = true
}

/**
 * Base of settings kept in a [StoredSettings] and written to [file] (as JSON) whenever they change;
 * with no file, they are kept in memory only.
 */
abstract class Settings(
    private val storedSettings: StoredSettings,
    private val file: Path?,
) {

    /**
     * Guards [storedSettings]; held while a setting changes and while the settings are encoded.
     */
    protected val accessLock: Lock = ReentrantLock()

    private val writeScheduled = AtomicBoolean(false)

    /**
     * A plain delegate reading and writing [storedProperty].
     */
    protected fun <T> storedSetting(storedProperty: KMutableProperty0<T>) = object : ReadWriteProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = accessLock.withLock { storedProperty.get() }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            accessLock.withLock { storedProperty.set(value) }
            triggerWrite()
        }
    }

    /**
     * A snapshot state holding [property]'s value; setting it also sets [property].
     */
    protected fun <T> mutableStateOfStoredSetting(property: KMutableProperty0<T>): MutableState<T> =
        object : MutableState<T> {
            private val state = mutableStateOf(accessLock.withLock { property.get() })

            override var value: T
                get() = state.value
                set(value) {
                    state.value = value
                    accessLock.withLock { property.set(value) }
                    triggerWrite()
                }

            override fun component1() = value

            override fun component2(): (T) -> Unit = { value = it }
        }

    /**
     * Writes the settings to the file soon, on the writer thread; requests made before the write
     * starts are served by it.
     */
    fun triggerWrite() {
        if ((file != null) && writeScheduled.compareAndSet(false, true))
            writer.execute(::write)
    }

    /**
     * Waits until the requested writes are done.
     */
    fun flush() {
        writer.submit { }.get()
    }

    private fun write() {
        writeScheduled.set(false)
        val json = accessLock.withLock { SettingsJson.encodeToString(StoredSettings.serializer(), storedSettings) }
        val target = java.nio.file.Path.of(file.toString())
        val temp = target.resolveSibling("${target.fileName}.tmp")
        try {
            Files.writeString(temp, json)
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: Exception) {
            System.err.println("Failed to write settings to $target")
            e.printStackTrace()
        }
    }

    private companion object {
        val writer = Executors.newSingleThreadExecutor { Thread(it, "Settings writer").apply { isDaemon = true } }
    }
}
