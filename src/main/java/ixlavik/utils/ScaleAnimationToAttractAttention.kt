package ixlavik.utils

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring

class ScaleAnimationToAttractAttention(private val maxScale: Float = 1.15f) {
    private val animatableScale = Animatable(1f)

    val value: Float get() = animatableScale.value

    /**
     * Pulses up to maxScale and back to 1, suspending until both springs finish.
     */
    suspend fun animate() {
        animatableScale.animateTo(maxScale, animationSpec = ANIMATION_SPEC)
        animatableScale.animateTo(1f, animationSpec = ANIMATION_SPEC)
    }

    private companion object {
        /**
         * Damping below 1 lets each spring overshoot slightly, adding bounce.
         */
        val ANIMATION_SPEC: SpringSpec<Float> = spring(dampingRatio = 0.75f, stiffness = 1500f)
    }
}
