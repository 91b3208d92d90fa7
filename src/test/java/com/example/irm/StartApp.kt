/*
 * Pairs, grants and launches in the same order as MainActivityTest.start(), then reads the screen
 * once.
 */
package com.example.irm

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The README's start command: launches MainActivity on Robolectric (the phone here) with the
// stubs/ HC-05 stand-in paired as "Nickan HC-05" and the Bluetooth permissions granted, as a user
// who allowed them, and prints the texts that the screen shows. Its name keeps it out of the tests.
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * Empty because ActivityScenario starts the activity; the rule is only used to read its nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        HC05.pair(HC05("Nickan HC-05"))
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        // use closes the scenario after printing, so the activity is destroyed before the run
        // ends.
        ActivityScenario.launch(MainActivity::class.java).use {
            // The texts are fetched once, right after launch, so only what the first screen shows
            // is printed. Anything that appears later, such as a connection, is not waited for.
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .flatMap { node -> node.config[SemanticsProperties.Text] }.forEach { println(it.text) }
        }
    }
}
