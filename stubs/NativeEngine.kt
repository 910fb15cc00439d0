/*
 * Stand-in for React Native's native engine (Hermes, Fabric, JNI .so files), which cannot load on a
 * desktop JVM: Robolectric shadows that skip native loading and hand out empty native handles. Other
 * native calls return default values (`instrumentedPackages=com.facebook`).
 */
@file:OptIn(FrameworkAPI::class, UnstableReactNativeAPI::class)

package com.jalvaren.stubs

import android.content.Context
import com.facebook.jni.HybridData
import com.facebook.react.bridge.RuntimeExecutor
import com.facebook.react.bridge.RuntimeScheduler
import com.facebook.react.common.annotations.FrameworkAPI
import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.facebook.react.defaults.DefaultTurboModuleManagerDelegate
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.runtime.ReactInstance
import com.facebook.react.runtime.hermes.HermesInstance
import com.facebook.react.turbomodule.core.CallInvokerHolderImpl
import com.facebook.react.turbomodule.core.NativeMethodCallInvokerHolderImpl
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import com.facebook.soloader.nativeloader.NativeLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers.callConstructor

@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    /** No .so files to map; RN reads its feature flags on the Kotlin side, as the native side is absent. */
    @JvmStatic @Implementation fun init(context: Context, mapping: ExternalSoMapping) = ReactNativeFeatureFlagsForTests.setUp()
    @JvmStatic @Implementation fun loadLibrary(name: String) = true
  }
}

@Implements(NativeLoader::class)
class ShadowNativeLoader {
  companion object { @JvmStatic @Implementation fun loadLibrary(name: String) = true }
}

@Implements(HermesInstance::class)
class ShadowHermesInstance {
  companion object { @JvmStatic @Implementation fun initHybrid(allowDebugging: Boolean) = HybridData() }
}

@Implements(DefaultTurboModuleManagerDelegate::class)
class ShadowDefaultTurboModuleManagerDelegate {
  companion object { @JvmStatic @Implementation fun initHybrid(packages: List<*>) = HybridData() }
}

@Implements(ReactInstance::class)
class ShadowReactInstance {
  private inline fun <reified T> handle(): T = callConstructor(T::class.java)
  @Implementation fun getUnbufferedRuntimeExecutor(): RuntimeExecutor = handle()
  @Implementation fun getBufferedRuntimeExecutor(): RuntimeExecutor = handle()
  @Implementation fun getJSCallInvokerHolder(): CallInvokerHolderImpl = handle()
  @Implementation fun getNativeMethodCallInvokerHolder(): NativeMethodCallInvokerHolderImpl = handle()
  @Implementation fun getRuntimeScheduler(): RuntimeScheduler = handle()
}
