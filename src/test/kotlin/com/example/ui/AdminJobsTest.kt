/*
 * Checks admin operations. Each refused case is tried first as a guest or learner, expecting an
 * Access Denied prefix in authError and no effect. It is then tried again after signInAsAdmin,
 * expecting the change in the exposed state and, where relevant, in the cloud as read back through
 * SupabaseAuth. Covers the account directory, collaborator keys, profiles, roles and premium,
 * review of suggested questions, payment proof, maintenance mode, the question bank and the math
 * method library. Changes land asynchronously, so each result is awaited with awaitUntil before
 * the next step.
 */
package com.example.ui

import com.example.data.api.SupabaseAuth
import com.example.data.model.PRELOADED_MATH_METHODS
import com.example.data.model.UserRole
import com.example.util.PremiumEntitlement
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The admin's tools, each refused to a learner, through the ViewModel and the Supabase stand-in. */
class AdminJobsTest : ViewModelTestBase() {
    /**
     * Denial is signalled by the prefix of authError rather than by an exception, so it is checked
     * by reading the message.
     */
    private fun assertDenied() = assertTrue(vm.authError.value.orEmpty().startsWith("Access Denied"))

    @Test
    fun adminFindsARegisteredAccountAndVerifiesIt() {
        account("sam@mail.example")
        signInAsAdmin()
        // A name fragment finds the one matching account, which is not yet a collaborator.
        vm.loadAdminAccountDirectory("sam")
        awaitUntil("the directory") { vm.collaboratorAccounts.value.isNotEmpty() }
        val row = vm.collaboratorAccounts.value.single()
        assertEquals("sam@mail.example" to false, row.email to row.alreadyCollaborator)

        vm.verifyCollaboratorAccount(row.userId)
        // Waits both for the id to enter the verified set and for loading to end, so the error
        // read next is final.
        awaitUntil("the verification") { row.userId in vm.verifiedCollaboratorAccountIds.value && !vm.accountVerificationLoading.value }
        assertNull(vm.accountVerificationError.value)
    }

    @Test
    fun adminIssuesACollaboratorKeyAndPausesIt() {
        account("cole@mail.example")
        signInAsAdmin()
        // The expiry is an ISO date string thirty days from today.
        vm.createCollaborator("cole@mail.example", "Cole", LocalDate.now().plusDays(30).toString())
        // Both the issued key and the admin's referral rows must arrive before either is read.
        awaitUntil("the issued key") { vm.issuedCollaboratorKey.value != null && vm.adminReferralRows.value.isNotEmpty() }
        val key = vm.issuedCollaboratorKey.value!!.referralKey
        val row = vm.adminReferralRows.value.single()
        assertEquals("Cole" to "ACTIVE", row.displayName to row.status)

        vm.setCollaboratorStatus(row.collaboratorId, "PAUSED")
        awaitUntil("the paused row") { vm.adminReferralRows.value.single().status == "PAUSED" }
        // Server validation reports the key of a paused collaborator as invalid.
        assertEquals(false, runBlocking { SupabaseAuth.validateReferralKey(key) }!!["valid"])
    }

    @Test
    fun adminListsProfilesVerifiesAUserAndAssignsARole() {
        account("sam@mail.example")
        // Before the admin signs in, loading profiles leaves the list empty.
        vm.loadAllUserProfiles()
        assertTrue(vm.allUserProfiles.value.isEmpty())
        signInAsAdmin()
        vm.loadAllUserProfiles()
        awaitUntil("the profiles") { vm.allUserProfiles.value.any { it.email == "sam@mail.example" } }
        val sam = vm.allUserProfiles.value.single { it.email == "sam@mail.example" }

        vm.setUserVerified(sam, true)
        awaitUntil("the verified profile") { vm.allUserProfiles.value.single { it.id == sam.id }.isVerified }
        var assigned: Boolean? = null
        // The address is given with a capital letter, and the role still reaches the stored
        // lower-case account.
        vm.updateUserRole("Sam@mail.example", UserRole.MODERATOR) { assigned = it }
        // Awaits the callback result and the listed role together, so the change is seen in both.
        awaitUntil("the new role") { assigned == true && vm.allUserProfiles.value.single { it.id == sam.id }.role == UserRole.MODERATOR }
    }

