/*
 * Round-trips settings through the user's settings file: after deleting any existing file, it
 * loads defaults, changes settings of many kinds, closes the context to write them, loads again
 * and checks each value. IxlavikContext holds the settings from loadSettings until close, and the
 * test relies on that order of calls.
 */
package ixlavik

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import eve.data.SensorType
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class SettingsTest {

    @Test
    fun `settings are written to the user files and read back`() {
        IxlavikPaths.createUserDirs()
        // Deleting the file makes the first load start from defaults, so the values read back can
        // only come from this test's writes.
        File(IxlavikPaths.USER_FILES_DIR.toString(), "settings.json").delete()
        IxlavikContext.loadSettings()
        with(IxlavikContext.settings) {
            uiScaleFactorPct = 125
            colorThemeStyle = ColorThemeStyle.Dark
            graphs.damage.virtuaTargetSignatureRadius.value = 40.0
            graphs.ecm.virtualTargetSensorType.value = SensorType.LADAR
            graphs.includeWebDrones.value = false
            ixlavikReleases.upgradeLane = ReleaseType.Beta
            analytics.consent = AnalyticsConsent.No
            packForBattleDialogSettings.selectImplants.value = true
            compositionExportTemplates = CompositionExportTemplatesSettings(titleTemplate = "\$compName\$")
            lastXmlExportDirectory = File("exports")
            marketTreeWindow.open = true
            marketTreeWindow.setBounds(WindowState(position = WindowPosition(10.4.dp, 20.6.dp), size = DpSize(800.dp, 600.dp)))
        }
        // Closing writes the changed settings; the second load then reads them from the file.
        IxlavikContext.close()

        IxlavikContext.loadSettings()
        with(IxlavikContext.settings) {
            assertEquals(125, uiScaleFactorPct)
            assertEquals(ColorThemeStyle.Dark, colorThemeStyle)
            assertEquals(40.0, graphs.damage.virtuaTargetSignatureRadius.value)
            assertEquals(SensorType.LADAR, graphs.ecm.virtualTargetSensorType.value)
            assertEquals(false, graphs.includeWebDrones.value)
            // includeRepairBots was never set, so it keeps the default it was loaded with, true.
            assertEquals(true, graphs.includeRepairBots.value)
            assertEquals(ReleaseType.Beta, ixlavikReleases.upgradeLane)
            assertEquals(AnalyticsConsent.No, analytics.consent)
            assertEquals(true, packForBattleDialogSettings.selectImplants.value)
            assertEquals("\$compName\$", compositionExportTemplates.titleTemplate)
            assertEquals(File("exports"), lastXmlExportDirectory)
            assertEquals(true, marketTreeWindow.open)
            // The position 10.4, 20.6 dp comes back rounded to whole dp, 10 and 21, while the size
            // comes back unchanged.
            assertEquals(WindowPosition(10.dp, 21.dp), marketTreeWindow.getPosition())
            assertEquals(DpSize(800.dp, 600.dp), marketTreeWindow.getSize())
        }
        IxlavikContext.close()
    }
}
