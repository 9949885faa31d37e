/*
 * Pins the account rules in com.example.util with JUnit assertions on literal inputs. The rules
 * covered are the free-tier question cap, reading premium status from several profile forms,
 * registered and guest identities, phone normalisation, and email checks in two stages. The email
 * stages are a syntax verdict and then a domain verdict built from DNS record flags. Every call
 * goes straight to an object's function, so the tests share no state and may run in any order.
 */
package com.example.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountRulesTest {
    @Test
    fun freeLearnersStopAt600Questions() {
        // The remaining count is kept between 0 and 600. A negative count gives 600, 100 answered
        // gives 600 − 100 = 500, and 650 answered gives 0 rather than −50. Premium gives null,
        // meaning no cap applies.
        assertEquals(600, PremiumEntitlement.questionsRemaining(false, -5))
        assertEquals(500, PremiumEntitlement.questionsRemaining(false, 100))
        assertEquals(0, PremiumEntitlement.questionsRemaining(false, 650))
        assertNull(PremiumEntitlement.questionsRemaining(true, 650))
        // The cap is reached at 600: 599 answered may still start questions and 600 may not.
        assertTrue(PremiumEntitlement.canStartQuestions(false, 599))
        assertFalse(PremiumEntitlement.canStartQuestions(false, 600))
        assertTrue(PremiumEntitlement.canStartQuestions(true, 10_000))
    }

    @Test
    fun premiumIsReadFromEachProfileForm() {
        assertTrue(PremiumEntitlement.isPremium(true))
        // String and map values match regardless of case ("TRUE", "True"). JSON text is read with
        // spaces around the colon.
        assertTrue(PremiumEntitlement.isPremium("TRUE"))
        assertTrue(PremiumEntitlement.isPremium(mapOf("premium_active" to "True")))
        assertTrue(PremiumEntitlement.isPremium(mapOf("premium_active" to true)))
        assertTrue(PremiumEntitlement.isPremium("""{"id":"u1","premium_active" : true}"""))
        assertFalse(PremiumEntitlement.isPremium("""{"premium_active": false}"""))
        assertFalse(PremiumEntitlement.isPremium(mapOf("premium_granted_by" to "admin")))
        assertFalse(PremiumEntitlement.isPremium(null))
        assertFalse(PremiumEntitlement.isPremium(1))
    }

    @Test
    fun guestAndBlankIdentitiesAreNotRegistered() {
        assertFalse(AccountAccessPolicy.isRegisteredIdentity(null))
        assertFalse(AccountAccessPolicy.isRegisteredIdentity("   "))
        assertFalse(AccountAccessPolicy.isRegisteredIdentity(" Guest@Learning.Example "))
        assertTrue(AccountAccessPolicy.isRegisteredIdentity("ada@school.ng"))
    }

    @Test
    fun phoneNumbersAllowSeparatorsAndSevenToFifteenDigits() {
        // Normalising trims the text and drops spaces, brackets and dashes, keeping one leading
        // plus. The 0803.123.4567 case shows dots are accepted too.
        assertEquals("+2348031234567", PhoneNumberValidator.normalize(" +234 (803) 123-4567 "))
        assertTrue(PhoneNumberValidator.isValid(" +234 (803) 123-4567 "))
        assertTrue(PhoneNumberValidator.isValid("0803.123.4567"))
        assertTrue(PhoneNumberValidator.isValid("1234567"))
        assertFalse(PhoneNumberValidator.isValid("123456"))
        assertFalse(PhoneNumberValidator.isValid("1234567890123456"))
        assertFalse(PhoneNumberValidator.isValid("++2348031234567"))
        assertFalse(PhoneNumberValidator.isValid("0803 CALL NOW"))
    }

    @Test
    fun emailSyntaxIsCheckedOnTheNormalizedAddress() {
        val ok = EmailDomainValidator.validateSyntax("  Ada.Obi+exam@School.EDU.ng ")
        assertTrue(ok.isValid)
        assertEquals("ada.obi+exam@school.edu.ng", ok.email)
        assertEquals("syntax_valid", ok.reason)
        val local = "a".repeat(64)
        val label = "b".repeat(60)
        // The last case has a 64-character local part and a 193-character domain (three 60-letter
        // labels and a 10-letter one, joined by dots). That makes a 258-character address, which
        // must fail although each label is short.
        listOf(
            "", "ada", "ada@", "ada@localhost", "ada@-school.ng", "ada@school-.ng", "ada@sch_ool.ng",
            "ada obi@school.ng", "ada@@school.ng", "$local@$label.$label.$label.${"c".repeat(10)}",
        ).forEach { email ->
            val result = EmailDomainValidator.validateSyntax(email)
            assertFalse(email, result.isValid)
            assertEquals("invalid_syntax", result.reason)
        }
    }

    @Test
    fun emailDomainNeedsMailOrAddressRecords() {
        val email = "ada@school.ng"
        assertEquals("mx_valid", EmailDomainValidator.evaluateDomainResult(email, hasMx = true, hasAddress = false).reason)
        val address = EmailDomainValidator.evaluateDomainResult(email, hasMx = false, hasAddress = true)
        assertTrue(address.isValid)
        assertEquals("domain_address_valid", address.reason)
        val none = EmailDomainValidator.evaluateDomainResult(email, hasMx = false, hasAddress = false)
        assertFalse(none.isValid)
        assertEquals("no_mail_infrastructure", none.reason)
        val unavailable = EmailDomainValidator.unavailableResult(email)
        assertFalse(unavailable.isValid)
        assertEquals("domain_check_unavailable", unavailable.reason)
    }

    @Test
    fun dnsAnswerNeedsStatusZeroAndARecord() {
        // Only status 0 with a non-empty Answer array counts. Status 3, an Authority section
        // alone, an empty array and empty text all count as no answer.
        assertTrue(EmailDomainValidator.hasDnsAnswer("""{"Status": 0,"TC":false,"Answer":[ {"name":"school.ng.","type":15}]}"""))
        assertFalse(EmailDomainValidator.hasDnsAnswer("""{"Status":3,"Answer":[{"name":"school.ng."}]}"""))
        assertFalse(EmailDomainValidator.hasDnsAnswer("""{"Status":0,"Authority":[{"name":"ng."}]}"""))
        assertFalse(EmailDomainValidator.hasDnsAnswer("""{"Status":0,"Answer":[]}"""))
        assertFalse(EmailDomainValidator.hasDnsAnswer(""))
    }
}
