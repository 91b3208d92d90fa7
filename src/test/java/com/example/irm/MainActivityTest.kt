/*
 * Runs MainActivity on Robolectric with HC05 modules paired and checks, through the texts the
 * Compose screen shows, the device list, the permission request, connecting, readings, command
 * letters and reconnects. Most tests go through start(), which pairs, grants the Bluetooth
 * permissions and launches in that order. The permission test launches before granting and gets
 * the prompt text instead. Connecting and reading happen off the main thread, so tests poll
 * texts() with waitFor in real time instead of asserting at once. The shared scenario is set by
 * launch() and closed after every test.
 */
package com.example.irm

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Application
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The rule is empty because ActivityScenario, not the rule, starts the activity; the rule only
     * finds and drives the Compose nodes that activity shows.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val title = "انتخاب دستگاه بلوتوث HC-05"
    /**
     * Used as the sign that a connection is up and the controls screen is showing.
     */
    private val battery = "باتری: 1%"
    /**
     * Each label with the one letter its button must write. eachButtonSendsItsOwnLetter taps them
     * in this order and compares each tap's output with the letter.
     */
    private val commands = listOf(
        "ذخیره درجه" to 'A', "لحظه ای" to 'B', "شمارنده پارکینگ" to 'C', "فعال سازی پارکینگ" to 'D',
        "روشن سازی ریموت" to 'E', "پشت" to 'F', "جلو" to 'G'
    )
    /**
     * The default module that start() pairs. Other modules in one test get their own addresses so
     * they count as separate bonded devices.
     */
    private val hc05 = HC05("Nickan HC-05")

    private fun grant() = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        .grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)

    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Passing modules replaces the default: only those given are bonded, so a test can leave hc05
     * unpaired.
     */
    private fun start(vararg paired: HC05 = arrayOf(hc05)) {
        HC05.pair(*paired)
        grant()
        launch()
    }

    // A screen left open would keep the next test's compose rule from getting idle.
    @After
    fun close() = scenario.close()

    private fun tapDevice() = compose.onNodeWithText("Nickan HC-05").performClick()

    private fun connect() {
        tapDevice()
        waitFor(battery)
    }

    /**
     * Flattens every node's Text list in semantics-tree order. Tests rely on that order, for
     * example onlyDevicesNamedNickan expects exactly the title and then one device name.
     */
    private fun texts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    /**
     * Fails the test if the text has not appeared within 5000 ms of polling.
     */
    private fun waitFor(text: String) = compose.waitUntil(5000) { text in texts() }

    // The app retries every 2 s by itself; nothing is tapped.
    private fun showsTheListThenReconnectsOnceTheModuleIsBack() {
        compose.onNodeWithText(title).assertIsDisplayed()
        // Resets the device shadows, so the app's next connect gets a fresh socket instead of the
        // closed one.
        hc05.switchOn()
        val answered = hc05.answerAfter(2000)
        // Moves the Compose clock 2500 ms, past the 2 s retry delay, so the retry starts without
        // real waiting. The module still holds it for 2000 real ms.
        compose.mainClock.advanceTimeBy(2500)
        // The retry waits for the module off the main thread.
        assertFalse(answered.get())
        // The 2000 ms real wait from answerAfter passes inside waitFor's 5 s limit.
        waitFor(battery)
        assertTrue(hc05.connected)
    }

    @Test
    fun startShowsTheDeviceScreen() {
        start()
        compose.onNodeWithText(title).assertIsDisplayed()
        compose.onNodeWithText("Nickan HC-05").assertIsDisplayed()
    }

    @Test
    fun grantingThePermissionsShowsTheListWithoutARestart() {
        HC05.pair(hc05)
        launch()
        compose.onNodeWithText("لطفاً مجوزهای بلوتوث را تأیید کنید").assertIsDisplayed()
        grant()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(BLUETOOTH_CONNECT, BLUETOOTH_SCAN), request.requestedPermissions.toList())
            // Delivers the result by hand with the request's own code. IntArray(2) grants both
            // requested permissions, as a user allowing them would.
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions, IntArray(2) { PERMISSION_GRANTED }
            )
        }
        compose.onNodeWithText("Nickan HC-05").assertIsDisplayed()
    }

    @Test
    fun onlyDevicesNamedNickanAreListed() {
        // The lower-case name and the null name are both left out, so the match is case-sensitive
        // and a nameless device is skipped.
        start(hc05, HC05("nickan lower case", "00:00:00:00:00:02"), HC05(null, "00:00:00:00:00:03"))
        assertEquals(listOf(title, "Nickan HC-05"), texts())
    }

    @Test
    fun noNickanDeviceShowsTheNoneFoundMessage() {
        start(HC05("Speaker", "00:00:00:00:00:02"))
        compose.onNodeWithText("هیچ دستگاه HC-05 جفت\u200Cشده\u200Cای یافت نشد").assertIsDisplayed()
    }

    @Test
    fun tappingTheDeviceConnectsAndShowsTheControls() {
        start()
        val answered = hc05.answerAfter(2000)
        tapDevice()
        // The tap returns before the module answers: it connects off the main thread.
        assertFalse(answered.get())
        waitFor(battery)
        assertTrue(hc05.connected)
        commands.forEach { (label, _) -> compose.onNodeWithText(label).assertExists() }
        compose.onNodeWithText(battery).assertExists()
    }

    @Test
    fun aFailedConnectIsRetriedUntilItConnects() {
        start()
        hc05.switchOff()
        tapDevice()
        // The tap's attempt, off the main thread, fails before the module is back.
        Thread.sleep(500)
        showsTheListThenReconnectsOnceTheModuleIsBack()
    }

    @Test
    fun readingsShowInOrderAndTheNewestStaysInView() {
        start()
        connect()
        // Traced: "DF120" shows as front distance 120, "DB45" as rear distance 45, and "X9" as
        // unknown data.
        listOf("DF120", "DB45", "X9").forEach(hc05::send)
        val shown = listOf("فاصله جلو: 120 سانتی\u200Cمتر", "فاصله عقب: 45 سانتی\u200Cمتر", "داده نامشخص: X9")
        waitFor(shown.last())
        // Filtering keeps screen order, so this checks the three lines appear in the order they
        // were sent.
        assertEquals(shown, texts().filter { it in shown })
        (1..40).forEach { hc05.send("DF$it") }
        waitFor("فاصله جلو: 40 سانتی\u200Cمتر")
        compose.onNodeWithText("فاصله جلو: 40 سانتی\u200Cمتر").assertIsDisplayed()
    }

    @Test
    fun eachButtonSendsItsOwnLetter() {
        start()
        connect()
        commands.forEach { (label, letter) ->
            compose.onNodeWithText(label).performClick()
            // received() returns all bytes since the last call, so each tap must write exactly its
            // letter and nothing more.
            assertEquals(letter.toString(), hc05.received())
        }
    }

    @Test
    fun aFailedWriteShowsTheListAndReconnectsByItself() {
        start()
        connect()
        // Closing the sink makes the button's write throw, which is what sends the app back to the
        // list.
        hc05.switchOff()
        compose.onNodeWithText("جلو").performClick()
        showsTheListThenReconnectsOnceTheModuleIsBack()
    }

    @Test
    fun destroyingTheActivityClosesTheSocket() {
        start()
        connect()
        assertTrue(hc05.connected)
        // Closing the scenario destroys the activity; connected then reads the same shared socket
        // the app used.
        scenario.close()
        assertFalse(hc05.connected)
    }
}
