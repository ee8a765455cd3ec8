/*
 * Binds the activeTournamentId property of one StoredSettings object so generic code can read and
 * write it through get and set.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class ActiveTournamentIdReference(
    receiver: Any?,
) : MutablePropertyReference0Impl(
    receiver,
    StoredSettings::class.java,
    "activeTournamentId",
    "getActiveTournamentId()Ljava/lang/String;",
    0,
) {
    public override fun get(): Any? = (receiver as StoredSettings).activeTournamentId

    public override fun set(value: Any?) {
        (receiver as StoredSettings).activeTournamentId = value as String?
    }
}
