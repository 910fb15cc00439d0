package com.jalvaren.app

import android.os.Looper
import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.runtime.ReactHostDelegate
import com.facebook.react.runtime.ReactHostImpl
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
  @Test @OptIn(UnstableReactNativeAPI::class)
  fun appStartsWithTheJalvarenRootAndThePushModule() {
    // Fabric asks for every frame; with frames paused the clock only moves when a test moves it.
    ShadowChoreographer.setPaused(true)
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    val delegate = activity.reactActivityDelegate as DefaultReactActivityDelegate
    val started = app.reactHost.start()
    while (!started.isCompleted()) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
    val context = app.reactHost.currentReactContext!!
    // What JS asks for by name; the names that the host's packages give, as the host holds them.
    val push = context.getNativeModule("Push")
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
    assertTrue(push is PushModule)
  }
}
