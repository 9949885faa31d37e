/*
 * Records a bank transfer a user makes to buy a plan, with default payee details and a status that
 * starts as pending verification.
 */
package com.example.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The timestamp default is formatted when each record is built, using the device's default locale
 * and time zone, and the note tells the payer how and when proof is checked.
 */
data class PaymentTransferRecord(
    val id: String,
    val userEmail: String,
    val senderName: String,
    val accountNumber: String = "0000000000",
    val accountName: String = "DOE, JANE EXAMPLE",
    val planName: String,
    val amount: String,
    val referenceCode: String,
    val timestamp: String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()),
    val status: String = "PENDING_VERIFICATION",
    val verificationNote: String = "After payment, send verification proof ONLY on WhatsApp to +000 000 000 0000 or +000 0000000001 and wait at least 10 minutes. Transactions outside 6 AM to 9 PM are verified next business day."
)
