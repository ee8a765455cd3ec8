/*
 * Converts stored fits to and from two text formats: the EFT text format and the game's XML
 * fittings format. The writers walk the racks in the order of RackNames, and the readers rebuild
 * fits through newStoredFit, which fills in whatever a ship can't be without. fitsFromText picks
 * the format by the text's first non-blank character and splits EFT text into one fit per header
 * line. Fits that fail to read are returned as unsuccessful rather than thrown.
 */
package ixlavik.formats

import eve.data.EveData
import eve.data.ModuleSlotType
import eve.data.types.ShipType
import eve.data.types.SubsystemType
import eve.data.utils.valueByEnum
import ixlavik.fits.defaultState
import ixlavik.fits.defaultStoredTacticalMode
import ixlavik.fits.defaultSubsystems
import ixlavik.fitting.items.Module
import ixlavik.storage.StoredFit
import ixlavik.utils.currentTimeMillis
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * The order of the racks in both formats, with the names the formats give their slots.
 */
private val RackNames = listOf(
    Triple(ModuleSlotType.LOW, "Low", "low"),
    Triple(ModuleSlotType.MEDIUM, "Med", "med"),
    Triple(ModuleSlotType.HIGH, "High", "hi"),
    Triple(ModuleSlotType.RIG, "Rig", "rig"),
)

/**
 * The when has no else branch, so it compiles only while it covers every ModuleSlotType.
 */
private fun StoredFit.rack(slotType: ModuleSlotType) = when (slotType) {
    ModuleSlotType.HIGH -> highSlotRack
    ModuleSlotType.MEDIUM -> medSlotRack
    ModuleSlotType.LOW -> lowSlotRack
    ModuleSlotType.RIG -> rigSlotRack
}

/**
 * The fit in the EFT text format: a "[Ship, Fit name]" line, then, each group after a blank line: the low, medium,
 * high and rig slot racks (a module's charge after a comma, " /OFFLINE" after an offline module, "[Empty Low slot]"
 * for an empty slot), the subsystems, the drones ("Name xN"), the implants, the boosters, the cargo ("Name xN") and
 * the mutations of the modules marked "[n]". [options] tell which of the optional sections are included.
 */
fun StoredFit.toEft(eveData: EveData, options: EftExportOptions): String {
    // Mutations are collected in the order their modules are written, so a module's mark "[n]" is
    // its position in this list plus one. For example, the second mutated module gets "[2]", and
    // the mutation section later lists it second.
    val mutations = mutableListOf<Pair<String, StoredFit.StoredMutation>>()
    // Yields one line list per rack, empty slots included; a rack's list is empty only when the
    // rack has no entries at all.
    val sections = RackNames.map { (slotType, slotName, _) ->
        rack(slotType).map { module ->
            if (module == null) return@map "[Empty $slotName slot]"
            val name = eveData.moduleType(module.itemId).name
            buildString {
                append(name)
                // The charge follows a comma, which the reader splits on (limit 2) to separate
                // module and charge.
                if (options.includeCharges) module.chargeTypeId?.let { append(", ${eveData.chargeType(it).name}") }
                // "/OFFLINE" comes before the mark, because the reader strips the mark first and
                // then checks for the "/OFFLINE" suffix.
                if (module.state == Module.State.OFFLINE) append(" /OFFLINE")
                // Filling the list here is safe because map runs eagerly, so the list is complete
                // before the mutation section below reads it.
                if (options.includeMutations) module.mutation?.let {
                    mutations += name to it
                    append(" [${mutations.size}]")
                }
            }
        }
    } + listOf(
        subsystems?.values.orEmpty().map { eveData.subsystemType(it.subsystemTypeId).name },
        droneGroups.map { "${eveData.droneType(it.droneTypeId).name} x${it.initialCount}" },
        if (options.includeImplants) implants.map { eveData.implantType(it.implantTypeId).name } else emptyList(),
        if (options.includeBoosters) boosters.map { eveData.boosterType(it.boosterTypeId).name } else emptyList(),
        if (options.includeCargo) cargoItems.map { "${eveData.cargoItemType(it.cargoItemTypeId).name} x${it.amount}" } else emptyList(),
        mutations.flatMapIndexed { index, (name, mutation) ->
            listOf(
                "[${index + 1}] $name",
                "  ${eveData.mutaplasmid(mutation.mutaplasmidTypeId)?.name ?: mutation.mutaplasmidTypeId}",
                "  " + mutation.attributeValues.joinToString { (attributeId, value) ->
                    "${eveData.attributes.find { it.id == attributeId }?.name ?: attributeId} $value"
                }
            )
        }
    )
    // Empty groups are dropped so that no section is separated by a double blank line; the reader
    // counts every blank line as a new section.
    return "[${eveData.shipType(shipTypeId).name}, $name]\n" +
            sections.filter { it.isNotEmpty() }.joinToString("\n\n") { it.joinToString("\n") }
}

