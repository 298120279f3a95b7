/*
 * Builds an About screen from values that subclasses supply: layout and toolbar ids, logo, string
 * resources, URLs and two click hooks. onCreate inflates the layout and sets the toolbar as the
 * action bar with an up arrow. It then fills in the logo, name, version and an HTML link, and
 * wires three buttons. The more-apps and recommend buttons share through ShareUtils and then call
 * the subclass hook. The privacy button requests the "privacy_policy" dialog, which
 * onCreateDialogEx builds through the inherited queued-dialog path.
 */
package com.beldano.android.ui

import android.content.pm.PackageManager
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment

import com.beldano.android.ui.dialogs.PrivacyPolicyDialog
import com.beldano.android.utils.ShareUtils
import com.beldano.commonsrc.R

/**
 * Activity that displays About screen - version, links etc.
 */

abstract class CommonAboutActivity : AppCompatActivityEx() {

    /**
     * The application label to show as application name.
     */
    open val applicationName: String
        get() {
            val applicationInfo = applicationInfo
            val stringId = applicationInfo.labelRes
            // A labelRes of 0 means the label was given as literal text. Otherwise the string
            // resource is resolved, so the name follows the current locale.
            return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else getString(stringId)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the findViewById calls. Every id looked up below has to exist in this
        // layout, or the call on the null view throws.
        setContentView(layoutId)
        val toolbar = findViewById<Toolbar>(toolbarId)
        val activity = this

        setSupportActionBar(toolbar)
        // If there is no action bar, the up arrow and title are skipped.
        supportActionBar?.also {
            it.setDisplayHomeAsUpEnabled(true)
            it.setTitle(R.string.about_title)
        }
        findViewById<ImageView>(R.id.about_logo).setImageResource(logoId)
        findViewById<TextView>(R.id.about_caption).setText(applicationName)
        val appVersion = findViewById<TextView>(R.id.about_version)
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // Shows the version as "<about_version text>: <versionName>", for example "Version:
            // 1.2".
            appVersion.text = "${getString(R.string.about_version)}: ${packageInfo.versionName}"
        } catch (e: PackageManager.NameNotFoundException) {
            // If the lookup fails, the version view keeps its layout text and only the stack trace
            // is printed.
            e.printStackTrace()
        }
        val aboutLink = findViewById<TextView>(R.id.about_link)
        // The link text is parsed as HTML, and LinkMovementMethod makes its anchors clickable.
        aboutLink.text = HtmlCompat.fromHtml(getString(aboutLinkText), HtmlCompat.FROM_HTML_MODE_LEGACY)
        aboutLink.movementMethod = LinkMovementMethod.getInstance()
        findViewById<Button>(R.id.about_more_applications).also {
            // The vendor string fills the format argument of about_more_applications.
            it.text = getString(R.string.about_more_applications, getString(moreAppsVendor))
            it.setOnClickListener {
                ShareUtils.shareUrl(activity, developerUrl)
                onMoreAppsClicked()
            }
        }
        findViewById<Button>(R.id.about_recommend).setOnClickListener {
            // Shares aboutString, a newline, then recommendUrl, all as one plain-text message.
            val text = "${getString(aboutString)}\n$recommendUrl"
            ShareUtils.sharePlainText(activity, text)
            onRecommendClicked()
        }
        // If the activity is paused, the request is queued until it resumes.
        findViewById<Button>(R.id.about_privacy_policy).setOnClickListener { showDialogEx("privacy_policy") }
    }

    override fun onCreateDialogEx(tag: String, args: Bundle?): DialogFragment? {
        // This tag must match the string used by the privacy button, or the base method returns
        // null and no dialog appears.
        return if (tag == "privacy_policy") {
            PrivacyPolicyDialog.newInstance(privacyPolicy)
        } else {
            super.onCreateDialogEx(tag, args)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the toolbar's up arrow, which behaves like the back button here.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    @get:LayoutRes
    abstract val layoutId: Int

    @get:IdRes
    abstract val toolbarId: Int

    @get:StringRes
    abstract val aboutLinkText: Int

    @get:DrawableRes
    abstract val logoId: Int

    @get:StringRes
    abstract val moreAppsVendor: Int

    @get:StringRes
    abstract val aboutString: Int

    @get:StringRes
    abstract val privacyPolicy: Int

    abstract val developerUrl: String
    abstract val recommendUrl: String
    /**
     * Both hooks run right after the matching share call has been made.
     */
    abstract fun onMoreAppsClicked()
    abstract fun onRecommendClicked()

    companion object
}
