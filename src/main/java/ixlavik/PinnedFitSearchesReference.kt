/*
 * Exposes the pinnedFitSearches setting of one StoredSettings as a KMutableProperty0-style
 * reference.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class PinnedFitSearchesReference(receiver: Any?) : MutablePropertyReference0Impl(
	receiver,
	StoredSettings::class.java,
	"pinnedFitSearches",
	"getPinnedFitSearches()Ljava/util/List;",
	0
) {
	override fun get() = (receiver as StoredSettings).pinnedFitSearches
	/**
	 * Only the List type is checked at runtime, so non-String elements get through and fail only
	 * when used as a String.
	 */
	@Suppress("UNCHECKED_CAST")
	override fun set(value: Any?) {
		(receiver as StoredSettings).pinnedFitSearches = (value as List<String>)
	}
}
