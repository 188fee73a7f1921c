/*
 * Shows puzzles from the bundled puzzles.html in a WebView, replacing its %DEV_WIDTH% placeholder
 * with a viewport width before loading it under a fixed base URL.
 */
package com.quavazo.mynews360

import android.os.Bundle
import android.webkit.WebView
import com.quavazo.mynews360.logic.Device
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.Tracking

class PuzzleActivity : MyNewsActivity() {

    override fun getTrackingName(): GTracker = GTracker.for360(Tracking.Name360.PUZZLES)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_puzzle)

        val wv = findViewById<WebView>(R.id.puzzleWV)

        val baseUrl = "https://teamnews.example"

        var data = assets.open("puzzles.html").bufferedReader().use { it.readText() }
        val display = Device.getScreenSizeNoDpi()
        // Caps the viewport: a screen 800 wide gets "635", and one 400 wide gets "device-width".
        val width = if (display.width > 635) { "635" } else { "device-width" }
        data = data.replace("%DEV_WIDTH%", width, false)

        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.settings.loadWithOverviewMode = true
        wv.settings.useWideViewPort = true

        // The base URL gives relative links and DOM storage an origin for this locally loaded
        // page.
        wv.loadDataWithBaseURL(baseUrl, data, "text/html", "UTF-8", null)
    }
}