/**
 * A new fit of [shipType] with the given parts; those a ship of its kind can't be without are the ship's defaults.
 */
private fun newStoredFit(
    eveData: EveData,
    name: String,
    shipType: ShipType,
    subsystems: Map<SubsystemType.Kind, SubsystemType>,
    racks: Map<ModuleSlotType, List<StoredFit.StoredModule?>>,
    droneGroups: List<StoredFit.StoredDroneGroup>,
    cargoItems: List<StoredFit.StoredCargoItem>,
    implants: List<StoredFit.StoredImplant> = emptyList(),
    boosters: List<StoredFit.StoredBooster> = emptyList(),
) = StoredFit(
    id = null, creationTime = currentTimeMillis(), lastModifiedTime = currentTimeMillis(), name = name, tags = emptyList(),
    skillSetId = null, shipTypeId = shipType.itemId, pilotSecurityStatus = null, isFlagship = false,
    tacticalMode = if (shipType.hasTacticalModes) defaultStoredTacticalMode(eveData, shipType) else null,
    subsystems = if (shipType.usesSubsystems) defaultSubsystems(eveData, shipType).let { defaults ->
        valueByEnum { StoredFit.StoredSubsystem(subsystems[it] ?: defaults[it]) }
    } else null,
    highSlotRack = racks[ModuleSlotType.HIGH].orEmpty(), medSlotRack = racks[ModuleSlotType.MEDIUM].orEmpty(),
    lowSlotRack = racks[ModuleSlotType.LOW].orEmpty(), rigSlotRack = racks[ModuleSlotType.RIG].orEmpty(),
    droneGroups = droneGroups, cargoItems = cargoItems, implants = implants, boosters = boosters,
    environments = emptyList(), commandEffects = emptyList(), hostileEffects = emptyList(), friendlyEffects = emptyList(),
    moduleEffects = emptyList(), droneEffects = emptyList(), incomingDamageEffects = emptyList(),
)

/**
 * Group 1 is the ship name, which can't hold brackets or commas; group 2 is everything after the
 * first comma. For example, "[Rifter, My, fit]" gives "Rifter" and "My, fit".
 */
private val EftHeader = Regex("""\[([^\[\],]+),\s*(.*)]""")

private val EftAmount = Regex("""(.+) x(\d+)""")

/**
 * Matches only a " [n]" mark at the end of a line.
 */
private val EftMutationMark = Regex(""" \[\d+]$""")

/**
 * Reads a fit in the EFT text format (see [toEft]); items the game data doesn't know are left out, and so are mutations
 * by mutaplasmids it doesn't know.
 *
 * @throws IllegalArgumentException if the text doesn't start with a "[Ship, Fit name]" line of a known ship.
 */
