package ixlavik

import androidx.compose.runtime.mutableStateOf

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KProperty

import kotlinx.serialization.json.Json

/**
 * Returns a delegate backed by a snapshot state that also writes every new value through to [setting].
 */
fun <T> mutableStateOfSetting(
	setting: KMutableProperty0<T>,
	initialValue: T = setting.get()
): ReadWriteProperty<Any?, T> = object : ReadWriteProperty<Any?, T> {
	
	// Read once at creation; later direct changes to setting are not seen by readers.
	private val mutableState = mutableStateOf(initialValue)
	
	override fun getValue(thisRef: Any?, property: KProperty<*>) =
		mutableState.value
	
	override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
		mutableState.value = value
		// Runs after the state update, so a throwing setter leaves the two out of sync.
		setting.set(value)
	}
}

fun Json.decodeSettings(json: String): StoredSettings {
	return decodeFromString(StoredSettings.serializer(), json)
}
