package com.jalvaren.app

import android.app.Application
import android.app.NotificationManager
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.PromiseImpl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushModuleTest {
  /** What a call resolves its promise with; a rejection fails the test. */
  private fun resolved(call: (PromiseImpl) -> Unit): Any? {
    var got: Any? = "unresolved"
    call(PromiseImpl(Callback { got = it[0] }, Callback { throw AssertionError("rejected: ${it.toList()}") }))
    return got
  }

  @Test
  fun allowedFollowsTheAppNotificationSwitch() {
    val app = RuntimeEnvironment.getApplication()
    val push = PushPackage().createNativeModules(BridgeReactContext(app)).single { it.name == "Push" } as PushModule
    assertEquals(true, resolved(push::allowed))
    shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
    assertEquals(false, resolved(push::allowed))
  }
}
