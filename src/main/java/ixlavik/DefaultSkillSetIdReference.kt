/*
 * Binds the integer defaultSkillSetId of one StoredSettings object so get and set can read and
 * write it.
 */
package ixlavik

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DefaultSkillSetIdReference(
    receiver: Any?,
) : MutablePropertyReference0Impl(
    receiver,
    StoredSettings::class.java,
    "defaultSkillSetId",
    "getDefaultSkillSetId()I",
    0,
) {
    public override fun get(): Any? = (receiver as StoredSettings).defaultSkillSetId

    public override fun set(value: Any?) {
        (receiver as StoredSettings).defaultSkillSetId = (value as Number).toInt()
    }
}
