package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/**
 * Menu body with two items that pick the visit-flow sync day. Each click closes the menu, stores
 * the day and its label, then bumps the request counter.
 */
private class VisitFlowSyncMenuContent(
    private val showVisitFlowSyncMenu: MutableState<Boolean>,
    private val visitFlowSyncDate: MutableState<String>,
    private val visitFlowSyncLabel: MutableState<String>,
    private val visitFlowSyncRequest: MutableIntState,
): Function3<ColumnScope, Composer, Int, Unit> {
  override fun invoke(
    columnScope: ColumnScope,
    composer: Composer,
    changed: Int,
  ) {
    // When the composer is skipping and the changed flags allow it, the body is not rerun and the
    // group is closed with skipToGroupEnd.
    if (changed and 81 != 16 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(-715935452, changed, -1,
            "com.lorvetec.workbench.android.ui.WorkbenchScaffold.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WorkbenchScaffold.kt:755)")
      }
      val todayText: Function2<Composer, Int, Unit> = `ComposableSingletons$WorkbenchScaffoldKt`.INSTANCE.`getLambda_4$app_release`()
      composer.startReplaceGroup(-1508732018)
      // Click handler is created once and kept in the composition
      var todayRemembered: Any? = composer.rememberedValue()
      // Remembered without keys, so the handler keeps the state objects it captured on first
      // composition.
      if (todayRemembered === Composer.Empty) {
        // The date is read at click time, not at composition, so a menu left open past midnight
        // still sends the current day in ISO yyyy-MM-dd form. The counter is bumped last, after
        // the date and label are written.
        todayRemembered = {
          showVisitFlowSyncMenu.value = false
          visitFlowSyncDate.value = LocalDate.now().toString()
          visitFlowSyncLabel.value = "今天"
          visitFlowSyncRequest.intValue = visitFlowSyncRequest.intValue + 1
        }
        composer.updateRememberedValue(todayRemembered)
      }
      val onTodayClick: Function0<Unit> = todayRemembered as Function0<Unit>
      composer.endReplaceGroup()
      val todayModifier: Modifier = Modifier.padding(horizontal = 6.dp).height(40.dp).clip(RoundedCornerShape(12.dp)).testTag("visitFlow.sync.today.button")
      DropdownMenuItem(todayText, onTodayClick, todayModifier, null, null, false, null, null, null, composer, 54,
          504)
      val tomorrowText: Function2<Composer, Int, Unit> = `ComposableSingletons$WorkbenchScaffoldKt`.INSTANCE.`getLambda_5$app_release`()
      composer.startReplaceGroup(-1508698342)
      var tomorrowRemembered: Any? = composer.rememberedValue()
      if (tomorrowRemembered === Composer.Empty) {
        // plusDays(1) rolls over month and year ends, so the last day of December yields the first
        // of January.
        tomorrowRemembered = {
          showVisitFlowSyncMenu.value = false
          visitFlowSyncDate.value = LocalDate.now().plusDays(1L).toString()
          visitFlowSyncLabel.value = "明天"
          visitFlowSyncRequest.intValue = visitFlowSyncRequest.intValue + 1
        }
        composer.updateRememberedValue(tomorrowRemembered)
      }
      val onTomorrowClick: Function0<Unit> = tomorrowRemembered as Function0<Unit>
      composer.endReplaceGroup()
      val tomorrowModifier: Modifier = Modifier.padding(horizontal = 6.dp).height(40.dp).clip(RoundedCornerShape(12.dp)).testTag("visitFlow.sync.tomorrow.button")
      DropdownMenuItem(tomorrowText, onTomorrowClick, tomorrowModifier, null, null, false, null, null, null, composer, 54,
          504)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