fun fitFromEft(eveData: EveData, text: String): StoredFit {
    // Lines are trimmed and leading blank lines dropped, so the header must be the first non-blank
    // line.
    val lines = text.lines().map { it.trim() }.dropWhile { it.isEmpty() }
    val header = EftHeader.matchEntire(lines.firstOrNull().orEmpty())
        ?: throw IllegalArgumentException("Not a fit: the first line must be \"[Ship, Fit name]\"")
    val shipType = eveData.shipTypeOrNull(header.groupValues[1].trim())
        ?: throw IllegalArgumentException("Unknown ship: ${header.groupValues[1]}")
    val racks = ModuleSlotType.entries.associateWith { mutableListOf<StoredFit.StoredModule?>() }
    val subsystems = mutableMapOf<SubsystemType.Kind, SubsystemType>()
    val droneGroups = mutableListOf<StoredFit.StoredDroneGroup>()
    val cargoItems = mutableListOf<StoredFit.StoredCargoItem>()
    val implants = mutableListOf<StoredFit.StoredImplant>()
    val boosters = mutableListOf<StoredFit.StoredBooster>()
    // Counts the blank lines seen so far; each blank line starts a new section, even when blank
    // lines follow one another.
    var section = 0
    // The section where the first drone was found. Drones are accepted only in that section and
    // only while no cargo has been read, so "Name xN" lines in any later section go to cargo.
    var droneSection: Int? = null
    // The rack and index of each module marked "[n]", and of the one whose mutation the lines after "[n] Name" give
    val markedModules = mutableMapOf<String, Pair<MutableList<StoredFit.StoredModule?>, Int>>()
    var mutatedModule: Pair<MutableList<StoredFit.StoredModule?>, Int>? = null
    for (markedLine in lines.drop(1)) {
        // The mark is stripped so that name lookups match; markedLine keeps it for recording the
        // mark after the module is added.
        val line = markedLine.replace(EftMutationMark, "")
        if (line.isEmpty()) {
            section++
            continue
        }
        // "[Empty ... slot]" also starts with "[", so the next branch runs too: it looks up
        // "[Empty", finds nothing, clears mutatedModule and skips the line.
        RackNames.find { line == "[Empty ${it.second} slot]" }?.let { racks.getValue(it.first).add(null) }
        // A "[n] Name" line selects the module recorded under the key "[n]". The lines after it
        // are read as that module's mutation until the next "[" line; an unknown mark leaves them
        // to be read as ordinary items.
        if (line.startsWith("[")) {
            mutatedModule = markedModules[line.substringBefore(' ')]
            continue
        }
        mutatedModule?.let { (rack, index) ->
            // The mutaplasmid's name, then the attribute values: "name value, name value..."
            val module = rack[index]!!
            // On the mutaplasmid line this finds the mutaplasmid and starts a new mutation. On the
            // values line it finds nothing, so that line's values replace those of the existing
            // mutation; a mutaplasmid with an unknown name leaves no mutation, so its values are
            // dropped.
            val mutaplasmid = eveData.mutaplasmidsOf(eveData.moduleType(module.itemId)).find { it.name == line }
            val values = line.split(",").mapNotNull { nameAndValue ->
                val (name, value) = nameAndValue.trim().split(" ") + ""
                eveData.attributes.find { it.name == name }?.let { attribute -> value.toDoubleOrNull()?.let { attribute.id to it } }
            }
            rack[index] = module.copy(mutation = mutaplasmid?.let { StoredFit.StoredMutation(it.id, values) } ?: module.mutation?.copy(attributeValues = values))
            continue
        }
        // Amount lines are tested before modules, so a module name followed by " xN" is never read
        // as a module.
        val amountMatch = EftAmount.matchEntire(line)
        if (amountMatch != null) {
            val (itemName, amount) = amountMatch.destructured
            val droneType = eveData.droneTypeOrNull(itemName)
            if ((droneType != null) && ((droneSection ?: section) == section) && cargoItems.isEmpty()) {
                droneSection = section
                droneGroups += StoredFit.StoredDroneGroup(droneType.itemId, amount.toInt(), active = true, mutation = null)
            } else eveData.cargoItemTypeOrNull(itemName)?.let {
                cargoItems += StoredFit.StoredCargoItem(it.itemId, amount.toInt())
            }
            continue
        }
        val offline = line.endsWith("/OFFLINE")
        // Appending "" gives an empty charge name when the line has no comma.
        val (itemName, chargeName) = line.removeSuffix("/OFFLINE").trim().split(",", limit = 2).map { it.trim() } + ""
        val moduleType = eveData.moduleTypeOrNull(itemName)
        if (moduleType != null) {
            // Modules go to the rack of their own slot type whatever section they appear in, so
            // only the order within each rack matters.
            val rack = racks.getValue(moduleType.slotType)
            rack += StoredFit.StoredModule(
                itemId = moduleType.itemId,
                state = if (offline) Module.State.OFFLINE else eveData.defaultState(moduleType),
                chargeTypeId = eveData.chargeTypeOrNull(chargeName)?.takeIf { moduleType.canLoadCharge(it) }?.itemId
            )
            // The mark is read from the unstripped line and stored under "[n]", pointing at the
            // module just appended.
            EftMutationMark.find(markedLine)?.let { markedModules[it.value.trim()] = rack to rack.lastIndex }
        } else {
            // All three lookups run, so a name known as more than one kind is added as each; a
            // later subsystem of the same kind replaces an earlier one.
            eveData.subsystemTypeOrNull(itemName)?.let { subsystems[it.kind] = it }
            eveData.implantTypeOrNull(itemName)?.let { implants += StoredFit.StoredImplant(it.itemId, active = true) }
            eveData.boosterTypeOrNull(itemName)?.let { boosters += StoredFit.StoredBooster(it.itemId, true, emptyList()) }
        }
    }
    // The fit name is header group 2, trimmed.
    return newStoredFit(eveData, header.groupValues[2].trim(), shipType, subsystems, racks, droneGroups, cargoItems, implants, boosters)
}

