/*
 * Wraps the fitExportOptionsDialogValues setting of one StoredSettings as a mutable property
 * reference, so it can be passed as a KMutableProperty0.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class FitExportOptionsDialogValuesReference(receiver: Any?) : MutablePropertyReference0Impl(
	receiver,
	StoredSettings::class.java,
	"fitExportOptionsDialogValues",
	"getFitExportOptionsDialogValues()Ltheorycrafter/FitExportOptionSettings;",
	0
) {
	override fun get() = (receiver as StoredSettings).fitExportOptionsDialogValues
	/**
	 * A null or non-FitExportOptionSettings value fails the cast and throws.
	 */
	override fun set(value: Any?) {
		(receiver as StoredSettings).fitExportOptionsDialogValues = (value as FitExportOptionSettings)
	}
}
