/*
 * Binds the boolean doNotAskAboutNonCurrentButActiveTournament of one StoredSettings object, so
 * get and set read and write it on that receiver.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DoNotAskAboutNonCurrentButActiveTournamentReference(
    receiver: Any?,
) : MutablePropertyReference0Impl(
    receiver,
    StoredSettings::class.java,
    "doNotAskAboutNonCurrentButActiveTournament",
    "getDoNotAskAboutNonCurrentButActiveTournament()Z",
    0,
) {
    public override fun get(): Any? = (receiver as StoredSettings).doNotAskAboutNonCurrentButActiveTournament

    public override fun set(value: Any?) {
        (receiver as StoredSettings).doNotAskAboutNonCurrentButActiveTournament = value as Boolean
    }
}
