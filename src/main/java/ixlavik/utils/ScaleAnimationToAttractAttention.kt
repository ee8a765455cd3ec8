/*
 * Briefly enlarges composed content whenever a watched value changes. A remembered holder runs a
 * spring animation from 1 up to a maximum scale and back, and the composable applies its current
 * value through a graphics layer. Comparing against a remembered previous value keeps the first
 * composition from animating.
 */
package ixlavik.utils

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

class ScaleAnimationToAttractAttention(private val maxScale: Float = 1.15f) {
    private val animatableScale = Animatable(1f)

    val value: Float get() = animatableScale.value

    suspend fun animate() {
        // animateTo suspends, so the shrink back to 1 starts only after the grow step ends.
        animatableScale.animateTo(maxScale, animationSpec = ANIMATION_SPEC)
        animatableScale.animateTo(1f, animationSpec = ANIMATION_SPEC)
    }

    private companion object {
        val ANIMATION_SPEC: SpringSpec<Float> = spring(dampingRatio = 0.75f, stiffness = 1500f)
    }
}

/**
 * Shows [content], scaled up and back down briefly whenever [value] changes after the first
 * composition.
 */
@Composable
fun AttractAttentionOnValueChange(value: Any?, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val animation = remember { ScaleAnimationToAttractAttention() }
    var previousValue by remember { mutableStateOf(value) }
    LaunchedEffect(value) {
        // On first composition value still equals its remembered copy, so nothing animates.
        if (value != previousValue) {
            previousValue = value
            animation.animate()
        }
    }
    // Reading the scale inside graphicsLayer lets frames update the layer without recomposing
    // content.
    Box(modifier.graphicsLayer { scaleX = animation.value; scaleY = animation.value }) {
        content()
    }
}
