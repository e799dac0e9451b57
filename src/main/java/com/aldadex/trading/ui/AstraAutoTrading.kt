/*
 * Draws the automated trading toggle for the selected account, a status line and a consent dialog.
 * Turning the feature off calls viewModel.setAutoTrading with false right away, while turning it
 * on only opens the dialog. The dialog's confirm button calls setAutoTrading with true and the
 * setting's consentVersion, and only once the checkbox is ticked. Dialog visibility and checkbox
 * state are local and keyed by account id, and any busyAction in progress disables the controls.
 */
package com.aldadex.trading.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldadex.trading.AppViewModel
import com.aldadex.trading.TradingUiState

@Composable
fun AstraAutoTradingControl(
    state: TradingUiState,
    viewModel: AppViewModel,
) {
    val account = state.selectedAccount
    // Null when no account is selected or the settings map has no entry for its id yet, which
    // shows the checking label and disables the button.
    val setting = account?.id?.let { state.autoTradingSettings[it] }
    // Keying remember on the account id resets the dialog and the checkbox when the account
    // changes, so consent given for one account never carries over to another.
    var dialog by remember(account?.id) { mutableStateOf(false) }
    var accepted by remember(account?.id) { mutableStateOf(false) }
    val busy = state.busyAction != null

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 5.dp),
    ) {
        // Enabled only when an account and its setting are loaded and nothing is busy, and either
        // the feature is on (so it can be turned off) or execution is available (so it can be
        // turned on).
        TextButton(
            onClick = {
                if (setting?.enabled == true && account != null) {
                    viewModel.setAutoTrading(account.id, false, setting.consentVersion)
                } else {
                    // Clearing the checkbox on every open makes the user tick consent again each
                    // time.
                    accepted = false
                    dialog = true
                }
            },
            enabled = account != null && setting != null && !busy && (setting.enabled || setting.executionAvailable),
        ) {
            Text(
                if (setting?.enabled == true) "إيقاف التداول التلقائي" else "التداول التلقائي",
                color = Gold,
            )
        }
        // The checks run in order, so an enabled setting shows the enabled label even when
        // executionAvailable is false.
        Text(
            when {
                setting == null -> "جارٍ التحقق من الحالة…"
                setting.enabled -> "مفعّل: تنفيذ Astra الداخلي المحاكى"
                setting.executionAvailable -> "غير مفعّل"
                else -> "غير متاح"
            },
            color = Muted,
            fontSize = 10.sp,
        )
        Text(
            "قاعدة الحجم: 0.01 لوت من 100 إلى 500 دولار، ثم 0.01 إضافية لكل 500 دولار. الحجم يحسبه الخادم ولا يمكن إدخاله يدويًا.",
            color = Muted,
            fontSize = 10.sp,
        )
    }

    // If the account or setting becomes null, the dialog is hidden but the flag stays set, so it
    // reappears once both are back.
    if (dialog && account != null && setting != null) {
        // While busy, dismissing is ignored and every control is disabled. Confirm closes the
        // dialog as soon as it sends the request.
        AlertDialog(
            onDismissRequest = { if (!busy) dialog = false },
            title = { Text("تفعيل التداول التلقائي", fontWeight = FontWeight.Bold) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("تُنفذ إشارات XAUUSD المؤهلة الجديدة تلقائيًا داخل Astra فقط. لا تُرسل أوامر إلى MT5 أو WMMarkets أو أي وسيط.")
                    Text(
                        "قاعدة الحجم المعتمدة: 0.01 لوت لكل شريحة 500 دولار بدءًا من 100 دولار. لا تُفتح صفقة جديدة إذا كانت هناك صفقة أو توصية نشطة على الحساب.",
                        color = Color(0xFFFFB5B5),
                    )
                    Row(verticalAlignment = Alignment.Top) {
                        Checkbox(checked = accepted, onCheckedChange = { accepted = it }, enabled = !busy)
                        Text("قرأت المخاطر وأوافق صراحة على التنفيذ الداخلي المحاكى تلقائيًا على الحساب المحدد.")
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.setAutoTrading(account.id, true, setting.consentVersion)
                        dialog = false
                    },
                    enabled = !busy && accepted,
                ) { Text("تفعيل") }
            },
            dismissButton = { TextButton({ dialog = false }, enabled = !busy) { Text("إلغاء") } },
        )
    }
}
