/*
 * Collects the program's icons as composables, so call sites pick an action by name rather than by
 * vector. Every material icon goes through the private MaterialIcon with a fixed English content
 * description, taking its vector from the outlined set held in style; other code, such as the
 * actions menu, reads style directly. Item types get no art: EveItemType draws a theme-sized box
 * filled with a colour and shape chosen by the item's class. TacticalMode maps each mode kind to a
 * material vector named after the mode.
 */
package ixlavik.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.AttachMoney
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.AutoFixHigh
import androidx.compose.material.icons.outlined.Backpack
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.BatteryChargingFull
import androidx.compose.material.icons.outlined.CheckBox
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.ExposureNeg1
import androidx.compose.material.icons.outlined.ExposurePlus1
import androidx.compose.material.icons.outlined.FileCopy
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.FlightTakeoff
import androidx.compose.material.icons.outlined.GpsFixed
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Input
import androidx.compose.material.icons.outlined.MoveToInbox
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import eve.data.EveItemType
import eve.data.types.BoosterType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.ImplantType
import eve.data.types.ModuleType
import eve.data.types.ShipType
import eve.data.types.SubsystemType
import eve.data.types.TacticalModeType
import androidx.compose.material.icons.Icons as MaterialIcons

/**
 * The program's icons: material icons, and plain coloured shapes standing in for the game's item
 * art.
 */
object Icons {

    /**
     * The style of the material icons the program uses.
     */
    val style = MaterialIcons.Outlined

