/*
 * Fixed skill-level presets with negative ids, each computing a level from an item type; Default
 * is the same object as AllLevel5.
 */
package ixlavik

object BuiltInSkillSets {
    val AllLevel5: SkillSetHandle = BuiltInSkillSetHandle(-1, "All Level 5") { _ -> 5 }

    /**
     * Types whose name contains Specialization get level 4, and all other types get 5.
     */
    private val SpecializationLevel4: SkillSetHandle = BuiltInSkillSetHandle(-2, "Specialization Level 4") { type ->
        if (type.name.contains("Specialization")) 4 else 5
    }

    private val Level0: SkillSetHandle = BuiltInSkillSetHandle(-3, "All Level 0") { _ -> 0 }

    val Default = AllLevel5

    val All = listOf(AllLevel5, SpecializationLevel4, Level0)
}
