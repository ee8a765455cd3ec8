/*
 * Exposes the suggestTournamentFitTagForNewFits flag of one StoredSettings as a mutable property
 * reference for code expecting a KMutableProperty0.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SuggestTournamentFitTagForNewFitsReference(receiver: Any?) : MutablePropertyReference0Impl(
	receiver,
	StoredSettings::class.java,
	"suggestTournamentFitTagForNewFits",
	"getSuggestTournamentFitTagForNewFits()Z",
	0
) {
	override fun get() = (receiver as StoredSettings).suggestTournamentFitTagForNewFits
	/**
	 * Accepts only a Boolean; null or any other type throws.
	 */
	override fun set(value: Any?) {
		(receiver as StoredSettings).suggestTournamentFitTagForNewFits = (value as Boolean)
	}
}
