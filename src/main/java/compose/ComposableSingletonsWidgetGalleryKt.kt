package compose

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import compose.widgets.TabbedBox

@Composable
fun WidgetGallery() {
    // The selection lives here and TabbedBox changes it only through the setter below. remember
    // keeps it across recompositions, starting at 0.
    var selectedPage by remember { mutableIntStateOf(0) }

    TabbedBox(
            selectedPage,
            { selectedPage = it },
            Modifier.padding(24.dp),
            Modifier.size(400.dp, 300.dp),
            shape = RoundedCornerShape(8.dp, 8.dp),
            backgroundColor = Color.LightGray
        ) {
            // The first lambda is a one-line label; the trailing lambda is the page body, centred
            // through its scope's align modifier.
            page({ Text(text = "Page 1", maxLines = 1) }) {
                Text(text = "Page 1", modifier = Modifier.align(Alignment.Center))
            }
            page({ Text(text = "Page 2", maxLines = 1) }) {
                Text(text = "Page 2", modifier = Modifier.align(Alignment.Center))
            }
            page({ Text(text = "Page 3", maxLines = 1) }) {
                Text(text = "Page 3", modifier = Modifier.align(Alignment.Center))
            }
        }
}
