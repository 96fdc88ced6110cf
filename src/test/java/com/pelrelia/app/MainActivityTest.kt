/*
 * Uses Start's helpers to check three things about MainActivity. It must start with AppTheme,
 * FLAG_SECURE and the four modules registered by Name. Back must move its task back without
 * finishing it. Destroying it must run the modules' OnDestroy.
 */
package com.pelrelia.app

import android.view.WindowManager.LayoutParams.FLAG_SECURE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startsSecureThemedWithTheModulesRegistered() {
    val activity = Start.launch()
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    assertTrue(activity.window.attributes.flags and FLAG_SECURE != 0)
    assertEquals(
      setOf("SynapEnclave", "SynapLibsignal", "SynapMlkitTranslate", "SynapSqlCipher"),
      Start.modules(activity).keys,
    )
  }

  @Test
  fun backMovesTheTaskBackAndKeepsTheActivity() {
    val activity = Start.launch()
    activity.onBackPressed()
    assertTrue(shadowOf(activity).isTaskMovedToBack)
    assertFalse(activity.isFinishing)
  }

  @Test
  fun destroyRunsTheModulesOnDestroy() {
    // The controller is kept so that this same activity can be destroyed and still be called
    // afterwards.
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    Start.call(controller.get(), "SynapSqlCipher.open", "pw")
    controller.destroy()
    // The module map outlives destroy, so status still answers, and open must read false after the
    // open above.
    assertEquals(false, (Start.call(controller.get(), "SynapSqlCipher.status").value as Map<*, *>)["open"])
  }
}
