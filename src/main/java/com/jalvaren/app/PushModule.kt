/*
 * Gives JS a native module named Push with two promise-based calls. One returns the current
 * Firebase Messaging token, and the other reports whether the app may show notifications. Before
 * asking for a token, token() also creates PushService's notification channels.
 */
package com.jalvaren.app

import androidx.core.app.NotificationManagerCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

// Нативный модуль: отдаёт JS текущий FCM-токен и проверяет разрешение на уведомления.
class PushModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  override fun getName(): String = "Push"

  @ReactMethod
  fun token(promise: Promise) {
    // The promise is never rejected. Firebase not being set up, a failed token task or any thrown
    // exception all resolve to null, so JS only needs a null check.
    try {
      // Без инициализированного Firebase не трогаем FirebaseMessaging.
      if (FirebaseApp.getApps(ctx).isEmpty()) return promise.resolve(null)
      // Создаём каналы уведомлений, если их ещё нет.
      PushService.channel(ctx)
      FirebaseMessaging.getInstance().token
        .addOnSuccessListener { promise.resolve(it) }
        .addOnFailureListener { promise.resolve(null) }
    } catch (_: Exception) { promise.resolve(null) }
  }

  @ReactMethod
  fun allowed(promise: Promise) {
    // This is the app-wide notification switch, not the state of an individual channel.
    promise.resolve(NotificationManagerCompat.from(ctx).areNotificationsEnabled())
  }
}
