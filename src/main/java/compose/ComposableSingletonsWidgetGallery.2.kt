package compose

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import compose.utils.EasyTooltipPlacement
import compose.utils.HSpacer
import compose.utils.VSpacer
import compose.utils.tooltip

// Composable tooltip demonstration block of the widget gallery.
object `ComposableSingletons$WidgetGalleryKt` {

    val widgetGalleryTooltipPage: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxSize()
                .padding(top = 60.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Text("TooltipArea",
                modifier = Modifier.align(Alignment.CenterHorizontally)
                    .padding(bottom = 24.dp),
                style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold)
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                HSpacer(100.dp)
                // ComponentRect anchors the popup to the area's bounds rather than the pointer.
                // Row layout: 100dp spacer, then this area at 100..200dp.
                TooltipArea(
                    tooltip = tooltipPopup1,
                    modifier = Modifier.size(100.dp),
                    tooltipPlacement = TooltipPlacement.ComponentRect(),
                    content = tooltipContent1
                )
                HSpacer(20.dp)
                TooltipArea(
                    tooltip = tooltipPopup2,
                    modifier = Modifier.size(100.dp),
                    tooltipPlacement = TooltipPlacement.ComponentRect(),
                    content = tooltipContent2
                )
                // No spacer and no placement here. This area sits right after the previous one and
                // uses TooltipArea's default placement instead of ComponentRect.
                TooltipArea(
                    tooltip = tooltipPopup3,
                    modifier = Modifier.size(100.dp),
                    content = tooltipContent3
                )
                // The offset shifts only the drawn position, not the layout slot. So this area is
                // drawn at 395..495dp and overlaps the previous one (320..420dp) by 25dp. That
                // overlap shows which tooltip wins where the areas meet.
                TooltipArea(
                    tooltip = tooltipPopup4,
                    modifier = Modifier.size(100.dp).offset(x=(-25).dp),
                    content = tooltipContent4
                )
            }

            // Easy Tooltip Example Box
            VSpacer(100.dp)
            Text("Easy Tooltip",
                modifier = Modifier.align(Alignment.CenterHorizontally)
                    .padding(bottom = 24.dp),
                style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold)
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                HSpacer(100.dp)
                // These mirror the TooltipArea row above, using the same sizes and offsets with
                // the tooltip modifier instead.
                Box(modifier = Modifier
                    .size(100.dp)
                    .background(Color.Red)
                    .tooltip("Red Box",
                        placement = EasyTooltipPlacement.ElementBottomCenter)
                )
                HSpacer(20.dp)

                Box(modifier = Modifier.size(100.dp).background(Color.Green)
                    .tooltip("Green Box",
                        placement = EasyTooltipPlacement.ElementBottomCenter)
                )

                // Without a placement argument, the tooltip modifier's default placement applies.
                // This contrasts with the two boxes before it.
                Box(modifier = Modifier.size(100.dp).background(Color.Blue)
                    .tooltip("Blue Box"))

                // The offset comes before background, so the yellow fill moves with the box. Alpha
                // 0.8 lets the overlapped blue box show through the 25dp overlap.
                Box(modifier = Modifier.size(100.dp).offset(x=(-25).dp).background(Color.Yellow.copy(alpha = 0.8F))
                    .tooltip("Yellow Box"))
            }
        }
    }
}
