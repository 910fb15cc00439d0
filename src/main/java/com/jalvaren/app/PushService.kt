/*
 * Turns Firebase data messages into local notifications, choosing the route by the type field. A
 * test message shows a fixed sample. Alert and community events fetch their title and body from
 * the app server with the WebView session cookie, and any other type is dropped. A failed fetch
 * still posts a notification, using default text. The companion object holds the shared posting
 * path: it creates the channels, builds a PendingIntent that opens MainActivity with a deep link,
 * and posts under an event-derived id.
 */
package com.jalvaren.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class PushService : FirebaseMessagingService() {

  override fun onNewToken(token: String) {
    // Токен обновился — запоминаем.
    getSharedPreferences("push", MODE_PRIVATE).edit().putString("token", token).apply()
  }

  override fun onMessageReceived(message: RemoteMessage) {
    val d = message.data
    if (d["type"] == "test") {
      // The id comes from the clock, for example millis ending in 12345 give -1,012,345, so
      // repeated tests usually get separate notifications; negative, it never meets an alert's id.
      show(this, -(System.currentTimeMillis() % 100000).toInt() - 1_000_000, "jalvaRen", "Так выглядит уведомление об алерте", null)
      return
    }
    if (d["type"] == "community") {          // событие в сообществе → канал communities
      community(d)
      return
    }
    if (d["type"] != "alert") return        // прочие типы игнорируем
    val eventStr = d["event"] ?: return
    // event обязан быть числом: он идёт и в id уведомления, и в URL запроса.
    if (!eventStr.all { it.isDigit() }) return
    // An empty string passes the digit check but fails here, and so does a value past
    // Int.MAX_VALUE such as 3000000000; either way no notification is shown.
    val eventId = eventStr.toIntOrNull() ?: return

    // Подтягиваем детали события с сервера, используя cookie-сеанс WebView.
    var title = "jalvaRen"
    var body = "Сработал алерт"
    var instrument: String? = null
    try {
      // Firebase calls onMessageReceived off the main thread, so blocking I/O is allowed here.
      // With two 8 s timeouts, a stalled server can hold up the notification by about 16 s.
      val conn = (URL("$SERVER/api/alerts/push/$eventStr").openConnection() as HttpURLConnection).apply {
        connectTimeout = 8000; readTimeout = 8000
        // CookieManager shares cookies with the app's WebViews; without a web session, no Cookie
        // header is sent.
        CookieManager.getInstance().getCookie(SERVER)?.let { setRequestProperty("Cookie", it) } // сеанс авторизации
        setRequestProperty("Origin", SERVER)
        setRequestProperty("Accept", "application/json")
      }
      if (conn.responseCode == 200) {
        val o = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        // Ограничиваем длину заголовка и текста с сервера.
        title = o.optString("title", "jalvaRen").take(120)
        body = o.optString("body", "Сработал алерт").take(400)
        // A missing, null or empty instrument leaves it null, and the notification then opens the chart
        // without an id.
        o.optString("instrument").takeIf { it.isNotEmpty() && !o.isNull("instrument") }?.let { instrument = it }
      }
      // The disconnect is wrapped separately so that a failure there keeps the text already
      // parsed.
      try { conn.disconnect() } catch (_: Exception) {}
    } catch (_: Exception) { /* не вышло по недоступной сети/без сеанса — покажем универсальный текст */ }
    // eventId serves as both the notification id and the PendingIntent request code, so a repeat
    // push for the same event replaces the earlier notification.
    show(this, eventId, title, body, instrument)
  }

  // Пуш о событии в сообществе: детали подтягиваем с сервера, ссылка ведёт в сообщество.
  private fun community(d: Map<String, String>) {
    // The limit of fewer than 12 digits keeps toLong() from overflowing. An empty or non-numeric
    // event returns without a notification.
    val eventId = d["event"]?.takeIf { it.isNotEmpty() && it.length < 12 && it.all { c -> c.isDigit() } } ?: return
    var title = "jalvaRen"; var body = "Новое в сообществе"; var link = "jalvaren://communities"
    try {
      val conn = (URL("$SERVER/api/communities/push/$eventId").openConnection() as HttpURLConnection).apply {
        connectTimeout = 8000; readTimeout = 8000
        CookieManager.getInstance().getCookie(SERVER)?.let { setRequestProperty("Cookie", it) }
        setRequestProperty("Origin", SERVER); setRequestProperty("Accept", "application/json")
      }
      if (conn.responseCode == 200) {
        val o = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        title = o.optString("title", "jalvaRen").take(120)
        body = o.optString("body", "Новое в сообществе").take(400)
        // optInt gives 0 when the field is missing or not a number, so only a positive id narrows
        // the link to one community.
        val c = o.optInt("community", 0)
        if (c > 0) link = "jalvaren://communities?id=$c"
      }
      try { conn.disconnect() } catch (_: Exception) {}
    } catch (_: Exception) { /* детали недоступны — покажем универсальный текст */ }
    // For example, event 12345678 gives 345678, which becomes id -2,345,678. Events exactly a
    // million apart share an id and replace each other.
    post(this, -(eventId.toLong() % 1_000_000).toInt() - 2_000_000, title, body, link, COMMUNITIES)
  }

  companion object {
    val SERVER: String = System.getProperty("jalvaren.server", "https://app.example")   // сервер приложения
    /**
     * post() compares the channel with this id to pick high priority and the alarm category.
     */
    const val ALERTS = "alerts"                // канал алертов
    const val COMMUNITIES = "communities"      // канал событий сообществ

    // Создаёт каналы уведомлений, если их ещё нет (Android 8+).
    fun channel(ctx: Context) {
      // Channels exist only on Android 8 and later; older versions use setPriority in post()
      // instead.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Each channel is checked on its own, so an existing channel is never recreated and
        // calling this on every post does little work.
        if (nm.getNotificationChannel(ALERTS) == null)
          nm.createNotificationChannel(NotificationChannel(ALERTS, "Алерты", NotificationManager.IMPORTANCE_HIGH).apply { description = "Сработавшие алерты цены, рисунков и индикаторов"; enableVibration(true) })
        if (nm.getNotificationChannel(COMMUNITIES) == null)
          nm.createNotificationChannel(NotificationChannel(COMMUNITIES, "Сообщества", NotificationManager.IMPORTANCE_DEFAULT).apply { description = "Приглашения, заявки, записи и комментарии в сообществах" })
      }
    }

    // Уведомление об алерте: по нажатию открывает график инструмента.
    fun show(ctx: Context, id: Int, title: String, body: String, instrument: String?) {
      // Uri.encode percent-escapes the instrument, so characters such as slashes or spaces stay
      // inside the id query value.
      val q = if (instrument != null) "?id=" + Uri.encode(instrument) else ""
      post(ctx, id, title, body, "jalvaren://chart$q", ALERTS)
    }

    // id стабилен для события: повторный notify(id) заменит уведомление, а не задвоит.
    fun post(ctx: Context, id: Int, title: String, body: String, link: String, channel: String) {
      // Calling this first means the target channel exists even if PushModule.token() never ran.
      channel(ctx)
      val open = Intent(ctx, MainActivity::class.java).apply {
        action = Intent.ACTION_VIEW; data = Uri.parse(link)
        // NEW_TASK is required when starting an activity from a service context. SINGLE_TOP lets a
        // MainActivity already on top receive the link through onNewIntent.
        flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
      }
      // Because the request code is the id and the flag is UPDATE_CURRENT, reposting the same id
      // refreshes its link. FLAG_IMMUTABLE is required on Android 12 and later.
      val pi = PendingIntent.getActivity(ctx, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      // setPriority takes effect only below Android 8; on newer versions the channel's importance
      // decides.
      val n = NotificationCompat.Builder(ctx, channel)
        .setSmallIcon(R.drawable.ic_notify).setColor(0xFF3A5BFF.toInt())
        .setContentTitle(title).setContentText(body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setPriority(if (channel == ALERTS) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
        .setCategory(if (channel == ALERTS) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_SOCIAL)
        .setAutoCancel(true).setContentIntent(pi).build()
      // Без разрешения на уведомления notify() может бросить SecurityException — тогда просто не показываем.
      try { NotificationManagerCompat.from(ctx).notify(id, n) } catch (_: SecurityException) {}
    }
  }
}
