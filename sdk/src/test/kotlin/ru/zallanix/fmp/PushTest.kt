/*
 * Checks the push API of a signed-in SDK against the in-process server. Each test builds a push
 * object, sometimes with a token and a service, and calls it. It then compares the returned
 * results with what the server recorded in pushTokens, subscriptions and pushes.
 */
package ru.zallanix.fmp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zallanix.fmp.exception.NotFoundException

@RunWith(RobolectricTestRunner::class)
class PushTest {

    @Test
    fun submitAndRevokeToken() = Platform().use { platform ->
        val push = platform.signedIn().push.token("tok-1").build()
        assertTrue(push.submitToken().result)
        // The server stores the token together with the builder's device ID, device-1.
        assertEquals(listOf("tok-1" to "device-1"), platform.server.pushTokens.map { it.value to it.device })
        assertTrue(push.revokeToken().result)
        assertTrue(platform.server.pushTokens.isEmpty())
    }

    @Test
    fun tokensListsTheUsersTokens() = Platform().use { platform ->
        val push = platform.signedIn().push.token("tok-1").service("huawei").build()
        push.submitToken()
        // single fails the test unless exactly one token is listed.
        val token = push.tokens.result.single()
        assertEquals(listOf("tok-1", "huawei", "device-1"), listOf(token.value, token.service, token.device.id))
        assertTrue(token.device.isActive)
    }

    @Test
    fun subscribeAndUnsubscribeChangeTopics() = Platform().use { platform ->
        val push = platform.signedIn().push.build()
        assertTrue(push.subscribe(listOf("news", "promo")).result)
        assertTrue(push.unsubscribe(listOf("promo")).result)
        // After subscribing to two topics and unsubscribing from promo, the server keeps news
        // alone for the user.
        assertEquals(setOf("news"), platform.server.subscriptions(Platform.USER))
        // topics also returns promo, flagged as not subscribed, and lists news first.
        assertEquals(listOf("news" to true, "promo" to false), push.topics.result.map { it.name to it.isSubscribed })
    }

    @Test
    fun unknownTopicGivesItsErrorInTheResult() = Platform().use { platform ->
        val push = platform.signedIn().push.build()
        // Both calls name the unknown topic sport; each must return a failed result holding
        // NotFoundException instead of throwing.
        for (result in listOf(push.subscribe(listOf("news", "sport")), push.sendToTopic("t", "sport", "{}"))) {
            assertFalse(result.status)
            assertTrue("${result.exception}", result.exception is NotFoundException)
        }
        // news was not subscribed either, so the failed list changed nothing on the server.
        assertTrue(platform.server.subscriptions(Platform.USER).isEmpty())
    }

    @Test
    fun sendToUserAndTopic() = Platform().use { platform ->
        val push = platform.signedIn().push.token("tok-1").build()
        push.submitToken()
        push.subscribe(listOf("news"))
        val data = """{"title":"Hi"}"""
        assertTrue(push.sendToUser("greeting", Platform.USER, data).result)
        assertTrue(push.sendToTopic("digest", "news", data).result)
        // The topic push also carries tok-1, because this user submitted that token and subscribed
        // to news.
        assertEquals(
            listOf(listOf("greeting", "user", Platform.USER, "tok-1", data), listOf("digest", "topic", "news", "tok-1", data)),
            platform.server.pushes.map { listOf(it.template, it.target, it.name, it.token, it.data) },
        )
    }
}
