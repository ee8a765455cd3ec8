/*
 * Binds the open flag of one StoredWindowSettingsWithOpenState object so untyped get and set can
 * read and write it.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class OpenReference(
    receiver: Any?,
) : MutablePropertyReference0Impl(
    receiver,
    StoredWindowSettingsWithOpenState::class.java,
    "open",
    "getOpen()Z",
    0,
) {
    /**
     * The receiver is cast on every call, so a receiver of another type, or null, throws here.
     */
    public override fun get(): Any? = (receiver as StoredWindowSettingsWithOpenState).open

    public override fun set(value: Any?) {
        (receiver as StoredWindowSettingsWithOpenState).open = value as Boolean
    }
}
