/*
 * Drives MainActivity under Robolectric and checks what a user sees: the start page, the loader,
 * the navigation tabs, link routing, the back key and the share sheet. Each test gets a fresh
 * activity from the field initializers and then works through the shadow WebView, calling its
 * client callbacks by hand because no page really loads. Started intents are read back from the
 * shadow activity with nextStartedActivity. The helpers build on each other: openSheet taps the
 * share tab, and openSheetAndTap taps a row and expects the sheet to close.
 */
package com.meltetor.mahanmk

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.DialogFragment
import com.google.android.material.elevation.SurfaceColors
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() takes the activity through create, start, resume and visible, so the views read
     * below already exist. JUnit builds a new test instance for each test, so no activity is
     * shared between tests.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.web)
    private val web = shadowOf(webView)
    private val home = "https://careerportal.example/"
    private val store = "https://play.google.com/store/apps/details?id=com.meltetor.mahanmk"

    /**
     * Stands in for the end of a load of the last loaded URL, since the shadow never calls the
     * client itself.
     */
    private fun finishPage() = web.webViewClient.onPageFinished(webView, web.lastLoadedUrl)

    /**
     * Pushes two entries so that the history holds a page before the current one.
     */
    private fun visitTwoPages() = listOf(home, home + "jobs/").forEach(web::pushEntryToHistory)

    private fun pressKey(code: Int) = activity.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))

    /**
     * Idles the main looper so posted work, such as the fragment transaction that shows or removes
     * the sheet, runs before the next assertion.
     */
    private fun tap(view: View) = view.performClick().also { idleMainLooper() }

    /**
     * Returns null when no sheet fragment is attached. The host parameter lets the same lookup run
     * on a recreated activity.
     */
    private fun sheet(host: MainActivity = activity) = host.supportFragmentManager.findFragmentByTag(ModalBottomSheetDialog.TAG) as DialogFragment?

    private fun openSheet(): Dialog {
        tap(activity.findViewById(R.id.action_share))
        return sheet()!!.dialog!!.also { assertTrue(it.isShowing) }
    }

    /**
     * Checks that tapping a row also dismisses the sheet, then returns the intent the row started,
     * or null if it started none.
     */
    private fun openSheetAndTap(row: Int): Intent? {
        tap(openSheet().findViewById(row))
        assertNull(sheet())
        return shadowOf(activity).nextStartedActivity
    }

    private fun assertView(url: String, intent: Intent?) {
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals(Uri.parse(url), intent.data)
    }

    @Test
    fun startShowsHomePageInLightModeUnderTheElevatedStatusBar() {
        val launcher = activity.packageManager.getLaunchIntentForPackage(activity.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        assertEquals(home, web.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        val elevated = SurfaceColors.SURFACE_2.getColor(activity)
        assertNotEquals(0, elevated)
        assertEquals(elevated, activity.window.statusBarColor)
    }

    @Test
    fun loaderShowsWhileAPageLoads() {
        val loader = activity.findViewById<View>(R.id.ll_loader)
        // Finishing the first load hides the loader; a new page start shows it again and the next
        // finish hides it.
        finishPage()
        assertEquals(View.GONE, loader.visibility)
        web.webViewClient.onPageStarted(webView, home + "jobs/", null)
        assertEquals(View.VISIBLE, loader.visibility)
        finishPage()
        assertEquals(View.GONE, loader.visibility)
    }

    @Test
    fun tabsLoadTheirPagesAndClearHistoryOnceAfterTheTap() {
        visitTwoPages()
        finishPage()
        // A finished load that follows no tab tap must not clear history.
        assertFalse(web.wasClearHistoryCalled())
        mapOf(
            R.id.action_news to home + "marathi-news/",
            R.id.action_university to home + "university/",
            R.id.action_exam to home + "question-papers/",
            R.id.action_home to home,
        ).forEach { (tab, url) ->
            tap(activity.findViewById(tab))
            assertEquals(url, web.lastLoadedUrl)
        }
        // The first finish after the tab taps clears history and the disk cache. The later visits
        // rebuild back history, which shows the clear is not repeated on the next finish.
        finishPage()
        assertTrue(web.wasClearHistoryCalled() && web.didClearCacheIncludeDiskFiles())
        assertFalse(webView.canGoBack())
        visitTwoPages()
        finishPage()
        assertTrue(webView.canGoBack())
    }

    @Test
    fun siteLinksStayInTheWebViewAndOthersOpenOutside() {
        // False keeps the site's own page in the WebView. True means the activity took the URL,
        // here by starting an ACTION_VIEW intent.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(webView, home + "jobs/"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView, "https://maps.example/place"))
        assertView("https://maps.example/place", shadowOf(activity).nextStartedActivity)
        // From here on, starting an intent that nothing resolves throws. The tel link must still
        // report as handled without crashing, and the WebView must stay on the home page.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView, "tel:123"))
        assertEquals(home, web.lastLoadedUrl)
    }

    @Test
    fun backWalksHistoryThenAsksBeforeExit() {
        visitTwoPages()
        // With history present, back goes back in the WebView and the key is consumed.
        assertTrue(pressKey(KeyEvent.KEYCODE_BACK))
        assertEquals(1, web.goBackInvocations)
        // Keys other than back open no dialog.
        pressKey(KeyEvent.KEYCODE_VOLUME_UP)
        assertNull(ShadowDialog.getLatestDialog())

        // With no page left to go back to, back asks before exiting.
        pressKey(KeyEvent.KEYCODE_BACK)
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.app_name), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals("Are you sure you want to exit?", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // The negative button only dismisses the dialog; the positive one further down finishes
        // the activity.
        tap(dialog.getButton(DialogInterface.BUTTON_NEGATIVE))
        assertFalse(dialog.isShowing || activity.isFinishing)

        pressKey(KeyEvent.KEYCODE_BACK)
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun shareTabOpensTheSheetWithItsRows() {
        val dialog = openSheet()
        listOf(R.id.imageView, R.id.clRateUs, R.id.clShare, R.id.clContactUs).forEach { assertNotNull(dialog.findViewById(it)) }
        assertEquals(home, web.lastLoadedUrl)
    }

    @Test
    fun closeDismissesTheSheetAndItOpensAgain() {
        assertNull(openSheetAndTap(R.id.imageView))
        openSheet()
        // Recreating the activity while the sheet shows checks that the fragment comes back by its
        // tag and that its close button still works.
        val restored = controller.recreate().get()
        tap(sheet(restored)!!.dialog!!.findViewById(R.id.imageView))
        assertNull(sheet(restored))
    }

    @Test
    fun rateUsOpensTheStoreAppOrElseTheStorePage() {
        // With activity checks off, the market URI is what gets started first.
        assertView("market://details?id=com.meltetor.mahanmk", openSheetAndTap(R.id.clRateUs))
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        // Registering a browser for the web store URL and then turning on activity checks makes
        // the market intent fail, so the activity falls back to the store page.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(store)), browser)
        shadowOf(activity.application).checkActivities(true)
        assertView(store, openSheetAndTap(R.id.clRateUs))
    }

    @Test
    fun shareOpensAChooserWithTheDownloadLink() {
        // The chooser wraps a plain-text send intent whose text ends with the store link.
        val chooser = openSheetAndTap(R.id.clShare)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share Via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("Share this link", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("महाराष्ट्रातील सर्व भरती जाहिरातींसाठी डाऊनलोड करा - $store", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun contactUsOpensTheContactPage() {
        // The contact page sits under the site root with no trailing slash.
        assertView(home + "contact-us", openSheetAndTap(R.id.clContactUs))
    }
}
