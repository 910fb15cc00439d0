package com.jalvaren.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val service = Robolectric.buildService(PushService::class.java).create().get()
  private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

  /** Hands a data message to the service the way Firebase's receiver does. */
  private fun deliver(type: String, event: String? = null) = service.handleIntent(
    Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type).apply { event?.let { putExtra("event", it) } })

  private fun signIn() = CookieManager.getInstance().setCookie(PushService.SERVER, "session=s1")

  private fun assertPosted(id: Int, title: String, text: String, channel: String, link: String): Notification {
    val n = notifications.getNotification(id)
    assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertEquals(channel, n.channelId)
    val open = shadowOf(n.contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, open.component?.className)
    assertEquals(link, open.dataString)
    return n
  }

  @Test
  fun newTokenIsStored() {
    service.handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1"))
    assertEquals("tok-1", app.getSharedPreferences("push", Context.MODE_PRIVATE).getString("token", null))
  }

  @Test
  fun testMessageShowsTheSampleAlert() {
    deliver("test")
    val id = notifications.activeNotifications.single().id
    assertTrue(id in -1_099_999..-1_000_000)
    val n = assertPosted(id, "jalvaRen", "Так выглядит уведомление об алерте", "alerts", "jalvaren://chart")
    assertEquals(NotificationCompat.PRIORITY_HIGH, n.priority)
  }

  @Test
  fun alertTakesItsDetailsFromTheServer() {
    signIn()
    deliver("alert", "42")
    assertPosted(42, "SBER above 300", "Price crossed 300.00", "alerts", "jalvaren://chart?id=MOEX%3ASBER%2F1%20d")
    deliver("alert", "44")       // null instrument: no id
    assertPosted(44, "Gold", "Up", "alerts", "jalvaren://chart")
  }

  @Test
  fun communityTakesItsDetailsFromTheServer() {
    signIn()
    deliver("community", "1000007")
    deliver("alert", "2000007")     // an alert's id never replaces it
    assertPosted(-2_000_007, "Traders", "New post in Traders", "communities", "jalvaren://communities?id=15")
    deliver("community", "8")       // no community id: the list
    assertPosted(-2_000_008, "Invites", "You are invited", "communities", "jalvaren://communities")
  }

  @Test
  fun refusedOrMissingDetailsFallBackToTheDefaultText() {
    deliver("alert", "42")       // no session: 401
    assertPosted(42, "jalvaRen", "Сработал алерт", "alerts", "jalvaren://chart")
    deliver("community", "7")
    assertPosted(-2_000_007, "jalvaRen", "Новое в сообществе", "communities", "jalvaren://communities")
    signIn()
    deliver("alert", "43")       // unknown event: 404
    assertPosted(43, "jalvaRen", "Сработал алерт", "alerts", "jalvaren://chart")
  }

  @Test
  fun badEventsAndUnknownTypesPostNothing() {
    signIn()
    for (event in listOf("4a2", "", "3000000000")) deliver("alert", event)
    deliver("alert")
    for (event in listOf("x7", "", "123456789012")) deliver("community", event)
    deliver("chat", "42")
    assertEquals(0, notifications.allNotifications.size)
  }
}
