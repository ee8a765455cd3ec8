/*
 * Exposes the uiScalePct setting of one StoredSettings as a mutable property reference.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class UiScaleFactorPctReference(receiver: Any?) : MutablePropertyReference0Impl(
	receiver,
	StoredSettings::class.java,
	"uiScalePct",
	"getUiScalePct()I",
	0
) {
	override fun get() = (receiver as StoredSettings).uiScalePct
	/**
	 * Any Number is accepted and truncated, so 125.9 stores 125.
	 */
	override fun set(value: Any?) {
		(receiver as StoredSettings).uiScalePct = (value as Number).toInt()
	}
}
