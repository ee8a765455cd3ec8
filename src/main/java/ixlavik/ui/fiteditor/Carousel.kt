package ixlavik.ui.fiteditor

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.style.TextOverflow
import compose.input.onKeyShortcut
import eve.data.EveItemType

/**
 * The variants an item can be cycled through, in order.
 */
class Carousel<T>(val items: List<T>) {

    /**
     * The item after [item] (the first one, if [item] isn't in the carousel); null at the end.
     */
    fun next(item: T): T? = items.getOrNull(items.indexOf(item) + 1)

    /**
     * The item before [item]; null at the start, or if [item] isn't in the carousel.
     */
    fun previous(item: T): T? = items.indexOf(item).let { if (it > 0) items[it - 1] else null }
}

/**
 * The text a carousel's item is shown with.
 */
fun <T : EveItemType?> singleTextOption(text: (T) -> String = { it?.name ?: "" }): (T) -> String = text

/**
 * The [carousel]'s [current] item, shown by [text]; when the editor asks for it, the change to
 * another item slides in from the side of the carousel it comes from.
 */
@Composable
fun <T> CarouselSlotContent(carousel: Carousel<T>, current: T, modifier: Modifier = Modifier, text: (T) -> String) {
    val editorContext = LocalFitEditorUndoRedoQueue.current.editorContext
    AnimatedContent(
        targetState = current,
        modifier = modifier,
        transitionSpec = {
            if (!editorContext.animateCarousels)
                EnterTransition.None togetherWith ExitTransition.None
            else {
                val direction = if (carousel.items.indexOf(targetState) > carousel.items.indexOf(initialState)) 1 else -1
                (slideInHorizontally { it * direction } + fadeIn()) togetherWith (slideOutHorizontally { -it * direction } + fadeOut())
            }
        },
    ) { item ->
        Text(text(item), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    SideEffect {
        editorContext.animateCarousels = false
    }
}

/**
 * Fits the previous or next item of the [carousel] (to [renderedSlotType], the item shown) with the
 * left and right arrow keys.
 */
fun <T> Modifier.carouselShortcuts(carousel: Carousel<T>, renderedSlotType: T, fitItem: (T) -> Unit): Modifier =
    onKeyShortcut(Key.DirectionLeft) { carousel.previous(renderedSlotType)?.let(fitItem) }
        .onKeyShortcut(Key.DirectionRight) { carousel.next(renderedSlotType)?.let(fitItem) }
