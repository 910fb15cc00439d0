/*
 * Stand-in for React Native's native engine (Hermes, Fabric and their JNI .so files), which cannot
 * load on a desktop JVM: Robolectric shadows, named in robolectric.properties, that skip the native
 * loading the start reaches. With `instrumentedPackages=com.facebook` the other native calls return
 * default values. Nothing here computes anything for the app.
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
import com.facebook.react.runtime.cxxreactpackage.CxxReactPackage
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
    @JvmStatic @Implementation
    fun init(context: Context, mapping: ExternalSoMapping) = ReactNativeFeatureFlagsForTests.setUp()

    @JvmStatic @Implementation
    fun loadLibrary(name: String) = true
  }
}

@Implements(NativeLoader::class)
class ShadowNativeLoader {
  companion object {
    @JvmStatic @Implementation
    fun loadLibrary(name: String) = true
  }
}

@Implements(HermesInstance::class)
class ShadowHermesInstance {
  companion object {
    /** An empty native handle in place of a Hermes runtime. */
    @JvmStatic @Implementation
    fun initHybrid(allowDebugging: Boolean) = HybridData()
  }
}

@Implements(DefaultTurboModuleManagerDelegate::class)
class ShadowDefaultTurboModuleManagerDelegate {
  companion object {
    @JvmStatic @Implementation
    fun initHybrid(packages: List<CxxReactPackage>) = HybridData()
  }
}

/** Empty handles where the native instance would hand out its JS executors and call invokers. */
@Implements(ReactInstance::class)
class ShadowReactInstance {
  @Implementation fun initHybrid(vararg args: Any?) = HybridData()
  @Implementation fun getUnbufferedRuntimeExecutor(): RuntimeExecutor = callConstructor(RuntimeExecutor::class.java)
  @Implementation fun getBufferedRuntimeExecutor(): RuntimeExecutor = callConstructor(RuntimeExecutor::class.java)
  @Implementation fun getJSCallInvokerHolder(): CallInvokerHolderImpl = callConstructor(CallInvokerHolderImpl::class.java)
  @Implementation fun getNativeMethodCallInvokerHolder(): NativeMethodCallInvokerHolderImpl =
    callConstructor(NativeMethodCallInvokerHolderImpl::class.java)
  @Implementation fun getRuntimeScheduler(): RuntimeScheduler = callConstructor(RuntimeScheduler::class.java)
}
