/*
 * What React Native's Gradle plugin generates for an app with no autolinked libraries: the core
 * MainReactPackage alone, in a list that MainApplication extends with its own packages.
 */
package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage

class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(MainReactPackage())
}
