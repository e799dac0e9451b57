/*
 * Builds the signals, payment history and account tabs from a TradingUiState snapshot and forwards
 * every user action to AppViewModel. Each tab puts its content in Page, a padded scrolling column,
 * and separates sections with Title. Typed input lives in rememberSaveable local state and is read
 * only when a button is pressed. Buttons are disabled while state.busyAction holds that action's
 * key, such as "profile", "password", "support" or the lowercased payment direction.
 */
package com.aldadex.trading.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.aldadex.trading.AppViewModel
import com.aldadex.trading.TradingUiState
import com.aldadex.trading.data.PaymentRecord
import com.aldadex.trading.data.PublicPaymentMethod

@Composable
private fun Page(content: @Composable () -> Unit) {
    // verticalScroll is applied before padding, so the 10dp inset scrolls with the content instead
    // of staying fixed at the edges.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) { content() }
}

@Composable
private fun Title(text: String) {
    HorizontalDivider(color = Panel)
    Text(text, color = Gold, fontWeight = FontWeight.Bold)
}

@Composable
internal fun SignalsTab(viewModel: AppViewModel, state: TradingUiState) {
    // The date filter texts survive recreation and are passed along as typed, with no check
    // against the yyyy-MM-dd hint.
    var from by rememberSaveable { mutableStateOf("") }
    var to by rememberSaveable { mutableStateOf("") }
    Page {
        Title("الإشارة النشطة")
        val signal = state.activeSignal
        if (signal == null) {
            Text("لا توجد إشارة نشطة حاليًا.", color = Muted)
        } else {
            // price picks five or two decimals per value, so an entry of 1.2345 shows as 1.23450
            // and one of 2350.5 as 2350.50.
            Text("${signal.symbol} ${signal.direction}  الدخول ${price(signal.entryPrice)}  الحالة ${signal.status}", fontWeight = FontWeight.Bold)
            Text("وقف الخسارة ${price(signal.stopLoss)}  الأهداف ${price(signal.takeProfit1)} / ${price(signal.takeProfit2)} / ${price(signal.takeProfit3)}")
            Text("صدرت ${signal.generatedAt ?: "—"}  تنتهي ${signal.expiresAt ?: "—"}", color = Muted)
            // The optional timeframe, confidence and reason lines are left out entirely when null,
            // rather than showing a dash.
            signal.timeframe?.let { Text("الإطار الزمني $it") }
            signal.confidence?.let { Text("الثقة ${fmt(it)}") }
            signal.reason?.let { Text(it, color = Muted) }
        }
        Title("سجل الإشارات")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Field("من (yyyy-MM-dd)", from, modifier = Modifier.weight(1f)) { from = it }
            Field("إلى (yyyy-MM-dd)", to, modifier = Modifier.weight(1f)) { to = it }
        }
        // A blank date field is sent to loadSignalData as null, not as an empty string. The button
        // stays disabled while loadingSignals is true.
        Button({ viewModel.loadSignalData(from.ifBlank { null }, to.ifBlank { null }) }, enabled = !state.loadingSignals) { Text("عرض النتائج") }
        Loading(state.loadingSignals, "جارٍ تحميل الإشارات…")
        state.signalStats?.let { stats ->
            Text("الإجمالي ${stats.total}  رابحة ${stats.wins}  خاسرة ${stats.losses}  مكتملة ${stats.completed}  انتظار أو أخرى ${stats.waitOrOther}")
            Text("نقاط الربح ${fmt(stats.profitablePoints)}  نقاط الخسارة ${fmt(stats.losingPoints)}  الصافي ${fmt(stats.netPoints)}")
        }
        // A row's date is the first ten characters of generatedAt. A null resultPoints counts as
        // 0.0 for the colour, so the row is coloured as a gain while fmt prints a dash.
        state.signalHistory.forEach { item ->
            Text(
                "${item.generatedAt?.take(10) ?: "—"} ${item.symbol} ${item.direction} ${price(item.entryPrice)} → ${item.status} ${fmt(item.resultPoints)}",
                color = if ((item.resultPoints ?: 0.0) >= 0) Up else Down,
            )
        }
    }
}

@Composable
internal fun HistoryTab(state: TradingUiState) {
    Page {
        Loading(state.loadingHistoryRecords, "جارٍ تحميل السجل…")
        Title("الإيداعات")
        state.deposits.forEach { PaymentRow(it) }
        Title("السحوبات")
        state.withdrawals.forEach { PaymentRow(it) }
    }
}

@Composable
private fun PaymentRow(record: PaymentRecord) {
    Column {
        // A null asset or network becomes an empty string, so a record without them simply ends
        // after the method.
        Text("${fmt(record.amount)}  ${record.status}  ${record.method}  ${record.asset.orEmpty()} ${record.network.orEmpty()}")
        Text("${record.createdAt ?: "—"}  ${record.transactionHash.orEmpty()}", color = Muted)
    }
}

