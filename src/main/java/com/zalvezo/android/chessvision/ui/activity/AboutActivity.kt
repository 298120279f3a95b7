/*
 * Fills in the shared CommonAboutActivity for this app with resource ids for the logo, layout,
 * toolbar and texts, plus the developer and recommend URLs. The screen's behaviour stays with the
 * base class. Both click hooks are empty overrides, so those clicks add nothing here.
 */
package com.zalvezo.android.chessvision.ui.activity

import com.zalvezo.android.chessvision.R
import com.beldano.android.ui.CommonAboutActivity

class AboutActivity : CommonAboutActivity() {

    override val logoId: Int get() = R.mipmap.ic_launcher_round

    override val layoutId: Int get() = R.layout.activity_about

    override val toolbarId: Int get() = R.id.toolbar

    override val aboutString: Int get() = R.string.about_recommend_message

    override val aboutLinkText: Int get() = R.string.campaign_url_about

    override val moreAppsVendor: Int get() = R.string.campaign_brand

    override fun onMoreAppsClicked() {
    }

    override fun onRecommendClicked() {
    }

    override val privacyPolicy: Int get() = R.raw.notation_html

    override val developerUrl: String get() = "https://play.google.com/store/apps/developer?id=Example+Developer"

    override val recommendUrl: String get() = "https://share.example/app"

}