    @Test
    fun usersPremiumSwitchShowsTheServersStateAndRevokes() {
        val samId = account("sam@mail.example").user!!.id
        // Premium is granted on the server first, so the list must reflect the server's state.
        runBlocking { SupabaseAuth.updateUserPremium(adminSession.accessToken!!, samId, true, ADMIN) }
        signInAsAdmin()
        vm.loadAllUserProfiles()
        awaitUntil("the profiles") { vm.allUserProfiles.value.any { it.id == samId } }
        assertTrue(vm.allUserProfiles.value.single { it.id == samId }.isPremium)

        var revoked: Boolean? = null
        vm.setUserPremium(samId, false) { revoked = it }
        awaitUntil("the revoke") { revoked == true }
        assertFalse(vm.allUserProfiles.value.single { it.id == samId }.isPremium)
        // Revocation is checked where premium is stored: the profile's learning_preferences, read
        // through PremiumEntitlement.
        assertFalse(PremiumEntitlement.isPremium(runBlocking { SupabaseAuth.fetchProfileByEmail("sam@mail.example") }!!["learning_preferences"]))
    }

    @Test
    fun suggestedQuestionsAreApprovedEditedOrRejected() {
        watch(vm.allPendingQuestions)
        listOf("What is 2 + 2?", "What is 3 + 3?", "What is 4 + 4?").forEach {
            vm.suggestQuestion("Mathematics", questionText = it, optionA = "4", optionB = "6", optionC = "8", optionD = "9", correctOption = "A")
        }
        awaitUntil("three suggestions") { vm.allPendingQuestions.value.size == 3 }
        // Sorting by question text makes the destructuring stable: 2 + 2, then 3 + 3, then 4 + 4.
        val (first, second, third) = vm.allPendingQuestions.value.sortedBy { it.questionText }
        // Suggestions made while signed out are credited to the guest address.
        assertEquals("guest@studyapp.example", first.submittedByEmail)
        // The guest's approval is refused before anything changes.
        vm.approvePendingQuestion(first)
        assertDenied()

        signInAsAdmin()
        vm.approvePendingQuestion(first)
        // Approves an edited version that changes the answer to B and adds a topic, explanation,
        // exam type and year.
        vm.editAndApprovePendingQuestion(second.id, "Mathematics", "Arithmetic", second.questionText, "4", "6", "8", "9", "B", "3 + 3 = 6", "WAEC", 2024)
        vm.rejectPendingQuestion(third)
        // Review is done when nothing is pending and the bank holds only the two approved
        // questions. The rejected one is gone.
        awaitUntil("the review") { vm.allPendingQuestions.value.isEmpty() && vm.allQuestionsList.value.size == 2 }
        // The plainly approved question keeps A, and the edited one carries B.
        assertEquals(listOf("A", "B"), vm.allQuestionsList.value.sortedBy { it.questionText }.map { it.correctAnswer })
    }

    @Test
    fun paymentProofFromALearnerIsVerifiedByAnAdminWhoUpgradesThem() {
        account("sam@mail.example")
        adminSession
        assertEquals(true, signIn("sam@mail.example"))
        watch(vm.paymentTransfers)
        // The callback is ignored, and the proof is checked through the listing instead.
        vm.submitPaymentTransfer("Plus", "2500", "Sam Obi", "REF-1") { _, _ -> }
        awaitUntil("the submitted proof") { vm.paymentTransfers.value.isNotEmpty() }
        val transfer = vm.paymentTransfers.value.single()
        // A new proof carries the learner's address and reference and starts as
        // PENDING_VERIFICATION.
        assertEquals(listOf("sam@mail.example", "REF-1", "PENDING_VERIFICATION"), listOf(transfer.userEmail, transfer.referenceCode, transfer.status))

        logout()
        signInAsAdmin()
        var verified: Boolean? = null
        vm.verifyPaymentTransfer(transfer.id, transfer.userEmail, approve = true) { verified = it }
        // Approval shows both in the callback and in the listed status.
        awaitUntil("the verified proof") { verified == true && vm.paymentTransfers.value.single().status == "VERIFIED" }
        // The role upgrade to premium is read from the server and awaited on its own, apart from
        // the callback.
        awaitUntil("the upgraded role") { runBlocking { SupabaseAuth.fetchProfileByEmail("sam@mail.example") }?.get("role") == "premium" }
    }

