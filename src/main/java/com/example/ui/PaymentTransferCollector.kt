package com.example.ui

import com.example.data.model.IndexedDbRecord
import com.example.data.model.PaymentTransferRecord
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/**
 * Decodes payment transfer records, skipping records whose JSON cannot be parsed.
 */
class PaymentTransferCollector(
    private val downstream: FlowCollector<List<PaymentTransferRecord>>
) : FlowCollector<List<IndexedDbRecord>> {
    /**
     * One list is emitted per upstream list, even when no record matches or every record fails to
     * parse, so downstream can receive an empty list.
     */
    override suspend fun emit(value: List<IndexedDbRecord>) {
        val transfers = value
            .filter { it.storeName == "payment_transfers" }
            .mapNotNull { record ->
                try {
                    /**
                     * Malformed JSON throws here and the catch drops only that record. Missing
                     * keys take the optString defaults instead of failing.
                     */
                    val jsonObj = JSONObject(record.jsonValue)
                    PaymentTransferRecord(
                        id = record.recordKey,
                        userEmail = jsonObj.optString("userEmail", "guest"),
                        senderName = jsonObj.optString("senderName", "Student"),
                        targetAccountNumber = jsonObj.optString("accountNumber", "0123456789"),
                        targetAccountName = jsonObj.optString("accountName", "DOE, JANE"),
                        planName = jsonObj.optString("planName", "VIP Pass"),
                        amountTransferred = jsonObj.optString("amount", "₦2,500"),
                        referenceCode = jsonObj.optString("referenceCode", record.recordKey),
                        timestamp = jsonObj.optString("timestamp", ""),
                        status = jsonObj.optString("status", "PENDING_VERIFICATION"),
                        whatsAppVerificationGuidance = jsonObj.optString(
                            "verificationNote",
                            "After payment, send verification proof ONLY on WhatsApp to +234 800 000 0000 or +234 8000000001 and wait at least 10 mins. Transactions outside 6 AM to 9 PM are verified next business day."
                        )
                    )
                } catch (e: Exception) {
                    null
                }
            }
        downstream.emit(transfers)
    }
}
