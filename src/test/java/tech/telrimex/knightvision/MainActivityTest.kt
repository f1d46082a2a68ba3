/*
 * Robolectric tests of MainActivity's settings screen, each starting from a fresh launch() whose
 * setup-time activity starts are discarded. Prefs written to the KnightVisionPrefs store before
 * launch are checked against the restored widgets. Clicks are judged through shadows of toasts,
 * started activities and started services. One test covers the activity's contract with
 * OverlayService: a capture result for request 1001 is forwarded as ACTION_START with
 * EXTRA_RESULT_CODE and EXTRA_RESULT_DATA, the pair startSession reads. Asynchronous licence
 * checks are polled with TestBoards.waitUntil against TestServer.
 */
package tech.telrimex.knightvision

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import tech.telrimex.knightvision.databinding.ActivityMainBinding
import tech.telrimex.knightvision.databinding.HudViewBinding

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Clearing here means nextStartedActivity later returns only what a test's own clicks started.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { shadowOf(it).clearNextStartedActivities() }

    /**
     * performClick runs the listener synchronously on the test thread.
     */
    private fun MainActivity.click(id: Int) = findViewById<Button>(id).performClick()

    @Test
    fun mainScreenFillsSpinnersAndReloadsSavedSettings() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        // These are the stored spinner indices: myColor 2 is "Black", showTurn 1 "Both turns",
        // eloCap 3 "1650" and depth 2 "18", the same indices OverlayService turns into numbers.
        context.getSharedPreferences("KnightVisionPrefs", Context.MODE_PRIVATE).edit()
            .putInt("myColor", 2).putInt("showTurn", 1).putInt("eloCap", 3).putInt("depth", 2)
            .putBoolean("show2ndMove", false).putBoolean("showThreat", true).putString("licenseKey", "KEY-1")
            .commit()
        val activity = launch()

        val spinners = listOf(R.id.spinnerMyColor, R.id.spinnerShow, R.id.spinnerElo, R.id.spinnerDepth)
            .map { activity.findViewById<Spinner>(it) }
        val items = spinners.map { s -> (0 until s.adapter.count).map { s.adapter.getItem(it) } }
        assertEquals(listOf("Auto", "White", "Black"), items[0])
        assertEquals(listOf("My turn only", "Both turns"), items[1])
        assertEquals(listOf("Max", "2400", "2000", "1650", "1350"), items[2])
        assertEquals(listOf("10", "14", "18"), items[3])
        assertEquals(listOf("Black", "Both turns", "1650", "18"), spinners.map { it.selectedItem })
        assertFalse(activity.findViewById<CheckBox>(R.id.cbShow2ndMove).isChecked)
        assertTrue(activity.findViewById<CheckBox>(R.id.cbShowThreat).isChecked)
        assertEquals("KEY-1", activity.findViewById<TextView>(R.id.etLicenseKey).text.toString())
        // The status still reads Not Verified even though a key is stored.
        assertEquals("Status: Not Verified", activity.findViewById<TextView>(R.id.tvStatus).text.toString())
    }

    @Test
    fun verifyIgnoresABlankKeyAndShowsTheServersRefusal() {
        TestServer.use()
        val activity = launch()
        val status = activity.findViewById<TextView>(R.id.tvStatus)
        // With a blank key the click leaves the status untouched; it never shows Verifying.
        activity.click(R.id.btnVerify)
        assertEquals("Status: Not Verified", status.text.toString())

        activity.findViewById<TextView>(R.id.etLicenseKey).text = "KEY-2"
        activity.click(R.id.btnVerify)
        // Verification is asynchronous; the poll waits until the status leaves Verifying before
        // reading the server's refusal of KEY-2.
        TestBoards.waitUntil { status.text != "Status: Verifying..." }
        assertEquals("Status: Error - License key not accepted", status.text.toString())
        // The default of true makes this pass only when isPro was actually stored as false.
        assertFalse(activity.prefs.getBoolean("isPro", true))
    }

    @Test
    fun grantOverlayOpensTheSettingOrSaysItIsGranted() {
        val activity = launch()
        activity.click(R.id.btnGrantOverlay)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        assertEquals("package:tech.telrimex.knightvision", intent.dataString)

        // Once drawing over other apps is allowed, the button opens nothing and shows a toast
        // instead.
        ShadowSettings.setCanDrawOverlays(true)
        activity.click(R.id.btnGrantOverlay)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("Overlay permission already granted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun resetPiecesRemovesEveryTemplateKey() {
        val activity = launch()
        // Both template keys go, whatever the numbers in their names, while the unrelated depth
        // key stays.
        activity.prefs.edit().putString("templates_400_keys", "K").putString("templates_640_mask_K", "1")
            .putInt("depth", 2).commit()
        activity.click(R.id.btnResetPieces)
        assertEquals(listOf("depth"), activity.prefs.all.keys.toList())
    }

    @Test
    fun startSavesSettingsAndRefusesWithoutOverlayOrLicence() {
        val activity = launch()
        // Start stores the widget state before any check, so the prefs change even when starting
        // is refused.
        activity.findViewById<Spinner>(R.id.spinnerDepth).setSelection(2)
        activity.findViewById<CheckBox>(R.id.cbShowThreat).isChecked = true
        activity.click(R.id.btnStart)
        assertEquals(2, activity.prefs.getInt("depth", -1))
        assertTrue(activity.prefs.getBoolean("showThreat", false))
        // The overlay check comes first; the licence check is reached only once the overlay is
        // allowed.
        assertEquals("Please grant overlay permission first", ShadowToast.getTextOfLatestToast())

        ShadowSettings.setCanDrawOverlays(true)
        activity.click(R.id.btnStart)
        assertEquals("Please verify a valid license key first", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun captureResultStartsTheOverlayServiceOrShowsTheDenial() {
        val activity = launch()
        // A cancelled capture result shows a toast and starts no service.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, null)
        assertEquals("Screen capture permission denied", ShadowToast.getTextOfLatestToast())

        val data = Intent("capture")
        // An accepted result passes its code and the returned intent unchanged to OverlayService,
        // then the activity finishes.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, data)
        val service = shadowOf(activity).nextStartedService
        assertEquals(OverlayService::class.java.name, service.component!!.className)
        assertEquals("ACTION_START", service.action)
        assertEquals(Activity.RESULT_OK, service.getIntExtra("EXTRA_RESULT_CODE", 0))
        assertEquals("capture", service.getParcelableExtra("EXTRA_RESULT_DATA", Intent::class.java)!!.action)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun stopSendsActionStop() {
        val activity = launch()
        activity.click(R.id.btnStop)
        val service = shadowOf(activity).nextStartedService
        assertEquals(OverlayService::class.java.name, service.component!!.className)
        assertEquals("ACTION_STOP", service.action)
    }

    @Test
    fun notificationPermissionIsRequested() {
        val activity = launch()
        val request = shadowOf(activity).lastRequestedPermission
        // The request is made at launch, without any click.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
    }

    @Test
    fun bindingsInflateTheirLayoutsAndNameAMissingView() {
        val inflater = LayoutInflater.from(launch())
        val main = ActivityMainBinding.inflate(inflater)
        assertEquals(R.id.btnStart, main.btnStart.id)
        assertTrue(main.root.findViewById<TextView>(R.id.tvStatus) === main.tvStatus)
        val hud = HudViewBinding.inflate(inflater)
        assertEquals(R.id.hudStatusDot, hud.hudStatusDot.id)

        (hud.tvSecondMove.parent as ViewGroup).removeView(hud.tvSecondMove)
        val error = runCatching { HudViewBinding.bind(hud.root) }.exceptionOrNull()
        assertEquals("Missing required view with ID: tech.telrimex.knightvision:id/tvSecondMove", error!!.message)
        assertTrue(error is NullPointerException)
    }
}
