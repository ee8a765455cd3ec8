/*
 * Builds the ordered list of choices offered when picking a charge for a module. chargeGrouping
 * fetches the module's charges from EveData and hands them to one grouping function picked by the
 * kind of module. Turret ammunition and missiles go through weaponChargeGrouping, which buckets
 * charges by a SectionSpec and orders the buckets by its order number. Cap and ancillary boosters
 * are bucketed by meta group, and the other kinds produce flat lists of SingleCharge entries.
 * Ancillary boosters and the default case put a null entry first, which stands for loading no
 * charge.
 */
package ixlavik.ui.fiteditor

import eve.data.DamageType
import eve.data.EveData
import eve.data.typeid.isAutoTargetingMissile
import eve.data.typeid.isFuryMissile
import eve.data.typeid.isPrecisionMissile
import eve.data.typeid.isJavelinMissile
import eve.data.typeid.isRageMissile
import eve.data.typeid.isAncillaryRemoteShieldBooster
import eve.data.typeid.isAncillaryShieldBooster
import eve.data.typeid.isBombLauncher
import eve.data.typeid.isBreacherPodLauncher
import eve.data.typeid.isCapacitorBooster
import eve.data.typeid.isCommandBurst
import eve.data.typeid.isEnergyWeapon
import eve.data.typeid.isEntropicDisintegrator
import eve.data.typeid.isHybridWeapon
import eve.data.typeid.isMissileLauncher
import eve.data.typeid.isProjectileWeapon
import eve.data.typeid.isVortonProjector
import eve.data.typeid.isElitePirateFactionItem
import eve.data.typeid.isEmpireNavyFactionItem
import eve.data.typeid.isLowTierPirateFactionItem
import eve.data.types.ChargeType
import eve.data.types.ModuleType

fun chargeGrouping(eveData: EveData, moduleType: ModuleType): ChargeGrouping {
    val charges = eveData.chargesForModule(moduleType)

    return with(eveData) {
        // Boosters are tested before the when, so they always get meta-group sections. The
        // with(eveData) scope supplies the EveData receiver that the imported type predicates are
        // called with.
        if (moduleType.isCapacitorBooster()
            || moduleType.isAncillaryShieldBooster()
            || moduleType.isAncillaryRemoteShieldBooster()
        ) {
            capBoosterGrouping(eveData, moduleType, charges)
        } else {
            when {
                // Branches are tried in order and the first match wins, so bomb launchers are
                // routed before the general missile-launcher test can claim them.
                isCommandBurst(moduleType) -> commandBurstChargeGrouping(eveData, charges)
                moduleType.isBombLauncher() -> bombGrouping(eveData, charges)
                isMissileLauncher(moduleType) -> missileGrouping(eveData, charges)
                moduleType.isProjectileWeapon() -> projectileGrouping(eveData, charges)
                moduleType.isEnergyWeapon() -> crystalGrouping(eveData, charges)
                moduleType.isHybridWeapon() -> hybridChargeGrouping(eveData, charges)
                moduleType.isEntropicDisintegrator() -> exoticPlasmaChargeGrouping(eveData, charges)
                moduleType.isVortonProjector() -> condenserPackGrouping(eveData, charges)
                moduleType.isBreacherPodLauncher() -> breacherPodGrouping(eveData, charges)
                else -> defaultChargeGrouping(charges)
            }
        }
    }
}

/**
 * Groups charges by metaGroupId and orders the groups by that id. sortedBy puts a null key first,
 * so ids null, 4, 1 give the sections nullMetaGroupName, then group 1, then group 4.
 */
private fun metaGroupSections(
    eveData: EveData,
    charges: Collection<ChargeType>,
    nullMetaGroupName: String,
    sortAndFilterSection: (List<ChargeType>) -> List<ChargeType>,
) = charges
    .groupBy(ChargeType::metaGroupId)
    .entries
    .sortedBy(Map.Entry<Int?, *>::key)
    .map { (metaGroupId, charges) ->
        val metaGroupName = metaGroupId?.let { eveData.metaGroups[metaGroupId].name } ?: nullMetaGroupName
        ChargeGrouping.Section(metaGroupName, sortAndFilterSection(charges))
    }

private fun damageTypeSections(
    charges: Collection<ChargeType>,
    sortAndFilterSection: (List<ChargeType>) -> List<ChargeType>,
) = charges
    .groupBy(ChargeType::primaryDamageType)
    .entries
    .sortedBy(Map.Entry<DamageType?, *>::key)
    .map { (damageType, charges) ->
        ChargeGrouping.Section(damageType!!.displayName, sortAndFilterSection(charges))
    }