@Composable
internal fun AccountTab(viewModel: AppViewModel, state: TradingUiState) {
    val user = state.user
    // These four fields are keyed on user. When a different user object arrives, they reset to
    // that user's values and discard unsaved edits. The password and support fields are not keyed
    // and keep their text.
    var firstName by rememberSaveable(user) { mutableStateOf(user?.firstName.orEmpty()) }
    var lastName by rememberSaveable(user) { mutableStateOf(user?.lastName.orEmpty()) }
    var phone by rememberSaveable(user) { mutableStateOf(user?.phone.orEmpty()) }
    var address by rememberSaveable(user) { mutableStateOf(user?.address.orEmpty()) }
    var currentPassword by rememberSaveable { mutableStateOf("") }
    var newPassword by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf("") }
    Page {
        user?.let {
            Text("${it.firstName} ${it.lastName}", fontWeight = FontWeight.Bold)
            Text("${it.email}  ${it.phone.orEmpty()}  ${it.address.orEmpty()}  ${it.country.orEmpty()}", color = Muted)
        }
        Title("الملف الشخصي")
        Field("الاسم الأول", firstName) { firstName = it }
        Field("اسم العائلة", lastName) { lastName = it }
        Field("الهاتف", phone, KeyboardType.Phone) { phone = it }
        Field("العنوان", address) { address = it }
        // All four fields are sent exactly as typed, blanks included. The button is disabled only
        // while busyAction is "profile".
        Button({ viewModel.updateProfile(firstName, lastName, phone, address) }, enabled = state.busyAction != "profile") { Text("حفظ الملف الشخصي") }
        Title("كلمة المرور")
        Field("كلمة المرور الحالية", currentPassword, KeyboardType.Password) { currentPassword = it }
        Field("كلمة المرور الجديدة", newPassword, KeyboardType.Password) { newPassword = it }
        Button({ viewModel.changePassword(currentPassword, newPassword) }, enabled = state.busyAction != "password") { Text("تغيير كلمة المرور") }
        // There are two PaymentForm calls in one composable. Their rememberSaveable slots are told
        // apart by call position, so each direction keeps its own method, amount and extra text.
        PaymentForm(viewModel, state, "DEPOSIT")
        PaymentForm(viewModel, state, "WITHDRAWAL")
        Title("الدعم")
        // Until the chat is opened, only the open button shows. After that it is replaced by the
        // loading line, the message list, the input and the send and close buttons.
        if (!state.supportChatOpen) {
            Button(viewModel::openSupportChat) { Text("فتح محادثة الدعم") }
        } else {
            Loading(state.loadingSupport, "جارٍ تحميل المحادثة…")
            state.supportMessages.forEach {
                Text("${if (it.senderType == "USER") "أنت" else "الدعم"}: ${it.message}", color = if (it.senderType == "USER") Gold else Muted)
            }
            Field("رسالتك", message) { message = it }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The text is read into the sendSupportMessage call before message is reset to
                // empty.
                Button({ viewModel.sendSupportMessage(message); message = "" }, enabled = state.busyAction != "support") { Text("إرسال") }
                OutlinedButton(viewModel::closeSupportChat) { Text("إغلاق المحادثة") }
            }
        }
        HorizontalDivider(color = Panel)
        OutlinedButton(viewModel::logout, enabled = state.busyAction != "logout") { Text("تسجيل الخروج") }
    }
}

@Composable
private fun PaymentForm(viewModel: AppViewModel, state: TradingUiState, direction: String) {
    // Any direction other than "DEPOSIT" is handled as a withdrawal.
    val deposit = direction == "DEPOSIT"
    val methods = if (deposit) state.depositMethods else state.withdrawalMethods
    // Only the chosen id is kept. method is looked up again in the current list on each
    // composition, so if a reload drops that id, method becomes null and submit is disabled.
    var methodId by rememberSaveable { mutableStateOf<String?>(null) }
    var amount by rememberSaveable { mutableStateOf("") }
    var extra by rememberSaveable { mutableStateOf("") }
    val method = methods.firstOrNull { it.id == methodId }
    Title(if (deposit) "طلب إيداع" else "طلب سحب")
    // Disabled while loadingPaymentMethods equals this direction, so loading deposit methods
    // leaves the withdrawal load button usable.
    OutlinedButton({ viewModel.loadPaymentMethods(direction) }, enabled = state.loadingPaymentMethods != direction) {
        Text(if (deposit) "تحميل طرق الإيداع" else "تحميل طرق السحب")
    }
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        methods.forEach { FilterChip(it.id == methodId, { methodId = it.id }, { Text(it.name) }) }
    }
    method?.let { MethodDetails(it) }
    Field(if (deposit) "مبلغ الإيداع" else "مبلغ السحب", amount, KeyboardType.Decimal) { amount = it }
    // The same extra field serves as an optional transaction reference for deposits and as the
    // receiving address for withdrawals. It is passed as typed, possibly empty.
    Field(if (deposit) "رمز المعاملة (اختياري)" else "عنوان الاستلام", extra) { extra = it }
    // Amount text that does not parse, such as "12,5" or an empty field, gives null and keeps
    // submit disabled.
    val value = amount.toDoubleOrNull()
    Button(
        {
            // The !! operators rely on the enabled condition below, which lets the click through
            // only when value and method are both non-null.
            if (deposit) viewModel.requestDeposit(value!!, method!!.id, extra) else viewModel.requestWithdrawal(value!!, method!!.id, extra)
        },
        enabled = value != null && method != null && state.busyAction != direction.lowercase(),
    ) { Text(if (deposit) "إرسال طلب الإيداع" else "إرسال طلب السحب") }
}

@Composable
private fun MethodDetails(method: PublicPaymentMethod) {
    method.walletAddress?.let { Text("العنوان: $it") }
    // A null minimum or maximum shows as a dash through fmt.
    Text("${method.asset.orEmpty()} ${method.network.orEmpty()}  الحد الأدنى ${fmt(method.minAmount)}  الحد الأقصى ${fmt(method.maxAmount)}", color = Muted)
    // Fixed and percentage fees are shown side by side; for example, 1.5 and 0.25 render as 1.50 +
    // 0.25%.
    Text("الرسوم: ${method.feeType} ${fmt(method.fixedFee)} + ${fmt(method.percentageFee)}%", color = Muted)
    method.instructions?.let { Text(it, color = Muted) }
    method.confirmationText?.let { Text(it, color = Muted) }
}
