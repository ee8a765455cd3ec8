package eve.data.ordering

import eve.data.ImplantSet
import eve.data.ImplantTypes
import eve.data.types.BoosterType
import eve.data.types.ImplantType


// Comparators of related item types; each orders only the pairs of types it relates (e.g. the same implant in
// different grades), and finds all others equal, so that they can be chained with `then`.


/**
 * Returns a comparator that compares the keys [key] gives to both items, if both have one and with the same
 * [family]; otherwise the items are equal.
 */
private fun <T, F, K : Comparable<K>> familyComparator(family: (T) -> F?, key: (T) -> K?) = Comparator<T> { a, b ->
    val familyA = family(a)
    val keyA = key(a)
    val keyB = key(b)
    if ((familyA == null) || (familyA != family(b)) || (keyA == null) || (keyB == null)) 0 else keyA.compareTo(keyB)
}

/**
 * An implant name ending with a number, e.g. "Inherent Implants 'Noble' Repair Systems RS-601".
 */
private val NUMBERED_IMPLANT_NAME = Regex("(.*\\D)(\\d+)")

/**
 * Orders the implants that differ only in their number, e.g. "... RS-601", "... RS-603", "... RS-605".
 */
val IMPLANT_NUMBERS_COMPARATOR: Comparator<ImplantType> = familyComparator(
    family = { NUMBERED_IMPLANT_NAME.matchEntire(it.name)?.groupValues?.get(1) },
    key = { NUMBERED_IMPLANT_NAME.matchEntire(it.name)?.groupValues?.get(2)?.toInt() }
)

/**
 * Orders the learning (attribute enhancing) implants of the same slot by their bonus.
 */
val LEARNING_IMPLANTS_COMPARATOR: Comparator<ImplantType> =
    familyComparator(family = { it.slot.takeIf { _ -> it.skillLearningBonus != null } }, key = { it.skillLearningBonus })

private fun pirateImplantNameParts(implant: ImplantType) =
    ImplantTypes.PIRATE_IMPLANT_NAME.matchEntire(implant.name)?.groupValues

/**
 * Orders the pirate set implants of the same set and slot by grade (low, mid, high).
 */
val SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR: Comparator<ImplantType> = familyComparator(
    family = { implant -> pirateImplantNameParts(implant)?.let { it[2] to it[3] } },
    key = { implant -> pirateImplantNameParts(implant)?.let { parts -> ImplantSet.Grade.entries.first { it.displayName == parts[1] } } }
)

/**
 * Orders the pirate set implants of the same set and grade by slot.
 */
val SAME_TYPE_PIRATE_IMPLANTS_COMPARATOR: Comparator<ImplantType> = familyComparator(
    family = { implant -> pirateImplantNameParts(implant)?.let { it[1] to it[2] } },
    key = { implant -> implant.slot.takeIf { pirateImplantNameParts(implant) != null } }
)

private val CLASSIC_BOOSTER_GRADES = listOf("Synth", "Standard", "Improved", "Strong")

/**
 * Orders the grades of the same classic booster, e.g. "Synth Blue Pill Booster", "Standard Blue Pill Booster",
 * "Improved ..." and "Strong ...".
 */
val CLASSIC_BOOSTER_COMPARATOR: Comparator<BoosterType> = familyComparator(
    family = { booster -> booster.name.substringAfter(' ').takeIf { booster.name.substringBefore(' ') in CLASSIC_BOOSTER_GRADES } },
    key = { booster -> CLASSIC_BOOSTER_GRADES.indexOf(booster.name.substringBefore(' ')).takeIf { it >= 0 } }
)

/**
 * An agency booster name, e.g. "Agency 'Pyrolancea' DB5 Dose II"; the groups are the booster name and the dose.
 */
private val AGENCY_BOOSTER_NAME = Regex("(Agency '.+') \\w+ Dose (I|II|III|IV)")

/**
 * Orders the doses of the same agency booster.
 */
val AGENCY_BOOSTER_COMPARATOR: Comparator<BoosterType> = familyComparator(
    family = { AGENCY_BOOSTER_NAME.matchEntire(it.name)?.groupValues?.get(1) },
    key = { booster -> AGENCY_BOOSTER_NAME.matchEntire(booster.name)?.groupValues?.get(2)?.let { listOf("I", "II", "III", "IV").indexOf(it) } }
)
