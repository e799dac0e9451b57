/*
 * Builds the top-level screen from TradingUiState. The auth state picks a restoring spinner, the
 * login form or the main frame, and an update dialog is layered on top whenever updateInfo is
 * non-null. The main frame stacks the account bar, the error and notice lines, a tab row and the
 * selected tab's content, sending tab changes and button presses to AppViewModel. Field, Loading,
 * fmt and price are shared helpers that the other tab files use for inputs and number text.
 */
package com.aldadex.trading.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldadex.trading.AppUpdateInfo
import com.aldadex.trading.AppViewModel
import com.aldadex.trading.AuthState
import com.aldadex.trading.TradingTab
import com.aldadex.trading.TradingUiState
import java.util.Locale

@Composable
fun AppRoot(
    viewModel: AppViewModel,
    state: TradingUiState,
    updateInfo: AppUpdateInfo?,
    onDismissUpdate: () -> Unit,
    onDownloadUpdate: (AppUpdateInfo) -> Unit,
) {
    AldaDexTheme {
        Surface(Modifier.fillMaxSize(), color = Background) {
            // Each AuthState value has its own branch. RESTORING shows only a centred spinner with
            // a caption.
            when (state.authState) {
                AuthState.RESTORING -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = Gold)
                        Text("جارٍ استعادة الجلسة…", color = Muted)
                    }
                }
                AuthState.LOGGED_OUT -> LoginScreen(viewModel, state)
                AuthState.LOGGED_IN -> MainFrame(viewModel, state)
            }
        }
        // The dialog sits outside the Surface but inside the theme, so it can appear over any of
        // the three auth screens. Both a dismiss gesture and the later button call
        // onDismissUpdate, and only the download button passes updateInfo back.
        if (updateInfo != null) {
            AlertDialog(
                onDismissRequest = onDismissUpdate,
                title = { Text("تحديث جديد متاح") },
                text = { Text("الإصدار ${updateInfo.versionCode} من التطبيق متاح للتنزيل.") },
                confirmButton = { TextButton({ onDownloadUpdate(updateInfo) }) { Text("تنزيل") } },
                dismissButton = { TextButton(onDismissUpdate) { Text("لاحقًا") } },
            )
        }
    }
}

@Composable
private fun LoginScreen(viewModel: AppViewModel, state: TradingUiState) {
    // Email and password are kept with rememberSaveable and sent as typed, with no trimming or
    // validation here.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text("AldaDex", color = Gold, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Field("البريد الإلكتروني", email, KeyboardType.Email) { email = it }
        Field("كلمة المرور", password, KeyboardType.Password) { password = it }
        // Disabled only while busyAction is "login". The view model's state.error is shown below
        // the button.
        Button({ viewModel.login(email, password) }, enabled = state.busyAction != "login") { Text("تسجيل الدخول") }
        state.error?.let { Text(it, color = Down) }
    }
}

@Composable
private fun MainFrame(viewModel: AppViewModel, state: TradingUiState) {
    Column(Modifier.fillMaxSize()) {
        AccountBar(viewModel, state)
        Messages(viewModel, state)
        // selectedTabIndex uses the enum ordinal. This lines up with the tab positions because the
        // tabs are emitted from TradingTab.entries in declaration order.
        PrimaryScrollableTabRow(selectedTabIndex = state.activeTab.ordinal, containerColor = Panel, contentColor = Gold, edgePadding = 0.dp) {
            TradingTab.entries.forEach { tab ->
                Tab(selected = tab == state.activeTab, onClick = { viewModel.selectTab(tab) }, text = { Text(tab.label) })
            }
        }
        // weight(1f) gives the tab content all the height left below the bar, messages and tab
        // row, so tabs with their own scroll containers get a bounded height.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (state.activeTab) {
                TradingTab.QUOTES -> QuotesTab(viewModel, state)
                TradingTab.CHART -> ChartTab(viewModel, state)
                TradingTab.TRADING -> TradingTabContent(viewModel, state)
                TradingTab.ASTRA_RESULTS -> SignalsTab(viewModel, state)
                TradingTab.HISTORY -> HistoryTab(state)
                TradingTab.ACCOUNT -> AccountTab(viewModel, state)
            }
        }
    }
}

/**
 * This when is an expression with no else, so adding a TradingTab entry requires adding a label
 * here.
 */
private val TradingTab.label: String
    get() = when (this) {
        TradingTab.QUOTES -> "الأسعار"
        TradingTab.CHART -> "الرسم البياني"
        TradingTab.TRADING -> "التداول"
        TradingTab.ASTRA_RESULTS -> "نتائج Astra"
        TradingTab.HISTORY -> "السجل"
        TradingTab.ACCOUNT -> "الحساب"
    }

@Composable
private fun AccountBar(viewModel: AppViewModel, state: TradingUiState) {
    val account = state.selectedAccount
    Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp)) {
        // With no selectedAccount, the balance line is replaced by a notice, but the chip row
        // still lists every entry in state.accounts.
        if (account == null) {
            Text("لا يوجد حساب تداول متاح حاليًا.", color = Muted)
        } else {
            Text(
                "الرصيد: ${fmt(account.balance)} ${account.currency}   حقوق الملكية: ${fmt(account.equity)}",
                color = Gold,
                fontWeight = FontWeight.Bold,
            )
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            state.accounts.forEach { item ->
                FilterChip(
                    selected = item.id == account?.id,
                    onClick = { viewModel.selectAccount(item.id) },
                    label = { Text("#${item.tradingLogin ?: item.id} ${item.type} · ${fmt(item.balance)} / ${fmt(item.equity)} ${item.currency}") },
                )
            }
        }
    }
}

@Composable
private fun Messages(viewModel: AppViewModel, state: TradingUiState) {
    // Errors have no dismiss button here; only the notice row offers one, which is wired to
    // clearNotice.
    state.error?.let { Text(it, color = Down, modifier = Modifier.padding(horizontal = 10.dp)) }
    state.notice?.let {
        Row(Modifier.padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(it, color = Up, modifier = Modifier.weight(1f))
            TextButton(viewModel::clearNotice) { Text("إخفاء") }
        }
    }
}

@Composable
internal fun Field(
    label: String,
    value: String,
    keyboard: KeyboardType = KeyboardType.Text,
    modifier: Modifier = Modifier.fillMaxWidth(),
    onChange: (String) -> Unit,
) {
    // Single-line. The Password keyboard type is the only thing that turns on masking. Passing a
    // modifier replaces the fillMaxWidth default, as the weighted side-by-side fields do.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        visualTransformation = if (keyboard == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = modifier,
    )
}

/** A loading line shown while [loading]. */
@Composable
internal fun Loading(loading: Boolean, text: String) {
    if (loading) Text(text, color = Muted)
}

/**
 * Formats with Locale.US, so the decimal separator stays a dot whatever the device locale. For
 * example, fmt(3.14159) gives "3.14", fmt(3.14159, 4) gives "3.1416", and null gives a dash. price
 * builds on this: price(999.5) gives "999.50000" and price(1000.0) gives "1000.00".
 */
internal fun fmt(value: Double?, decimals: Int = 2): String =
    value?.let { "%.${decimals}f".format(Locale.US, it) } ?: "—"

/** Prices under 1000 get five decimals, larger ones two. */
internal fun price(value: Double?): String = fmt(value, if (value != null && value >= 1000) 2 else 5)