private fun capBoosterGrouping(eveData: EveData, moduleType: ModuleType, charges: Collection<ChargeType>): ChargeGrouping {
    // A charge without a meta group lands in the leading "Regular" section, and each section is
    // listed by ascending itemId.
    val sections = metaGroupSections(eveData, charges, nullMetaGroupName = "Regular") { charges ->
        charges.sortedBy { it.itemId }
    }
    return ChargeGrouping(buildList {
        // Only ancillary boosters get a leading no-charge entry, placed before every section;
        // plain capacitor boosters list only charges.
        if (with(eveData) { moduleType.isAncillaryShieldBooster() || moduleType.isAncillaryRemoteShieldBooster() }) {
            add(ChargeGrouping.SingleCharge(null))
        }
        addAll(sections)
    })
}

private fun commandBurstChargeGrouping(data: EveData, charges: Collection<ChargeType>): ChargeGrouping {
    // No sections here: the order comes entirely from the command burst comparator.
    return ChargeGrouping.flat(charges.sortedWith(data.getCommandBurstChargeComparator()))
}

/**
 * The list is flat, ordered by the bomb deployment skill level each bomb needs, then by damage
 * type, then by itemId as the final tiebreak.
 */
private fun bombGrouping(eveData: EveData, charges: Collection<ChargeType>): ChargeGrouping {
    return ChargeGrouping.flat(
        charges.sortedWith(
            compareBy(
                { it.requiredSkillLevel(eveData.itemTypeIds.bombDeploymentSkill) },
                ChargeType::primaryDamageType,
                ChargeType::itemId,
            )
        )
    )
}

private fun missileGrouping(eveData: EveData, charges: Collection<ChargeType>) =
    weaponChargeGrouping(charges) { charge ->
        with(eveData) {
            // The first matching branch decides, so the combined auto-targeting and navy test must
            // come before the separate navy and auto-targeting tests. Otherwise a navy
            // auto-targeting missile would land in "Empire Faction". Rage and Fury share order 3
            // (as do Javelin and Precision at 4), so those pairs keep the order in which groupBy
            // first met them.
            when {
                charge.isJavelinMissile() -> SectionSpec("Javelin", 4)
                charge.isPrecisionMissile() -> SectionSpec("Precision", 4)
                charge.isRageMissile() -> SectionSpec("Rage", 3)
                charge.isFuryMissile() -> SectionSpec("Fury", 3)
                charge.isLowTierPirateFactionItem() -> SectionSpec("Pirate", 5)
                charge.isElitePirateFactionItem() -> SectionSpec("Elite Pirate", 6)
                charge.isAutoTargetingMissile() && charge.isEmpireNavyFactionItem() ->
                    SectionSpec("Faction Auto-Targeting", 8)
                charge.isEmpireNavyFactionItem() -> SectionSpec("Empire Faction", 2)
                charge.isAutoTargetingMissile() -> SectionSpec("Auto-Targeting", 7)
                else -> SectionSpec("Tech I", 1)
            }
        }
    }

/**
 * As a data class, two specs with the same title and order are the same groupBy key and so form
 * one section. The order only positions the sections and does not affect which section a charge
 * falls into.
 */
private data class SectionSpec(
    val title: String,
    val order: Int,
)

/**
 * Sections are shown by ascending spec order, a stable sort. Within a section, charges go by
 * ascending totalDamage, with primaryDamageType breaking ties.
 */
private fun weaponChargeGrouping(
    charges: Collection<ChargeType>,
    sectionOfCharge: (ChargeType) -> SectionSpec,
): ChargeGrouping = ChargeGrouping(
    charges.groupBy(sectionOfCharge)
        .entries.sortedBy { (spec, _) -> spec.order }
        .map { (spec, section) ->
            ChargeGrouping.Section(
                spec.title,
                section.sortedWith(compareBy(ChargeType::totalDamage, ChargeType::primaryDamageType))
            )
        }
)

private fun projectileGrouping(eveData: EveData, charges: Collection<ChargeType>) =
    weaponChargeGrouping(charges) { charge ->
        val chargeName = charge.name
        when {
            // The Tech 2 meta-group test wins over the name tests, and the names are matched as
            // substrings anywhere in the charge name.
            charge.metaGroupId == eveData.metaGroups.tech2.id -> SectionSpec("Tech 2", 2)
            "Republic Fleet" in chargeName -> SectionSpec("Republic Fleet", 3)
            "Arch Angel" in chargeName -> SectionSpec("Arch Angel", 4)
            "Domination" in chargeName -> SectionSpec("Domination", 5)
            else -> SectionSpec("Tech 1", 1)
        }
    }

