/*
 * Gives the clone engine the application Context once, at process start.
 */
package com.mh.multipleapp

import android.app.Application
import top.niunaijun.blackbox.BlackBoxCore

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        BlackBoxCore.get().attach(this)
    }
}
