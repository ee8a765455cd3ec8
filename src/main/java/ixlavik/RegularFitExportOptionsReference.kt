/*
 * Exposes the regularFitExportOptions setting of one StoredSettings as a mutable property
 * reference, so it can be handed to code expecting a KMutableProperty0.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class RegularFitExportOptionsReference(receiver: Any?) : MutablePropertyReference0Impl(
	receiver,
	StoredSettings::class.java,
	"regularFitExportOptions",
	"getRegularFitExportOptions()Ltheorycrafter/FitExportOptionSettings;",
	0
) {
	override fun get() = (receiver as StoredSettings).regularFitExportOptions
	/**
	 * A null value throws at the cast.
	 */
	override fun set(value: Any?) {
		(receiver as StoredSettings).regularFitExportOptions = (value as FitExportOptionSettings)
	}
}