/**
 * "&" is replaced first; done later, it would turn the "&lt;" made from "<" into "&amp;lt;".
 */
private fun String.escapeXml() =
    replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/**
 * The fits in the game's XML fittings format: for each fit its name, ship, modules by slot, subsystems, drones and
 * cargo.
 */
fun fitsToXml(eveData: EveData, fits: List<StoredFit>): String = buildString {
    appendLine("""<?xml version="1.0" ?>""")
    appendLine("<fittings>")
    for (fit in fits) {
        // Writes one hardware line; qty is written only when an amount is given.
        fun hardware(slot: String, typeName: String, amount: Int? = null) = appendLine(
            "    <hardware ${amount?.let { "qty=\"$it\" " } ?: ""}slot=\"$slot\" type=\"${typeName.escapeXml()}\"/>"
        )
        appendLine("  <fitting name=\"${fit.name.escapeXml()}\">")
        appendLine("    <description value=\"\"/>")
        appendLine("    <shipType value=\"${eveData.shipType(fit.shipTypeId).name.escapeXml()}\"/>")
        // Slots are numbered by rack position, and empty slots are skipped without renumbering, so
        // gaps survive: the reader pads them back with nulls.
        for ((slotType, _, xmlName) in RackNames) {
            fit.rack(slotType).forEachIndexed { index, module ->
                if (module != null) hardware("$xmlName slot $index", eveData.moduleType(module.itemId).name)
            }
        }
        // Subsystem slots are numbered in the order of the map's values.
        fit.subsystems?.values?.forEachIndexed { index, it ->
            hardware("subsystem slot $index", eveData.subsystemType(it.subsystemTypeId).name)
        }
        for (droneGroup in fit.droneGroups)
            hardware("drone bay", eveData.droneType(droneGroup.droneTypeId).name, droneGroup.initialCount)
        for (item in fit.cargoItems)
            hardware("cargo", eveData.cargoItemType(item.cargoItemTypeId).name, item.amount)
        appendLine("  </fitting>")
    }
    appendLine("</fittings>")
}

/**
 * Reads the fits of the game's XML fittings format (see [fitsToXml]); items the game data doesn't know are left out,
 * and fits of unknown ships are listed as unsuccessful.
 */
