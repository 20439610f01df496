/*
 * Hosts a JavaScript-enabled WebView for one site, with a bottom navigation bar whose items load
 * site sections into it. The bar's share item opens a modal bottom sheet instead. The sheet
 * reports taps back through BottomSheetListener, and each handler dismisses the sheet and then
 * starts an external intent: the Play Store, a share chooser or a browser. Each call to initView
 * installs a fresh WebViewClient, which shows or hides the progress bar and can clear history once
 * its first page finishes. The back key steps back through WebView history and asks before exiting
 * at its start.
 */
package com.meltetor.mahanmk

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.elevation.SurfaceColors
import com.google.android.material.progressindicator.LinearProgressIndicator

@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity(), BottomSheetListener {

    lateinit var modalBottomSheet: ModalBottomSheetDialog
    lateinit var navView: BottomNavigationView
    lateinit var webView: WebView
    lateinit var loader: LinearProgressIndicator
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forces the light theme whatever the system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // Tints the status bar with the elevated surface colour so it matches the app's raised
        // surfaces.
        val elevatedColor = SurfaceColors.SURFACE_2.getColor(this)
        window.statusBarColor = elevatedColor
        installSplashScreen()
        setContentView(R.layout.activity_main)
        // Created once, or taken back from the fragments restored after a re-creation, and reused
        // for every share tap.
        modalBottomSheet = supportFragmentManager.findFragmentByTag(ModalBottomSheetDialog.TAG)
                as? ModalBottomSheetDialog ?: ModalBottomSheetDialog(this)
        navView = findViewById(R.id.navView)
        webView = findViewById(R.id.web)
        loader = findViewById(R.id.ll_loader)
        // Uses the defaults: loads the home page and keeps history.
        initView()
        setUpListener()
    }

    fun setUpListener() {
        // Returning true for every item, share included, lets the bar show the tapped item as
        // selected.
        navView.setOnItemSelectedListener {
            when (it.itemId) {
                R.id.action_home -> {
                    // Passing true clears history after the section loads, so back does not return
                    // to the previously viewed section.
                    initView("https://careerportal.example/", true)
                }
                R.id.action_news -> {
                    initView("https://careerportal.example/marathi-news/", true)
                }
                R.id.action_university -> {
                    initView("https://careerportal.example/university/", true)
                }
                R.id.action_exam -> {
                    initView("https://careerportal.example/question-papers/", true)
                }
                R.id.action_share -> {
                    openShareBottomSheet()
                }
            }
            true
        }
    }

    /**
     * Each call replaces the WebView's client with a new one holding this call's clearHistory
     * value, then starts loading the URL.
     */
    fun initView(url: String = "https://careerportal.example/", clearHistory: Boolean = false) {
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Belongs to this client only, so history is cleared once, after the requested page
            // finishes. For example, tapping News loads that page, clears history and resets the
            // flag, so later link taps inside News build history again.
            var pendingClearHistory = clearHistory

            // Links outside the site are opened in an external app
            override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                if (!url.contains("careerportal.example")) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (anfe: ActivityNotFoundException) {
                        // No installed app handles this link; the current page stays.
                    }
                    // True stops the WebView from loading the link, whether or not an app was
                    // found for it.
                    return true
                }
                // False lets the WebView load in-site links itself.
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                if (pendingClearHistory) {
                    pendingClearHistory = false
                    view?.clearHistory()
                    view?.clearCache(true)
                }
                // Hides the progress bar that onPageStarted showed.
                loader.visibility = View.GONE
                super.onPageFinished(view, url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                loader.visibility = View.VISIBLE
                super.onPageStarted(view, url, favicon)
            }


        }
        webView.loadUrl(url)
    }

    /**
     * Back consumes the key only when the WebView can go back. Otherwise it shows a confirmation
     * dialog, and the activity finishes only on Yes.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack()
                return true
            }

            MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.app_name))
                .setMessage("Are you sure you want to exit?")
                .setNegativeButton("No") { dialogInterface, which ->
                }
                .setPositiveButton("Yes") { dialogInterface, which ->
                    finish()
                }
                .show()
        }
        // Every other key, and back when the dialog is shown, returns false without calling super.
        return false
    }

    fun openShareBottomSheet() {
        // Showing with TAG lets onCreate find the same sheet again after the activity is
        // re-created.
        modalBottomSheet.show(supportFragmentManager, ModalBottomSheetDialog.TAG)
    }

    /**
     * Every sheet handler dismisses the sheet before it launches anything.
     */
    override fun onRateUsClicked() {
        hideBottomSheet()
        // Opens the Play Store listing for this app's own package.
        openPlayStoreAppLink("com.meltetor.mahanmk")
    }

    override fun onSharedClicked() {
        hideBottomSheet()
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share this link")
        shareIntent.putExtra(
            Intent.EXTRA_TEXT,
            "महाराष्ट्रातील सर्व भरती जाहिरातींसाठी डाऊनलोड करा - https://play.google.com/store/apps/details?id=com.meltetor.mahanmk"
        )
        // The chooser lists the apps that can share plain text, even if one of them is set as the
        // default.
        startActivity(Intent.createChooser(shareIntent, "Share Via"))
    }

    /**
     * The market: scheme opens the Play Store app. If no app handles it, the same listing is
     * opened as a web URL. That second call has no catch of its own.
     */
    fun openPlayStoreAppLink(packageName: String) {
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    override fun onContactUsClicked() {
        hideBottomSheet()
        openWebPage("https://careerportal.example/contact-us")
    }

    override fun onClosedClicked() {
        hideBottomSheet()
    }

    fun hideBottomSheet() {
        modalBottomSheet.dismiss()
    }

    fun openWebPage(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
