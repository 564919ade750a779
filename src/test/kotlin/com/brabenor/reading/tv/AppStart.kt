package com.brabenor.reading.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host's part of the README's start: the launcher opens the app, the opening ends, and the
 * screen's texts are printed and its picture saved to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val activity = started()
        // The update check's answer, if the website answers, comes within its time-outs.
        runCatching { settle(9_000) { activity.shows(Copy.UPDATE_AVAILABLE.text("zh")) } }
        val screen = activity.root()
        println(screen.texts().joinToString("\n", "--- screen ---\n", "\n--------------"))
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/start.png")
    }
}
