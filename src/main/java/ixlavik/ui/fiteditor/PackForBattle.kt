package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import eve.data.EveData
import eve.data.EveItemType
import eve.data.types.ChargeType
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.TextField
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.InnerDialog
import kotlin.math.ceil

/**
 * Whether the item is ammo: a charge that deals damage.
 */
fun itemIsAmmo(@Suppress("UNUSED_PARAMETER") data: EveData, item: EveItemType) = (item is ChargeType) && (item.damagePattern != null)

fun isScript(item: EveItemType) = (item is ChargeType) && item.name.endsWith(" Script")

fun itemIsCommandBurstCharge(data: EveData, item: EveItemType) =
    (item is ChargeType) && item.hasAttribute(data.attributes["warfareBuff1ID"])

fun itemIsCapBooster(data: EveData, item: EveItemType) =
    (item is ChargeType) && item.hasAttribute(data.attributes["capacitorBonus"])

/**
 * The group of the probes of interdiction sphere launchers.
 */
private const val INTERDICTION_PROBE_GROUP_ID = 548

fun itemIsInterdictionSphereLauncherProbe(@Suppress("UNUSED_PARAMETER") data: EveData, item: EveItemType) =
    (item is ChargeType) && (item.groupId == INTERDICTION_PROBE_GROUP_ID)

/**
 * The items of the [categories] that [fit] uses in a battle of [battleMinutes] minutes: for each
 * charge its modules can load, one per cycle of each module that can load it (one per module if the
 * module doesn't cycle), and the boosters and implants fitted (one of each, boosters one per their
 * duration).
 */
fun packForBattleItems(fit: Fit, categories: Collection<ItemCategory>, battleMinutes: Int): List<Pair<EveItemType, Int>> {
    val eveData = IxlavikContext.eveData
    fun inCategories(item: EveItemType) = categories.any { it.filter(eveData, item) }
    val battleMillis = battleMinutes * 60_000.0
    val chargeAmounts = LinkedHashMap<EveItemType, Int>()
    for (module in fit.modules.all) {
        val cycleTime = listOf("duration", "speed").firstNotNullOfOrNull { name ->
            module.propertyOrNull(eveData.attributes[name])?.doubleValue?.takeIf { it > 0 }
        }
        val amount = cycleTime?.let { ceil(battleMillis / it).toInt() } ?: 1
        for (charge in eveData.chargesForModule(module.type).filter(::inCategories))
            chargeAmounts[charge] = (chargeAmounts[charge] ?: 0) + amount
    }
    val boosters = fit.boosters.fitted.filter { inCategories(it.type) }.map { booster ->
        booster.type to (booster.duration?.doubleValue?.let { ceil(battleMillis / it).toInt() } ?: 1)
    }
    val implants = fit.implants.fitted.filter { inCategories(it.type) }.map { it.type to 1 }
    return chargeAmounts.toList() + boosters + implants
}

/**
 * Asks for the battle's duration and the categories of items to pack for it into the cargohold of
 * [fit].
 */
@Composable
fun PackForBattleDialog(fit: Fit, onDismiss: () -> Unit) {
    val settings = IxlavikContext.settings.packForBattleDialogSettings
    var durationText by remember { mutableStateOf(settings.battleDuration.toString()) }
    val duration = durationText.trim().toIntOrNull()?.takeIf { it > 0 }
    val undoQueue = LocalFitEditorUndoRedoQueue.current
    InnerDialog(
        title = "Pack for Battle",
        confirmText = "Pack",
        dismissText = "Cancel",
        confirmEnabled = duration != null,
        onConfirm = {
            settings.battleDuration = duration!!
            val items = packForBattleItems(fit, ItemCategory.All.filter { it.selected.value }, duration)
            if (items.isNotEmpty())
                undoQueue.performAndAppend(bulkAddCargoAction(fit, items))
        },
        onDismiss = onDismiss,
    ) {
        Column {
            IxlavikTheme.TextField(durationText, { durationText = it }, singleLine = true, label = { Text("Battle duration (minutes)") })
            for (category in ItemCategory.All)
                CheckboxedText(category.name, category.selected)
        }
    }
}
