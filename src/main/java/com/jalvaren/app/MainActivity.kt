/*
 * Hosts the React Native UI in a single Android activity, naming the JS root component and
 * building the default delegate with the current Fabric setting.
 */
package com.jalvaren.app

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  /**
   * This name has to match the root component registered on the JS side.
   */
  override fun getMainComponentName(): String = "Jalvaren"
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
}
