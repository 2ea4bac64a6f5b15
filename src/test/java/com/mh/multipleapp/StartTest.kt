package com.mh.multipleapp

import android.view.ViewGroup
import android.widget.TextView
import com.mh.multipleapp.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import top.niunaijun.blackbox.BlackBoxCore

/** Starts the app as its launcher does and prints what the Activity shows (the README's start command). */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsTheCloneList() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        // The Application handed the engine its Context, so it can clone this app itself.
        assertTrue(BlackBoxCore.get().installPackageAsUser("com.mh.multipleapp", 0).success)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shown = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text
        println("MainActivity shows:\n$shown")
        assertEquals("Multiple App1", shown.toString())
    }
}
