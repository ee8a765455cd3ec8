/*
 * Defines the item categories a user can tick to pick items, for example when packing a fit for
 * battle. Each category pairs a display name, a selection flag taken from the pack-for-battle
 * dialog settings and a predicate over the game data and an item type. The ammo categories need
 * both an ammo check and a tier or faction check. The other categories use a single type or charge
 * check. The predicates are independent, so nothing stops one item from matching more than one
 * category.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.MutableState
import eve.data.EveData
import eve.data.EveItemType
import eve.data.types.BoosterType
import eve.data.types.ImplantType
import eve.data.typeid.isElitePirateFactionItem
import eve.data.typeid.isEmpireNavyFactionItem
import eve.data.typeid.isTech1Item
import eve.data.typeid.isTech2Item
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings

/**
 * The filter gets the game data along with the item because most checks, such as the ammo test and
 * the tech-level tests, need to look the item up in that data.
 */
class ItemCategory(
        val name: String,
        val selected: MutableState<Boolean>,
        val filter: (EveData, EveItemType) -> Boolean
) {
    /**
     * These categories are built when the companion is first accessed, so
     * IxlavikContext.settings must be ready by then; each one's selection state is read from
     * the settings once, at that point.
     */
    companion object {
        /**
         * Creates a category whose selection state is taken from the pack-for-battle dialog settings.
         */
        inline fun ItemCategory(
                name: String,
                selected: (IxlavikSettings.PackForBattleDialogSettings) -> MutableState<Boolean>,
                noinline filter: (EveData, EveItemType) -> Boolean
        ) = ItemCategory(name, selected(IxlavikContext.settings.packForBattleDialogSettings), filter)

        /**
         * The four ammo categories differ only in the second condition. Ammo that fails all four
         * tier checks belongs to none of them.
         */
        val Tech1Ammo = ItemCategory("Tech 1 Ammo", { it.selectTech1Ammo }) { data, item ->
            itemIsAmmo(data, item) && data.isTech1Item(item)
        }

        val FactionAmmo = ItemCategory("Faction Ammo", { it.selectFactionAmmo }) { data, item ->
            itemIsAmmo(data, item) && with(data) { item.isEmpireNavyFactionItem() }
        }

        val ElitePirateAmmo = ItemCategory("Pirate Ammo", { it.selectPirateAmmo }) { data, item ->
            itemIsAmmo(data, item) && with(data) { item.isElitePirateFactionItem() }
        }

        val Tech2Ammo = ItemCategory("Tech 2 Ammo", { it.selectTech2Ammo }) { data, item ->
            itemIsAmmo(data, item) && data.isTech2Item(item)
        }

        /**
         * Scripts, Boosters and Implants ignore the data argument and decide from the item alone.
         */
        val Scripts = ItemCategory("Scripts", { it.selectScripts }) { _, item ->
            isScript(item)
        }

        val CommandBurst = ItemCategory("Command Burst Charges", { it.selectCommandBurstCharges }) { data, item ->
            itemIsCommandBurstCharge(data, item)
        }

        val CapBooster = ItemCategory("Cap Boosters", { it.selectCapBoosters }) { data, item ->
            itemIsCapBooster(data, item)
        }

        val InterdictionSphereProbe = ItemCategory("Interdiction Probes", { it.selectInterdictionProbes }) { data, item ->
            itemIsInterdictionSphereLauncherProbe(data, item)
        }

        val Boosters = ItemCategory("Boosters", { it.selectBoosters }) { _, item ->
            item is BoosterType
        }

        val Implants = ItemCategory("Implants", { it.selectImplants }) { _, item ->
            item is ImplantType
        }

        /**
         * All lists each of the ten categories once, and this order is the order in which callers
         * that iterate it see them.
         */
        val All = listOf(Tech1Ammo, FactionAmmo, ElitePirateAmmo, Tech2Ammo, Scripts, CommandBurst, CapBooster, InterdictionSphereProbe, Boosters, Implants)
    }
}
