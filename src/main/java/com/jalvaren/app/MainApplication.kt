/*
 * Sets up React Native for the whole process. It builds one ReactHost lazily from the autolinked
 * packages plus PushPackage, and loads the native runtime when the application starts.
 */
package com.jalvaren.app

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactNativeHost
import com.facebook.react.defaults.DefaultReactHost

class MainApplication : Application(), ReactApplication {

  /**
   * With by lazy, the package list is built once, on the first read of reactHost, so PushPackage
   * is added exactly once.
   */
  private val reactHostDelegate: ReactHost by lazy {
    // Подключаем наш нативный push-пакет к стандартному списку RN-пакетов.
    val packages = PackageList(this).packages.apply { add(PushPackage()) }
    DefaultReactHost.getDefaultReactHost(applicationContext, packages)
  }

  override val reactNativeHost: ReactNativeHost
    get() = super.reactNativeHost

  override val reactHost: ReactHost
    get() = reactHostDelegate

  override fun onCreate() {
    super.onCreate()
    // This runs after super.onCreate(), once the Application itself is initialized.
    ReactNativeApplicationEntryPoint.loadReactNative(this)
  }
}
