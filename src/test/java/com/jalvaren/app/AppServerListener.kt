package com.jalvaren.app

import com.jalvaren.stubs.AppServer
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/** Starts the stand-in app server before any test and points PushService.SERVER at it. */
class AppServerListener : RunListener() {
  override fun testRunStarted(description: Description?) {
    System.setProperty("jalvaren.server", AppServer().url)
  }
}