private fun crystalGrouping(eveData: EveData, charges: Collection<ChargeType>) =
    weaponChargeGrouping(charges) { charge ->
        val chargeName = charge.name
        // The longer faction names are checked first, since they contain the shorter ones
        when {
            // Test order and display order differ. "Blood" is tested after "Dark Blood" yet is
            // shown earlier, with order 4 against 6.
            charge.metaGroupId == eveData.metaGroups.tech2.id -> SectionSpec("Tech 2", 2)
            "Imperial Navy" in chargeName -> SectionSpec("Imperial Navy", 3)
            "Dark Blood" in chargeName -> SectionSpec("Dark Blood", 6)
            "True Sanshas" in chargeName -> SectionSpec("True Sanshas", 7)
            "Blood" in chargeName -> SectionSpec("Blood", 4)
            "Sanshas" in chargeName -> SectionSpec("Sanshas", 5)
            else -> SectionSpec("Tech 1", 1)
        }
    }

private fun hybridChargeGrouping(eveData: EveData, charges: Collection<ChargeType>) =
    weaponChargeGrouping(charges) { charge ->
        val chargeName = charge.name
        // "Dread Guristas" is checked before "Guristas", since it contains it
        when {
            // Here too display order differs from test order: Guristas (6) is shown before Dread
            // Guristas (7) and Guardian (8).
            charge.metaGroupId == eveData.metaGroups.tech2.id -> SectionSpec("Tech 2", 2)
            "Federation Navy" in chargeName -> SectionSpec("Federation Navy", 3)
            "Caldari Navy" in chargeName -> SectionSpec("Caldari Navy", 4)
            "Shadow" in chargeName -> SectionSpec("Shadow", 5)
            "Dread Guristas" in chargeName -> SectionSpec("Dread Guristas", 7)
            "Guardian" in chargeName -> SectionSpec("Guardian", 8)
            "Guristas" in chargeName -> SectionSpec("Guristas", 6)
            else -> SectionSpec("Tech 1", 1)
        }
    }

private fun exoticPlasmaChargeGrouping(eveData: EveData, charges: Collection<ChargeType>) =
    singleGroupSortedByRange(eveData, charges)

private fun condenserPackGrouping(eveData: EveData, charges: Collection<ChargeType>) =
    singleGroupSortedByRange(eveData, charges)

private fun breacherPodGrouping(eveData: EveData, charges: Collection<ChargeType>) =
    singleGroupSortedByRange(eveData, charges)

/**
 * One flat list in ascending weaponRangeMultiplier order. A charge without that attribute sorts as
 * 0.0.
 */
private fun singleGroupSortedByRange(eveData: EveData, charges: Collection<ChargeType>): ChargeGrouping {
    return ChargeGrouping.flat(
        charges.sortedBy { it.attributeValueOrNull(eveData.attributes.weaponRangeMultiplier) ?: 0.0 }
    )
}

private fun defaultChargeGrouping(charges: Collection<ChargeType>): ChargeGrouping {
    // The first entry is null, meaning no charge. The charges follow, by groupId, then metaGroupId
    // (nulls first), then itemId.
    return ChargeGrouping.flat(buildList<ChargeType?> {
        add(null)
        addAll(charges.sortedWith(compareBy(ChargeType::groupId, ChargeType::metaGroupId, ChargeType::itemId)))
    })
}

/**
 * The charges a module can load, in titled sections and single entries; a null charge stands for
 * loading no charge.
 */
class ChargeGrouping(val entries: List<Entry>) {

    /**
     * Being sealed lets flatten's when cover both kinds without an else branch.
     */
    sealed interface Entry

    class Section(val title: String, val charges: List<ChargeType>) : Entry

    class SingleCharge(val charge: ChargeType?) : Entry

    /**
     * All the entries' charges, in order.
     */
    fun flatten(): List<ChargeType?> = entries.flatMap {
        // A Section contributes all its charges and drops its title. A SingleCharge contributes
        // exactly one item, which may be null.
        when (it) {
            is Section -> it.charges
            is SingleCharge -> listOf(it.charge)
        }
    }

    companion object {
        /**
         * Each charge, null included, becomes its own SingleCharge, so the result has no titled
         * sections.
         */
        fun flat(charges: List<ChargeType?>) = ChargeGrouping(charges.map(::SingleCharge))
    }
}
