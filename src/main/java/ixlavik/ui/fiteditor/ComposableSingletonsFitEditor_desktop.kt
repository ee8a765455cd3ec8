package ixlavik.ui.fiteditor

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import compose.widgets.DefaultTextItemContent
import compose.widgets.HeaderRowScope

import eve.data.EveItemType

import ixlavik.IxlavikContext
import ixlavik.ui.ActionsMenuButton
import ixlavik.ui.ActionsMenuScope
import ixlavik.ui.Icons
import ixlavik.ui.widgets.TextCell

/**
 * Composable lambdas of the fit editor that capture nothing, kept as singletons so they are created only once.
 */
object `ComposableSingletons$FitEditor_desktopKt` {
  /**
   * Key -1809155470 identifies this lambda's group and is used again in the trace call below, so
   * no two lambdas may share a key. Passing false leaves the lambda untracked for recomposition,
   * which holds because it captures no values.
   */
  internal val `lambda$-1809155470`:
      Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1809155470, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C211@8572L30:FitEditor.desktop.kt#kwsks6")
    // With no arguments of its own, the body may be skipped only when the low two bits of $changed
    // are exactly 2. Bit 0 set forces a run, and shouldExecute makes the final decision.
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        // The trace start and end calls must stay paired on the running path. The label string is
        // read only by tracing tools.
        traceEventStart(-1809155470, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$-1809155470.<anonymous> (FitEditor.desktop.kt:211)")
      }
      FitEditorKeyShortcutsTooltip(`$composer`, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Skipping keeps the output of the previous run for this group, so nothing inside it is
      // emitted again.
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  /**
   * Tracks menuContent so that the menu is rebuilt only when a different content lambda is passed.
   */
  internal val `lambda$-1865206493`:
      Function3<Function3<ActionsMenuScope, Composer, Int, Unit>, Composer, Int, Unit> =
      composableLambdaInstance(-1865206493, false) { menuContent: Function3<ActionsMenuScope, Composer, Int, Unit>, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "CN(menuContent)707@25310L37,705@25234L113:FitEditor.desktop.kt#kwsks6")
    var `$dirty` = `$changed`
    // Each argument owns three bits of $changed, starting at bit 1. When the caller left
    // menuContent's bits at zero, the composer is asked instead, and the slot becomes 4
    // (different) or 2 (same).
    if (`$changed` and 6 == 0) {
      // menuContent is a function value, so it is compared by identity.
      `$dirty` = `$dirty` or (if (`$composer`.changedInstance(menuContent)) 4 else 2)
    }
    // Mask 0x13 keeps bit 0, bit 1 of menuContent's slot and bit 4. The body is skipped only for
    // 18, which is menuContent reported as same (2) plus bit 4, with no force bit. A changed
    // menuContent sets 4 instead of 2, which leaves bit 1 clear, so the masked value cannot reach
    // 18.
    if (`$composer`.shouldExecute(`$dirty` and 0x13 != 18, `$dirty` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1865206493, `$dirty`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$-1865206493.<anonymous> (FitEditor.desktop.kt:705)")
      }
      // The label literal and the remembered lambda are both reported as static: 6 for the first
      // slot and 48 for the second, 54 in total. The inner lambda is tracked (true) because it
      // captures menuContent.
      ActionsMenuButton("Fit Actions",
          rememberComposableLambda(-1599568737, true, { menuScope: ActionsMenuScope, `$composer1`: Composer, `$changed1`: Int ->
            sourceInformation(`$composer1`, "C708@25324L13:FitEditor.desktop.kt#kwsks6")
            var `$dirty1` = `$changed1`
            if (`$changed1` and 6 == 0) {
              // Bit 3 picks the comparison. When it is clear, menuScope is compared by equality
              // with changed(). When it is set, changedInstance() compares by identity.
              `$dirty1` = `$dirty1` or (if (if (`$changed1` and 8 == 0) `$composer1`.changed(menuScope)
                  else `$composer1`.changedInstance(menuScope)) 4 else 2)
            }
            if (`$composer1`.shouldExecute(`$dirty1` and 0x13 != 18, `$dirty1` and 1)) {
              if (isTraceInProgress()) {
                traceEventStart(-1599568737, `$dirty1`, -1,
                    "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$-1865206493.<anonymous>.<anonymous> (FitEditor.desktop.kt:708)")
              }
              // Forwards menuScope's slot bits unchanged in the first position, merged with the
              // $stable value of ActionsMenuScope.
              menuContent.invoke(menuScope, `$composer1`, ActionsMenuScope.`$stable` or (0xe and `$dirty1`))
              if (isTraceInProgress()) {
                traceEventEnd()
              }
            } else {
              `$composer1`.skipToGroupEnd()
            }
            Unit
          }, `$composer`, 54) as Function3<ActionsMenuScope, Composer, Int, Unit>, `$composer`, 54)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function3<Function3<ActionsMenuScope, Composer, Int, Unit>, Composer, Int, Unit>

  internal val `lambda$1298311696`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1298311696, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C787@27855L13:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1298311696, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$1298311696.<anonymous> (FitEditor.desktop.kt:787)")
      }
      // 384 marks the third slot as static. Two arguments come before it, so that slot belongs to
      // the Icons receiver. Default mask 3 sets bits 0 and 1, so both nulls are replaced by the
      // parameters' defaults.
      Icons.EveItemInfo(null, null, `$composer`, 384, 3)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  internal val `lambda$-1071827129`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1071827129, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C796@28108L6:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1071827129, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$-1071827129.<anonymous> (FitEditor.desktop.kt:796)")
      }
      // 48 marks the second slot as static; that is the Icons receiver after the single argument.
      // Default mask 1 means the null argument takes its default.
      Icons.Copy(null, `$composer`, 48, 1)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  internal val `lambda$418741576`:
      Function2<Composer, Int, Unit> =
      composableLambdaInstance(418741576, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C802@28337L17:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(418741576, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$418741576.<anonymous> (FitEditor.desktop.kt:802)")
      }
      // With no arguments, the Icons receiver sits in the first slot, so 6 (static, which is 3
      // shifted left by 1) is the only thing to report.
      Icons.CopyWithOptions(`$composer`, 6)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  internal val `lambda$1909310281`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1909310281, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C808@28601L6:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1909310281, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$1909310281.<anonymous> (FitEditor.desktop.kt:808)")
      }
      Icons.Edit(null, `$composer`, 48, 1)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  internal val `lambda$-895088310`: Function2<Composer, Int, Unit>
      = composableLambdaInstance(-895088310, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C814@28797L9:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-895088310, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$-895088310.<anonymous> (FitEditor.desktop.kt:814)")
      }
      Icons.Hashtag(`$composer`, 6)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  internal val `lambda$595480395`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(595480395, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C823@29070L8:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(595480395, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$595480395.<anonymous> (FitEditor.desktop.kt:823)")
      }
      Icons.Prices(null, `$composer`, 48, 1)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  internal val `lambda$2086049100`:
      Function2<Composer, Int, Unit> =
      composableLambdaInstance(2086049100, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C832@29370L15:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(2086049100, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$2086049100.<anonymous> (FitEditor.desktop.kt:832)")
      }
      Icons.PackForBattle(`$composer`, 6)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  internal val `lambda$-718349491`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-718349491, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C845@30006L13:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-718349491, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$-718349491.<anonymous> (FitEditor.desktop.kt:845)")
      }
      Icons.LoadCharges(`$composer`, 6)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  internal val `lambda$772219214`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(772219214, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C855@30353L13:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(772219214, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$772219214.<anonymous> (FitEditor.desktop.kt:855)")
      }
      Icons.OptimizeFit(`$composer`, 6)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  /**
   * Tracks the receiver scope, itemType and text in slots starting at bits 1, 4 and 7. Each slot
   * gets the "different" value (4, 32, 256) or the "same" value (2, 16, 128).
   */
  internal val `lambda$1334342860`:
      Function5<RowScope, EveItemType, String, Composer, Int, Unit> =
      composableLambdaInstance(1334342860, false) { scope: RowScope, itemType: EveItemType, text: String, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "CN(itemType,text)1091@38212L50:FitEditor.desktop.kt#kwsks6")
    var `$dirty` = `$changed`
    if (`$changed` and 6 == 0) {
      `$dirty` = `$dirty` or (if (`$composer`.changed(scope)) 4 else 2)
    }
    if (`$changed` and 0x30 == 0) {
      // Bit 6 is itemType's identity bit. When it is set, changedInstance replaces the equality
      // check.
      `$dirty` = `$dirty` or (if (if (`$changed` and 0x40 == 0) `$composer`.changed(itemType)
          else `$composer`.changedInstance(itemType)) 32 else 16)
    }
    if (`$changed` and 0x180 == 0) {
      `$dirty` = `$dirty` or (if (`$composer`.changed(text)) 256 else 128)
    }
    // 0x493 keeps bit 0, the lowest bit of each of the three slots, and bit 10. Skipping requires
    // 1170: every argument reported as same (2 + 16 + 128) plus bit 10 (1024). For example, a new
    // text makes the text slot 256, which leaves bit 7 clear, so the masked value becomes 1042 and
    // the body runs.
    if (`$composer`.shouldExecute(`$dirty` and 0x493 != 1170, `$dirty` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1334342860, `$dirty`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$1334342860.<anonymous> (FitEditor.desktop.kt:1091)")
      }
      // The callee takes the scope, itemType and text in the same order, so the three slots pass
      // through in place. Bit 0 and bit 10 are dropped.
      scope.DefaultSuggestedEveItemTypeContent(itemType, text, `$composer`,
          (0xe and `$dirty`) or (0x70 and `$dirty`) or (0x380 and `$dirty`))
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function5<RowScope, EveItemType, String, Composer, Int, Unit>

  /**
   * This has the same body as the lambda above but a distinct key, so each call site keeps its own
   * group.
   */
  internal val `lambda$1363330928`: Function5<RowScope, EveItemType, String, Composer, Int, Unit> =
      composableLambdaInstance(1363330928, false) { scope: RowScope, itemType: EveItemType, text: String, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "CN(itemType,text)1135@40049L50:FitEditor.desktop.kt#kwsks6")
    var `$dirty` = `$changed`
    if (`$changed` and 6 == 0) {
      `$dirty` = `$dirty` or (if (`$composer`.changed(scope)) 4 else 2)
    }
    if (`$changed` and 0x30 == 0) {
      `$dirty` = `$dirty` or (if (if (`$changed` and 0x40 == 0) `$composer`.changed(itemType)
          else `$composer`.changedInstance(itemType)) 32 else 16)
    }
    if (`$changed` and 0x180 == 0) {
      `$dirty` = `$dirty` or (if (`$composer`.changed(text)) 256 else 128)
    }
    if (`$composer`.shouldExecute(`$dirty` and 0x493 != 1170, `$dirty` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1363330928, `$dirty`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$1363330928.<anonymous> (FitEditor.desktop.kt:1135)")
      }
      scope.DefaultSuggestedEveItemTypeContent(itemType, text, `$composer`,
          (0xe and `$dirty`) or (0x70 and `$dirty`) or (0x380 and `$dirty`))
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function5<RowScope, EveItemType, String, Composer, Int, Unit>

  /**
   * The scope and the ignored second argument are never read, so only text's slot is checked. A
   * change to either of the others on its own does not rerun the body.
   */
  internal val `lambda$-1869972288`: Function5<RowScope, Any?, String, Composer, Int, Unit> =
      composableLambdaInstance(-1869972288, false) { scope: RowScope, _: Any?, text: String, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "CN(text)1322@47236L28:FitEditor.desktop.kt#kwsks6")
    var `$dirty` = `$changed`
    if (`$changed` and 0x180 == 0) {
      `$dirty` = `$dirty` or (if (`$composer`.changed(text)) 256 else 128)
    }
    // 0x481 keeps bit 0, bit 7 of text's slot and bit 10. 1152 is text reported as same (128) plus
    // bit 10 (1024).
    if (`$composer`.shouldExecute(`$dirty` and 0x481 != 1152, `$dirty` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1869972288, `$dirty`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$-1869972288.<anonymous> (FitEditor.desktop.kt:1322)")
      }
      // Shifting right by 6 moves text's slot from bits 7-9 to bits 1-3, which is the
      // first-argument slot of DefaultTextItemContent. For example, 256 becomes 4 (different).
      DefaultTextItemContent(text, `$composer`, 0xe and (`$dirty` shr 6))
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function5<RowScope, Any?, String, Composer, Int, Unit>

  internal val `lambda$-1727800848`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1727800848, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C1510@52227L8:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1727800848, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$-1727800848.<anonymous> (FitEditor.desktop.kt:1510)")
      }
      Icons.Delete(null, `$composer`, 48, 1)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  internal val `lambda$-779979557`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-779979557, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C1551@53403L9:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-779979557, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$-779979557.<anonymous> (FitEditor.desktop.kt:1551)")
      }
      Icons.PlusOne(`$composer`, 6)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  internal val `lambda$72207269`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(72207269, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C1567@53937L10:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(72207269, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$72207269.<anonymous> (FitEditor.desktop.kt:1567)")
      }
      Icons.MinusOne(`$composer`, 6)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  internal val `lambda$539927513`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(539927513, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C1622@55536L8:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(539927513, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$539927513.<anonymous> (FitEditor.desktop.kt:1622)")
      }
      Icons.MoveUp(`$composer`, 6)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  internal val `lambda$-2124543566`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-2124543566, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C1637@55939L10:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-2124543566, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$-2124543566.<anonymous> (FitEditor.desktop.kt:1637)")
      }
      Icons.MoveDown(`$composer`, 6)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  internal val `lambda$-1869489360`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1869489360, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C1652@56365L5:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1869489360, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$-1869489360.<anonymous> (FitEditor.desktop.kt:1652)")
      }
      Icons.Cut(`$composer`, 6)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  internal val `lambda$-534466188`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-534466188, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C1671@56917L6:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-534466188, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$-534466188.<anonymous> (FitEditor.desktop.kt:1671)")
      }
      Icons.Copy(null, `$composer`, 48, 1)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  internal val `lambda$541556941`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(541556941, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C1695@57630L7:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(541556941, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$541556941.<anonymous> (FitEditor.desktop.kt:1695)")
      }
      Icons.Paste(null, `$composer`, 48, 1)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  internal val `lambda$-2030546419`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-2030546419, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C1716@58438L7:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-2030546419, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$-2030546419.<anonymous> (FitEditor.desktop.kt:1716)")
      }
      Icons.Paste(null, `$composer`, 48, 1)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  internal val `lambda$1441754775`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1441754775, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C1739@59206L12:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1441754775, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$1441754775.<anonymous> (FitEditor.desktop.kt:1739)")
      }
      Icons.AddToCargo(`$composer`, 6)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  internal val `lambda$1375507985`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1375507985, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C1769@60449L14:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1375507985, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$1375507985.<anonymous> (FitEditor.desktop.kt:1769)")
      }
      Icons.EditMutation(`$composer`, 6)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  internal val `lambda$-1351529545`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1351529545, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C1788@61020L14:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1351529545, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$-1351529545.<anonymous> (FitEditor.desktop.kt:1788)")
      }
      Icons.EditMutation(`$composer`, 6)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  internal val `lambda$-1871742918`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1871742918, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C1807@61582L16:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1871742918, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$-1871742918.<anonymous> (FitEditor.desktop.kt:1807)")
      }
      Icons.RevertMutation(`$composer`, 6)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  internal val `lambda$-2041688064`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-2041688064, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C1830@62374L13:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-2041688064, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$-2041688064.<anonymous> (FitEditor.desktop.kt:1830)")
      }
      Icons.EveItemInfo(null, null, `$composer`, 384, 3)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  internal val `lambda$-60082381`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-60082381, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C1845@62889L8:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-60082381, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$-60082381.<anonymous> (FitEditor.desktop.kt:1845)")
      }
      Icons.Prices(null, `$composer`, 48, 1)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  internal val `lambda$153310817`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(153310817, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C1858@63294L11:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(153310817, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$153310817.<anonymous> (FitEditor.desktop.kt:1858)")
      }
      Icons.OpenInNew(`$composer`, 6)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  internal val `lambda$-1497294874`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1497294874, false) { `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C1884@64034L11:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1497294874, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$-1497294874.<anonymous> (FitEditor.desktop.kt:1884)")
      }
      Icons.OpenInNew(`$composer`, 6)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  /**
   * Builds the header row: three empty columns, four labeled ones, and a Price column at index 7
   * that appears only while prices are enabled for the fit editor. The inner lambda is tracked
   * because it captures headerRow.
   */
  internal val `lambda$-715149623`:
      Function3<HeaderRowScope, Composer, Int, Unit> =
      composableLambdaInstance(-715149623, false) { headerRow: HeaderRowScope, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`,
        "C2364@79570L38,2365@79617L37,2366@79663L32,2367@79704L41,2368@79754L37,2369@79800L41,2370@79850L43,2371@79985L65,2371@79902L148:FitEditor.desktop.kt#kwsks6")
    var `$dirty` = `$changed`
    if (`$changed` and 6 == 0) {
      `$dirty` = `$dirty` or (if (`$composer`.changed(headerRow)) 4 else 2)
    }
    if (`$composer`.shouldExecute(`$dirty` and 0x13 != 18, `$dirty` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-715149623, `$dirty`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$-715149623.<anonymous> (FitEditor.desktop.kt:2364)")
      }
      // 6 reports the literal column index as static in the first slot. headerRow's slot moves up
      // one position (shift left by 3), so a "different" 4 arrives as 32.
      headerRow.EmptyCell(0, `$composer`, 6 or (0x70 and (`$dirty` shl 3)))
      headerRow.EmptyCell(1, `$composer`, 6 or (0x70 and (`$dirty` shl 3)))
      headerRow.EmptyCell(2, `$composer`, 6 or (0x70 and (`$dirty` shl 3)))
      // 0x1b0 marks the index (48) and the label (384) as static, while headerRow's bits stay in
      // the first slot. Default mask 28 sets bits 2 to 4, so the three nulls fall back to those
      // parameters' defaults.
      headerRow.TextCell(3, "Power", null, null, null, `$composer`, 0x1b0 or (0xe and `$dirty`), 28)
      headerRow.TextCell(4, "CPU", null, null, null, `$composer`, 0x1b0 or (0xe and `$dirty`), 28)
      headerRow.TextCell(5, "Range", null, null, null, `$composer`, 0x1b0 or (0xe and `$dirty`), 28)
      headerRow.TextCell(6, "Effect", null, null, null, `$composer`, 0x1b0 or (0xe and `$dirty`), 28)
      // The visibility flag is read on every run and is not reported in the change bits, so the
      // callee compares it itself.
      headerRow.AnimatedVisibility(
          IxlavikContext.settings.prices.showInFitEditor, null, null, null, null,
          rememberComposableLambda(631936753, true, { visibilityScope: AnimatedVisibilityScope, `$composer1`: Composer, `$changed1`: Int ->
            sourceInformation(`$composer1`, "C2372@79999L41:FitEditor.desktop.kt#kwsks6")
            // visibilityScope is never read, so its slot is left out of the skip test.
            if (`$composer1`.shouldExecute(`$changed1` and 0x11 != 16, `$changed1` and 1)) {
              if (isTraceInProgress()) {
                traceEventStart(631936753, `$changed1`, -1,
                    "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$-715149623.<anonymous>.<anonymous> (FitEditor.desktop.kt:2372)")
              }
              // 432 equals 0x1b0, meaning index and label are static. headerRow is captured here
              // rather than passed in, so its slot stays at zero and TextCell compares it itself.
              headerRow.TextCell(7, "Price", null, null, null, `$composer1`, 432, 28)
              if (isTraceInProgress()) {
                traceEventEnd()
              }
            } else {
              `$composer1`.skipToGroupEnd()
            }
            Unit
          }, `$composer`, 54) as Function3<AnimatedVisibilityScope, Composer, Int, Unit>,
          `$composer`, 0x180000 or (0xe and `$dirty`), 30)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function3<HeaderRowScope, Composer, Int, Unit>

  /**
   * Emits nothing. The scope is never read, so only the force bit and bit 4 take part in the skip
   * test.
   */
  internal val `lambda$-1571795070`:
      Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1571795070, false) { scope: RowScope, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C:FitEditor.desktop.kt#kwsks6")
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 16, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1571795070, `$changed`, -1,
            "ixlavik.ui.fiteditor.ComposableSingletons\$FitEditor_desktopKt.lambda\$-1571795070.<anonymous> (FitEditor.desktop.kt:2386)")
      }
      // The trace pair stays even though the body is empty, so the call still shows up in traces.
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    Unit
  } as Function3<RowScope, Composer, Int, Unit>
}
