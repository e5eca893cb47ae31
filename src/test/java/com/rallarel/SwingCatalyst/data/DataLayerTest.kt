/*
 * Each test takes a repository as Koin builds it, calls it against the stub backend and blocks on
 * await() for a result that holds either data or an error with a code and a message. The signIn
 * helper sets the signed-in user, whose token the authenticated calls then use; signing in again
 * with other credentials switches the user. The cases cover sign-up and sign-in, token refresh,
 * paging, the store and inbox, sharing, the Room-backed local swings seen through LiveData, and
 * how HTTP and transport errors are mapped.
 */
package com.rallarel.SwingCatalyst.data

import com.rallarel.SwingCatalyst.AppTest
import com.rallarel.SwingCatalyst.data.api.model.request.CreateShareRequest
import com.rallarel.SwingCatalyst.data.tools.errorFromResponse
import com.rallarel.SwingCatalyst.domain.AuthRepository
import com.rallarel.SwingCatalyst.domain.MessageRepository
import com.rallarel.SwingCatalyst.domain.PreferencesRepository
import com.rallarel.SwingCatalyst.domain.SwingRepository
import com.rallarel.SwingCatalyst.domain.UserRepository
import com.rallarel.SwingCatalyst.domain.model.Swing
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Response

/** The repositories as Koin builds them, against the stub backend. */
class DataLayerTest : AppTest() {

    @Test
    fun signUpThenSignIn() {
        val auth = koin<AuthRepository>()
        // A sign-up is followed by a sign-in with the same credentials; matching user ids show
        // that both reach the same account.
        val created = auth.signUp("Nora", "Dahl", "nora@example.com", "secret12").await().data!!
        assertEquals("nora@example.com", created.user!!.email)
        val signedIn = auth.signIn("nora@example.com", "secret12").await().data!!
        assertEquals(created.user!!.userId, signedIn.user!!.userId)
        assertEquals("Nora", signedIn.user!!.firstName)
    }

    @Test
    fun wrongPasswordGivesTheBackendsErrorText() {
        val result = koin<AuthRepository>().signIn("john@example.com", "nope").await()
        assertNull(result.data)
        assertEquals(400, result.error!!.code)
        assertTrue(result.error!!.message!!.isNotBlank())
        // The message must be the backend's own text, not the HTTP reason phrase that a fallback
        // would give.
        assertNotEquals("Bad Request", result.error!!.message)
    }

    @Test
    fun refreshTokenGivesANewToken() {
        val credentials = signIn()
        // A refresh needs both the old token and the refresh token from sign-in, and it must
        // return a different token.
        val token = koin<AuthRepository>().refreshToken("john@example.com", credentials.token!!, credentials.refreshToken!!).await().data!!
        assertTrue(token.isNotEmpty())
        assertNotEquals(credentials.token, token)
    }

    @Test
    fun userInfoIsTheSignedInUser() {
        signIn()
        val user = koin<UserRepository>().getUserInfo().await().data!!
        assertEquals("john@example.com", user.email)
        assertEquals("Oslo", user.city)
    }

    @Test
    fun lessonsArePagedByThirty() {
        signIn()
        val swings = koin<SwingRepository>()
        val first = swings.getLessonsList(0).await().data!!
        val second = swings.getLessonsList(30).await().data!!
        assertEquals(30, first.data.size)
        // Offsets 0 and 30 show a page size of 30 over the stub's 35 lessons, so the second page
        // holds the last 5; disjoint server ids show the offset skips rows rather than repeating
        // them.
        assertEquals(5, second.data.size)
        assertTrue(first.data.all { it.type == Swing.TYPE_LESSON })
        assertTrue(first.data.map { it.swingServerId }.intersect(second.data.map { it.swingServerId }.toSet()).isEmpty())
    }

    @Test
    fun storeItemsShowWhatIsPurchased() {
        signIn()
        val items = koin<SwingRepository>().getStoreItemsList(0).await().data!!.data
        assertEquals(30, items.size)
        // In the stub's store, only item 3 is marked as already purchased.
        assertEquals(listOf(3), items.filter { it.isAlreadyPurchased }.map { it.id })
    }

    @Test
    fun inboxHasTheUnreadCount() {
        val user = signIn().user!!
        val inbox = koin<MessageRepository>().getInboxMessages(user.userId.toString()).await().data!!
        assertEquals(2, inbox.totalUnreadMessages)
        // The server's unread total must equal the number of messages not marked as read, and
        // message types 0 to 3 must all appear.
        assertEquals(inbox.totalUnreadMessages, inbox.data.count { !it.markedAsReadByRecipient })
        assertEquals(setOf(0, 1, 2, 3), inbox.data.map { it.messageType }.toSet())
    }

    @Test
    fun shareRequestLandsInTheRecipientsInbox() {
        signIn()
        assertEquals(true, koin<SwingRepository>().createShareRequest(CreateShareRequest(101, 2, false, "Look at this")).await().data)
        // The recipient signs in second to read their own inbox, where the message carries the
        // request's recording id 101 and the first user as sender.
        val anna = signIn("anna@example.com", "password2").user!!
        val inbox = koin<MessageRepository>().getInboxMessages(anna.userId.toString()).await().data!!
        val message = inbox.data.first { it.attachedRecordingId == 101L }
        assertEquals("Look at this", message.message)
        assertEquals("john@example.com", message.sender!!.email)
    }

    @Test
    fun localSwingIsSavedUpdatedListedAndDeleted() {
        signIn()
        val swings = koin<SwingRepository>()
        val listed = swings.getSwingList()
        var current: List<Swing> = emptyList()
        // LiveData sends the whole list again after each change, so each waitFor polls for the
        // state that the previous call should produce.
        listed.observeForever { current = it }
        swings.saveSwing(Swing(title = "Local", recordedDateTime = "2026-12-01T10:00:00.000"))
        waitFor("the saved swing") { current.singleOrNull()?.title == "Local" }
        swings.updateSwing(current.single().copy(title = "Renamed"))
        waitFor("the updated swing") { current.singleOrNull()?.title == "Renamed" }
        swings.deleteSwing(current.single())
        waitFor("the deleted swing") { current.isEmpty() }
    }

    @Test
    fun errorsAreJoinedByNewlinesOrFallBackToTheStatus() {
        // An "Errors" array in the body is joined with newlines. With an empty body, the message
        // falls back to the raw response's message, which Retrofit's Response.error sets to
        // "Response.error()", and the code stays the HTTP status.
        val joined = Response.error<Any>(400, """{"Errors":["First","Second"]}""".toResponseBody()).errorFromResponse<Any, Any>()
        assertEquals("First\nSecond", joined.error!!.message)
        val bodyless = Response.error<Any>(404, "".toResponseBody()).errorFromResponse<Any, Any>()
        assertEquals(404, bodyless.error!!.code)
        assertEquals("Response.error()", bodyless.error!!.message)
    }

    @Test
    fun transportFailureHasCodeZero() {
        koin<PreferencesRepository>().authToken = "any"
        backend.stop()
        val result = koin<UserRepository>().getUserInfo().await()
        // With a token set the call is attempted, but the stopped backend refuses the connection;
        // code 0 marks an error that has no HTTP status.
        assertEquals(0, result.error!!.code)
    }
}
