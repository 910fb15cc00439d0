package com.jalvaren.app

import android.app.NotificationManager
import android.os.Looper
import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.runtime.ReactHostDelegate
import com.facebook.react.runtime.ReactHostImpl
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Starts the app as a phone does: MainApplication, then MainActivity from the launcher intent. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val notifications = app.getSystemService(NotificationManager::class.java)

  // Fabric asks for every frame; paused, frames wait for the clock to move.
  init { ShadowChoreographer.setPaused(true) }

  /** Runs what other threads hand the main thread, moving the clock on by [ms]. */
  private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)).also { Thread.sleep(10) }

  /** Starts the app's React host; gives Push as the host gives it to JS. */
  private fun push(): PushModule {
    val started = app.reactHost.start()
    while (!started.isCompleted()) idle()
    return app.reactHost.currentReactContext!!.getNativeModule("Push") as PushModule
  }

  /** What a call resolves its promise with at once, then after waiting; a rejection fails the test. */
  private fun resolved(call: (PromiseImpl) -> Unit): List<Any?> {
    var got: Any? = "unresolved"
    call(PromiseImpl(Callback { got = it[0] }, Callback { throw AssertionError("rejected: ${it.toList()}") }))
    val atOnce = got
    val end = System.nanoTime() + 60_000_000_000
    while (got == "unresolved" && System.nanoTime() < end) idle(10)
    return listOf(atOnce, got)
  }

  @Test @OptIn(UnstableReactNativeAPI::class)
  fun appStartsWithTheJalvarenRootAndThePushModule() {
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    push()
    val delegate = activity.reactActivityDelegate as DefaultReactActivityDelegate
    val context = app.reactHost.currentReactContext!!
    val host = ReactHostImpl::class.java.getDeclaredField("reactHostDelegate").apply { isAccessible = true }
    val modules = (host.get(app.reactHost) as ReactHostDelegate).reactPackages.flatMap {
      (it as? BaseReactPackage)?.getReactModuleInfoProvider()?.getReactModuleInfos()?.keys
        ?: it.createNativeModules(context as ReactApplicationContext).map { module -> module.name }
    }
    println("MainActivity ${activity.lifecycle.currentState}, root ${delegate.mainComponentName}, modules $modules")
    assertEquals("Jalvaren", delegate.mainComponentName)
    val fabric = DefaultReactActivityDelegate::class.java.getDeclaredField("fabricEnabled").apply { isAccessible = true }
    assertEquals(DefaultNewArchitectureEntryPoint.fabricEnabled, fabric.get(delegate))
    assertSame(activity.window.decorView, activity.reactDelegate!!.reactRootView!!.rootView)
    assertTrue("Push" in modules)
  }

  @Test
  fun allowedFollowsTheAppNotificationSwitch() {
    val push = push()
    assertEquals(listOf(true, true), resolved(push::allowed))
    shadowOf(notifications).setNotificationsEnabled(false)
    assertEquals(listOf(false, false), resolved(push::allowed))
  }

  @Test
  fun tokenIsNullWithoutFirebase() {
    assertEquals(listOf(null, null), resolved(push()::token))
    assertTrue(notifications.notificationChannels.isEmpty())
  }

  @Test
  fun tokenCreatesBothChannelsThenFailsToNullWithoutPlayServices() {
    FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setApplicationId("1:1:android:1")
      .setProjectId("jalvaren").setApiKey("AIzaTestKeyForRobolectricOnly0000000000").build())
    // Resolved later, by the token task's failure listener.
    assertEquals(listOf("unresolved", null), resolved(push()::token))
    val channels = notifications.notificationChannels.associateBy { it.id }
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channels.getValue("alerts").importance)
    assertTrue("communities" in channels)
  }
}