    /**
     * The only place the material Icon is called, so every icon here gets that widget's default
     * size and its tint from the surrounding content colour. A null contentDescription marks an
     * icon as decorative.
     */
    @Composable
    private fun MaterialIcon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier) =
        Icon(imageVector, contentDescription, modifier)

    /**
     * Each icon below passes a fixed description that accessibility tools read; callers can change
     * only the modifier. The imported vectors are the outlined set's extension properties, so
     * style.Add and the others compile only while style is that set.
     */
    @Composable fun Add(modifier: Modifier = Modifier) = MaterialIcon(style.Add, "Add", modifier)
    @Composable fun Remove(modifier: Modifier = Modifier) = MaterialIcon(style.Remove, "Remove", modifier)
    @Composable fun Close(modifier: Modifier = Modifier) = MaterialIcon(style.Close, "Close", modifier)
    @Composable fun Copy(modifier: Modifier = Modifier) = MaterialIcon(style.ContentCopy, "Copy", modifier)
    /**
     * Uses the Tune vector rather than a copy vector, so it looks unlike Copy.
     */
    @Composable fun CopyWithOptions(modifier: Modifier = Modifier) = MaterialIcon(style.Tune, "Copy with options", modifier)
    @Composable fun Cut(modifier: Modifier = Modifier) = MaterialIcon(style.ContentCut, "Cut", modifier)
    @Composable fun Paste(modifier: Modifier = Modifier) = MaterialIcon(style.ContentPaste, "Paste", modifier)
    @Composable fun Delete(modifier: Modifier = Modifier) = MaterialIcon(style.Delete, "Delete", modifier)
    @Composable fun Edit(modifier: Modifier = Modifier) = MaterialIcon(style.Edit, "Edit", modifier)
    /**
     * Uses FileCopy, a different vector from Copy's ContentCopy, so the two are told apart when
     * shown side by side.
     */
    @Composable fun Duplicate(modifier: Modifier = Modifier) = MaterialIcon(style.FileCopy, "Duplicate", modifier)
    @Composable fun Share(modifier: Modifier = Modifier) = MaterialIcon(style.Share, "Share", modifier)
    @Composable fun Hashtag(modifier: Modifier = Modifier) = MaterialIcon(style.Tag, "Tags", modifier)
    @Composable fun MoveUp(modifier: Modifier = Modifier) = MaterialIcon(style.ArrowUpward, "Move up", modifier)
    @Composable fun MoveDown(modifier: Modifier = Modifier) = MaterialIcon(style.ArrowDownward, "Move down", modifier)
    /**
     * PlusOne and MinusOne describe themselves as adding and removing one, unlike Add and Remove,
     * whose descriptions carry no count.
     */
    @Composable fun PlusOne(modifier: Modifier = Modifier) = MaterialIcon(style.ExposurePlus1, "Add one", modifier)
    @Composable fun MinusOne(modifier: Modifier = Modifier) = MaterialIcon(style.ExposureNeg1, "Remove one", modifier)
    @Composable fun OpenInNew(modifier: Modifier = Modifier) = MaterialIcon(style.OpenInNew, "Open in new window", modifier)
    @Composable fun PushPin(modifier: Modifier = Modifier) = MaterialIcon(style.PushPin, "Pin", modifier)
    @Composable fun EveItemInfo(modifier: Modifier = Modifier) = MaterialIcon(style.Info, "Item info", modifier)
    @Composable fun Prices(modifier: Modifier = Modifier) = MaterialIcon(style.AttachMoney, "Prices", modifier)
    @Composable fun PackForBattle(modifier: Modifier = Modifier) = MaterialIcon(style.Backpack, "Pack for battle", modifier)
    @Composable fun LoadCharges(modifier: Modifier = Modifier) = MaterialIcon(style.BatteryChargingFull, "Load charges", modifier)
    @Composable fun OptimizeFit(modifier: Modifier = Modifier) = MaterialIcon(style.AutoFixHigh, "Optimize fit", modifier)
    @Composable fun AddToCargo(modifier: Modifier = Modifier) = MaterialIcon(style.MoveToInbox, "Add to cargo", modifier)
    @Composable fun EditMutation(modifier: Modifier = Modifier) = MaterialIcon(style.Science, "Edit mutation", modifier)
    @Composable fun RevertMutation(modifier: Modifier = Modifier) = MaterialIcon(style.Restore, "Revert mutation", modifier)
    /**
     * The two import icons use different vectors and descriptions, one naming a file and the other
     * naming the program the fits come from.
     */
    @Composable fun ImportFromFile(modifier: Modifier = Modifier) = MaterialIcon(style.FileOpen, "Import from file", modifier)
    @Composable fun ImportFromPyfa(modifier: Modifier = Modifier) = MaterialIcon(style.Input, "Import from Pyfa", modifier)
    /**
     * EnableAll and DisableAll reuse the two checkbox vectors that ItemEnabledState switches
     * between, so a bulk action looks like the state it sets.
     */
    @Composable fun EnableAll(modifier: Modifier = Modifier) = MaterialIcon(style.CheckBox, "Enable all", modifier)
    @Composable fun DisableAll(modifier: Modifier = Modifier) = MaterialIcon(style.CheckBoxOutlineBlank, "Disable all", modifier)
    /**
     * A material vector rather than an EveItemType shape, so it looks the same whatever drone is
     * meant.
     */
    @Composable fun DroneSlot(modifier: Modifier = Modifier) = MaterialIcon(style.FlightTakeoff, "Drone", modifier)
    @Composable fun Graphs(modifier: Modifier = Modifier) = MaterialIcon(style.BarChart, "Graphs", modifier)
    /**
     * The description names command and repair effects, and that description, not the function's
     * name, is what a screen reader announces.
     */
    @Composable fun ApplyCrossFitFriendlyEffects(modifier: Modifier = Modifier) =
        MaterialIcon(style.AutoAwesome, "Apply command and repair effects", modifier)

    /**
     * The only icon whose description the caller can replace; passing null makes it decorative.
     */
    @Composable
    fun Search(modifier: Modifier = Modifier, contentDescription: String? = "Search") =
        MaterialIcon(style.Search, contentDescription, modifier)

    /**
     * Both the vector and the description follow enabled: true gives the checked box and
     * "Enabled", false the empty box and "Disabled".
     */
    @Composable
    fun ItemEnabledState(enabled: Boolean, modifier: Modifier = Modifier) =
        MaterialIcon(if (enabled) style.CheckBox else style.CheckBoxOutlineBlank, if (enabled) "Enabled" else "Disabled", modifier)

    /**
     * Used as an argument, the when on kind must cover every kind, so a new TacticalModeType.Kind
     * value stops compilation until it gets a vector here. The description is the mode's own name.
     */
    @Composable
    fun TacticalMode(type: TacticalModeType, modifier: Modifier = Modifier) = MaterialIcon(
        when (type.kind) {
            TacticalModeType.Kind.DEFENSE -> style.Shield
            TacticalModeType.Kind.PROPULSION -> style.Speed
            TacticalModeType.Kind.SHARPSHOOTER -> style.GpsFixed
        },
        type.name,
        modifier
    )

    /**
     * A stand-in for the item's art: a solid shape whose colour tells the kind of the item.
     */
    @Composable
    fun EveItemType(itemType: EveItemType, modifier: Modifier = Modifier) {
        // The is-checks run top to bottom and the first match wins; any class not listed falls to
        // the final else pair. Shape arguments are percentages of the smaller side.
        // CutCornerShape(30) cuts each corner by 30%, and CutCornerShape(50) makes a diamond.
        // Charges, implants and boosters share CircleShape and are told apart only by colour.
        val (color, shape) = when (itemType) {
            is ShipType -> Color(0xFF4A78B5) to CutCornerShape(30)
            is ModuleType -> Color(0xFF6D8F3C) to RoundedCornerShape(15)
            is ChargeType -> Color(0xFFC08A2E) to CircleShape
            is DroneType -> Color(0xFF8E5BB5) to CutCornerShape(50)
            is ImplantType -> Color(0xFFB5536B) to CircleShape
            is BoosterType -> Color(0xFF3BA39A) to CircleShape
            is SubsystemType -> Color(0xFF5E6AB5) to RoundedCornerShape(15)
            else -> Color(0xFF8A8A8A) to RoundedCornerShape(15)
        }
        // The size comes after the caller's modifier, so a size the caller already set wins.
        // OverviewPage passes size(48.dp) and gets a 48 dp box, while a bare Modifier gets
        // eveTypeIconSmall. The colour is drawn only inside the shape, so the rest of the box
        // stays transparent.
        Box(modifier.size(IxlavikTheme.sizes.eveTypeIconSmall).background(color, shape))
    }
}
