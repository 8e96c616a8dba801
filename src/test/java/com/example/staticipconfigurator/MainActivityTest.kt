/*
 * Robolectric tests that launch the app through its launcher intent and drive the Compose screen
 * by field labels and button texts. They then check field contents, the latest toast, saved
 * preferences, a command log and MediaPlayer use. Values passed to type and assertFields pair with
 * labels by position, so the first value goes to IP and a shorter list leaves the later fields
 * alone. Saving finishes off the UI thread, so those tests poll for the toast instead of reading
 * it right after the click.
 */
package com.example.staticipconfigurator

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val labels = listOf("IP", "Gateway", "Netmask", "DNS 1", "DNS 2")

    /* starts the app as the launcher does, through the manifest's MAIN/LAUNCHER activity */
    private fun start(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)

    private fun type(vararg values: String) =
        labels.zip(values).forEach { (label, value) -> compose.onNodeWithText(label).performTextInput(value) }

    private fun assertFields(vararg values: String) =
        labels.zip(values).forEach { (label, value) -> compose.onNodeWithText(label).assert(hasText(value)) }

    private fun press(button: String) = compose.onNodeWithText(button).performClick()

    /* Salvar answers once su is done, after the chain's sleep 3 */
    private fun toastAfterSave(): String? {
        // Each poll runs pending main-looper tasks so a toast posted from background work gets
        // shown, and the wait fails after 10,000 ms.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun startFillsFieldsFromSavedValues() {
        NetworkPreferences(context).save("10.0.0.2", "10.0.0.1", "255.255.255.0", "8.8.8.8", "8.8.4.4")
        start()
        assertFields("10.0.0.2", "10.0.0.1", "255.255.255.0", "8.8.8.8", "8.8.4.4")
    }

    @Test
    fun clearEmptiesFieldsAndKeepsSavedValues() {
        val prefs = NetworkPreferences(context)
        prefs.save("10.0.0.2", "10.0.0.1", "255.255.255.0", "8.8.8.8", "8.8.4.4")
        val saved = prefs.load()
        start()
        // Only IP and Gateway get text, so the later check shows that clearing empties the screen
        // while the stored values stay as they were.
        type("0", "9")
        press("Limpar Campos")
        assertFields("", "", "", "", "")
        assertEquals("Campos limpos", ShadowToast.getTextOfLatestToast())
        assertEquals(saved, prefs.load())
    }

    @Test
    fun presetSetsMaskAndDnsAndKeepsIpAndGateway() {
        start()
        type("10.1.2.3", "10.1.2.1")
        press("Máscara/DNS MG")
        assertFields("10.1.2.3", "10.1.2.1", "255.255.255.192", "10.1.4.100", "10.1.5.100")
        assertEquals("Máscara e DNS da Loja Exemplo aplicados", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveAppliesThroughSuAndKeepsValuesForTheNextStart() {
        // Deleting the log first means readLines sees only the commands from this save.
        val log = File(System.getenv("DEVICE_LOG")).apply { delete() }
        // The quote and space in the last value check that it reaches the log exactly as typed.
        val values = arrayOf("192.168.0.50", "192.168.0.1", "255.255.255.0", "8.8.8.8", "loja's dns")
        start().use {
            type(*values)
            val pressed = System.nanoTime()
            press("Salvar IP/DNS")
            // The click must return within 3 s (3,000,000,000 ns), so the wait in toastAfterSave
            // covers the delayed reply.
            assertTrue("the UI thread waited for su", System.nanoTime() - pressed < 3_000_000_000)
            assertEquals("Configurações aplicadas e salvas", toastAfterSave())
        }
        assertEquals(listOf(
            "ip link set eth0",
            "ip addr flush dev eth0",
            "ifconfig eth0 192.168.0.50 netmask 255.255.255.0",
            "ip route add default via 192.168.0.1 dev eth0",
            "setprop net.dns1 8.8.8.8",
            "setprop net.dns2 loja's dns",
            "ip route replace default via 192.168.0.1 dev eth0 table eth0 proto static"
        ), log.readLines())
        // A fresh launch after the first scenario is closed shows the values came from storage,
        // not from the old screen.
        start()
        assertFields(*values)
    }

    @Test
    fun failedApplyIsReportedAndValuesStaySaved() {
        start()
        // The IP abc cannot be applied, yet load still returns it.
        type("abc", "192.168.0.1", "255.255.255.0", "8.8.8.8", "8.8.4.4")
        press("Salvar IP/DNS")
        assertEquals("Configurações salvas, mas não aplicadas", toastAfterSave())
        assertEquals("abc", NetworkPreferences(context).load().ip)
    }

    @Test
    fun camP2PlaysTheRingtoneOnlyWhenItIsThere() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every MediaPlayer created is recorded, and every source gets the same media info with a
        // 60,000 ms duration.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        start()

        press("Cam p2")
        assertTrue(players.isEmpty())
        assertEquals("Testando P2", ShadowToast.getTextOfLatestToast())

        // Clearing the toast makes the last check see only the second press.
        ShadowToast.reset()
        val sound = File("/system/media/audio/ringtones/DreamTheme.ogg")
        // The whole /system tree is removed afterwards only when this test created it.
        val createdRoot = !File("/system").exists()
        sound.parentFile!!.mkdirs()
        // Sixteen zero bytes are enough because the shadow player takes its media info from the
        // provider above.
        sound.writeBytes(ByteArray(16))
        try {
            press("Cam p2")
        } finally {
            sound.delete()
            if (createdRoot) File("/system").deleteRecursively()
        }
        // single fails unless exactly one player was created across the two presses.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        assertEquals("Testando P2", ShadowToast.getTextOfLatestToast())
    }
}
