package com.evrilix.meowrito

import android.app.Activity
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.widget.TextView

/** Shows the forwarding history that logMessage writes, one entry a line. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val history = historyFile(this)
        setContentView(TextView(this).apply {
            text = if (history.exists()) history.readText() else ""
            movementMethod = ScrollingMovementMethod()
        })
    }
}
