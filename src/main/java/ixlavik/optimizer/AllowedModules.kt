/*
 * Defines the levels of module restriction a fit search can use, each with a display name and an
 * EveData-scoped function that returns the modules allowed for a ship and flagship flag. Two
 * secondary constructors turn simpler filters into that function, and the tournament one reads the
 * active rules each time it runs. available hides tournament-only levels when no rules are given.
 */
package ixlavik.optimizer

import eve.data.EveData
import eve.data.typeid.isDeadspaceItem
import eve.data.typeid.isEmpireNavyFactionItem
import eve.data.typeid.isTech1Item
import eve.data.typeid.isTech2Item
import eve.data.types.ModuleType
import eve.data.types.ShipType
import ixlavik.IxlavikContext
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.tournaments.TournamentRules
import ixlavik.tournaments.isModuleLegal

enum class AllowedModules(
    val displayName: (TournamentDescriptor?) -> String,
    val modules: EveData.(ShipType, Boolean) -> Collection<ModuleType>,
    val tournamentOnly: Boolean = false
) {
    /**
     * Passes the rules read at call time to isModuleLegal, so the result follows whichever
     * tournament is active.
     */
    LegalInActiveTournament(
        { "Legal in ${it?.shortName}" },
        { module, ship, isFlagship, activeTournamentRules ->
            isModuleLegal(activeTournamentRules, module, ship, isFlagship)
        },
        true
    ),
    Tech1(
        "Tech 1 only",
        { isTech1Item(it) }
    ),
    /**
     * Each tier after Tech1 accepts everything the previous tier does plus one more group; for
     * example, Faction accepts Tech 1, Tech 2 or empire navy faction items.
     */
    Tech2(
        "Tech 2 or lower",
        { isTech1Item(it) || isTech2Item(it) }
    ),
    Faction(
        "Faction or lower",
        { isTech1Item(it) || isTech2Item(it) || it.isEmpireNavyFactionItem() }
    ),
    DeadSpace(
        "Deadspace or lower",
        { isTech1Item(it) || isTech2Item(it) || it.isEmpireNavyFactionItem() || isDeadspaceItem(it) }
    ),
    /**
     * Returns moduleTypes itself, unfiltered.
     */
    Any(
        { "Any" },
        { _, _ -> moduleTypes }
    );

    // Fixed display name; modules are filtered independently of the ship
    constructor(
        displayName: String,
        filter: EveData.(ModuleType) -> Boolean
    ) : this(
        { displayName },
        { _, _ -> moduleTypes.filter { filter(it) } }
    )

    // Modules are filtered against the ship, flagship status and the currently active tournament rules
    constructor(
        displayName: (TournamentDescriptor?) -> String,
        filter: EveData.(module: ModuleType, ship: ShipType, isFlagship: Boolean, TournamentRules?) -> Boolean,
        tournamentOnly: Boolean = false
    ) : this(
        displayName,
        { shipType, isFlagship ->
            val rules = IxlavikContext.tournaments.activeRules
            // The rules are read once per call and may be null.
            moduleTypes.filter { filter(it, shipType, isFlagship, rules) }
        },
        tournamentOnly
    )

    /**
     * LegalInActiveTournament with null rules gives false, while Tech1 with null rules gives true.
     */
    fun available(tournamentRules: TournamentRules?) = !tournamentOnly || tournamentRules != null
}
