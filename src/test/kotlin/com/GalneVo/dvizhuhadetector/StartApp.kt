/*
 * The start command (README): opens the real MainActivity under Robolectric against the stub
 * server, lets it run for -Dstart.seconds (default 20) and prints the screen's text as it goes,
 * then saves a screenshot to target/screen.png. Not a test: surefire runs it only by name.
 */
package com.GalneVo.dvizhuhadetector

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val own = System.getProperty("dvizhuha.server") == null
        val server = if (own) AppHarness.server() else null
        if (server != null) {
            AppHarness.post(server, "/admin/level", """{"percent":45}""")
            AppHarness.post(server, "/admin/level", """{"percent":100}""")
        }
        if (System.getProperty("start.registered") == "1") AppHarness.register()
        AppHarness.validatedNetwork()
        val activity = AppHarness.launch().get()
        val seconds = (System.getProperty("start.seconds") ?: "20").toInt()
        for (second in 1..seconds) {
            AppHarness.run(1000)
            if (second % 5 == 0 || second == seconds) println("[$second s] " + AppHarness.screen().joinToString(" | "))
        }
        val view = activity.window.decorView
        runCatching {
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/screen.png")
        }.onFailure { println("No screenshot: $it") }
        server?.stop()
    }
}
