/*
 * Starts MainActivity with native graphics, prints each text ScreenDriver finds and saves a PNG of
 * the window's decor view.
 */
package com.example.kakaoparserapp_v2

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app: MainActivity under Robolectric, which stands in for the phone. Prints the texts
 * the main screen shows and draws it to target/main-screen.png. Run with -Dtest=StartApp; it is
 * not part of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = ScreenDriver.start(MainActivity::class.java).get()
        ScreenDriver.texts(activity).forEach { println(it) }
        val view = activity.window.decorView
        // The decor view already has a size because setup() laid it out; the bitmap copies that
        // size.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The relative path resolves against the working directory, and its target folder must
        // already exist.
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen drawn to target/main-screen.png")
    }
}