fun fitsFromXml(eveData: EveData, text: String): FitsImportResult {
    // Errors from parsing malformed XML are not caught here.
    val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(text.byteInputStream())
    // Finds fitting elements at any depth in the document.
    val fittings = document.getElementsByTagName("fitting").let { nodes -> List(nodes.length) { nodes.item(it) as Element } }
    val unsuccessful = mutableListOf<UnloadedFit>()
    val fits = fittings.mapNotNull { fitting ->
        fun children(tag: String) = fitting.getElementsByTagName(tag).let { nodes -> List(nodes.length) { nodes.item(it) as Element } }
        val name = fitting.getAttribute("name")
        val shipName = children("shipType").firstOrNull()?.getAttribute("value").orEmpty()
        val shipType = eveData.shipTypeOrNull(shipName) ?: run {
            // A missing or empty shipType is reported with the ship name "Unknown Ship".
            unsuccessful += UnloadedFit(name, shipName.ifEmpty { "Unknown Ship" })
            return@mapNotNull null
        }
        val racks = ModuleSlotType.entries.associateWith { mutableListOf<StoredFit.StoredModule?>() }
        val subsystems = mutableMapOf<SubsystemType.Kind, SubsystemType>()
        val droneGroups = mutableListOf<StoredFit.StoredDroneGroup>()
        val cargoItems = mutableListOf<StoredFit.StoredCargoItem>()
        for (hardware in children("hardware")) {
            val slot = hardware.getAttribute("slot")
            val typeName = hardware.getAttribute("type")
            // A missing or non-numeric qty counts as 1.
            val amount = hardware.getAttribute("qty").toIntOrNull() ?: 1
            when (slot) {
                "drone bay" -> eveData.droneTypeOrNull(typeName)?.let {
                    droneGroups += StoredFit.StoredDroneGroup(it.itemId, amount, active = true, mutation = null)
                }
                "cargo" -> eveData.cargoItemTypeOrNull(typeName)?.let { cargoItems += StoredFit.StoredCargoItem(it.itemId, amount) }
                else -> {
                    // Subsystems are checked first; a subsystem name that isn't also a module type
                    // then stops at the continue below.
                    eveData.subsystemTypeOrNull(typeName)?.let { subsystems[it.kind] = it }
                    val moduleType = eveData.moduleTypeOrNull(typeName) ?: continue
                    // The index is the last word of the slot; "hi slot 3" gives 3. The rack is
                    // chosen by the module's own slot type, not by the slot text.
                    val index = slot.substringAfterLast(' ').toIntOrNull() ?: continue
                    val rack = racks.getValue(moduleType.slotType)
                    // Pads the rack with empty slots up to the index; a repeated index overwrites
                    // the earlier module.
                    while (rack.size <= index) rack.add(null)
                    rack[index] = StoredFit.StoredModule(moduleType.itemId, eveData.defaultState(moduleType), chargeTypeId = null)
                }
            }
        }
        newStoredFit(eveData, name, shipType, subsystems, racks, droneGroups, cargoItems)
    }
    // The first argument counts every fitting element, including those that failed to load.
    return FitsImportResult(fittings.size, fits, emptyList(), emptyList(), emptyList(), unsuccessful)
}

/**
 * Reads the fits of a text in the game's XML fittings format, or of one or more fits in the EFT text format.
 *
 * @throws IllegalArgumentException if the text holds no fit.
 */
fun fitsFromText(eveData: EveData, text: String): FitsImportResult {
    // Text whose first non-whitespace character is "<" is read as XML.
    if (text.trimStart().startsWith("<"))
        return fitsFromXml(eveData, text)
    val lines = text.lines()
    // Each header line starts a fit that runs up to the next header line or the end of the text;
    // text before the first header is ignored.
    val starts = lines.indices.filter { EftHeader.matches(lines[it].trim()) }.ifEmpty {
        throw IllegalArgumentException("No fit found: a fit starts with a \"[Ship, Fit name]\" line")
    }
    val unsuccessful = mutableListOf<UnloadedFit>()
    val fits = starts.mapIndexedNotNull { index, start ->
        val fitText = lines.subList(start, starts.getOrElse(index + 1) { lines.size }).joinToString("\n")
        // Only IllegalArgumentException is caught, so other failures still propagate.
        try {
            fitFromEft(eveData, fitText)
        } catch (e: IllegalArgumentException) {
            // The !! holds because start was chosen by matching this same trimmed line against the
            // same pattern.
            val (shipName, name) = EftHeader.matchEntire(lines[start].trim())!!.destructured
            unsuccessful += UnloadedFit(name.trim(), shipName.trim())
            null
        }
    }
    return FitsImportResult(starts.size, fits, emptyList(), emptyList(), emptyList(), unsuccessful)
}
