/*
 * Binds the nullable tournamentId of one StoredTournamentWindowSettings object so get and set read
 * and write it.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class TournamentIdReference(
    receiver: Any?,
) : MutablePropertyReference0Impl(
    receiver,
    StoredTournamentWindowSettings::class.java,
    "tournamentId",
    "getTournamentId()Ljava/lang/String;",
    0,
) {
    public override fun get(): Any? = (receiver as StoredTournamentWindowSettings).tournamentId

    /**
     * Null is accepted and stored, while a non-String throws.
     */
    public override fun set(value: Any?) {
        (receiver as StoredTournamentWindowSettings).tournamentId = value as String?
    }
}