    @Test
    fun maintenanceModeIsSwitchedOnByAnAdminOnly() {
        signInAsAdmin()
        vm.setMaintenanceActive(true)
        // The flag is read back from the server, not from local state.
        awaitUntil("the remote flag") { runBlocking { SupabaseAuth.fetchMaintenanceMode() } == true }
        logout()
        // After logout, switching it off is refused and the local flag keeps the admin's setting.
        vm.setMaintenanceActive(false)
        assertDenied()
        assertTrue(vm.isMaintenanceActive.value)
    }

    @Test
    fun adminContributesEditsAndDeletesABankQuestionInTheCloudAndOnTheDevice() {
        // The exam type and year are set so the question carries them through the save.
        val contributed = question("What resistance gives 2 A at 4 V?", "B").copy(examType = "WAEC", examYear = 2023)
        // Refused while signed out.
        vm.saveContributedQuestion(contributed)
        assertDenied()
        signInAsAdmin()
        vm.saveContributedQuestion(contributed)
        // It reaches the device through the Supabase question sync.
        awaitUntil("the synced question") { vm.allQuestionsList.value.any { it.questionText == contributed.questionText } }
        val stored = vm.allQuestionsList.value.single()

        // The edit must reach both the local list and the cloud copy, and the wait checks both.
        vm.updateQuizQuestion(stored.copy(correctAnswer = "C"))
        awaitUntil("the edit") {
            vm.allQuestionsList.value.single().correctAnswer == "C" &&
                runBlocking { SupabaseAuth.fetchQuizQuestions() }!!.single()["correct_answer"] == "C"
        }
        vm.deleteQuizQuestion(stored.id)
        // Deletion is likewise confirmed on the device and in the cloud.
        awaitUntil("the deletion") { vm.allQuestionsList.value.isEmpty() && runBlocking { SupabaseAuth.fetchQuizQuestions() }!!.isEmpty() }
    }

    @Test
    fun adminClearsTheQuestionBank() {
        // A question is stored first so the clear has something to remove.
        saveQuestions(question("What resistance gives 2 A at 4 V?", "B"))
        vm.clearAllQuestions()
        assertDenied()
        signInAsAdmin()
        vm.clearAllQuestions()
        // getAllQuestionsRaw reads the stored rows, showing the clear reached storage and not only
        // the list.
        awaitUntil("the empty bank") { runBlocking { repository.getAllQuestionsRaw() }.isEmpty() && vm.allQuestionsList.value.isEmpty() }
    }

    @Test
    fun adminAddsAndRemovesAMathLibraryMethod() {
        watch(vm.mathMethods)
        // A copy of a preloaded method under a new id, so saving it adds rather than replaces.
        val method = PRELOADED_MATH_METHODS.first().copy(id = "custom_method", topicName = "Completing the square")
        vm.saveMathMethod(method)
        assertDenied()
        signInAsAdmin()
        vm.saveMathMethod(method)
        awaitUntil("the new method") { vm.mathMethods.value.any { it.id == "custom_method" } }
        vm.deleteMathMethod("custom_method")
        awaitUntil("the method removed") { vm.mathMethods.value.none { it.id == "custom_method" } }
        // Removing the custom method leaves the preloaded ones in place.
        assertFalse(vm.mathMethods.value.isEmpty())
    }
}
