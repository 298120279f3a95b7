package com.zalvezo.android.chessvision.ui.activity

import com.zalvezo.android.chessvision.R
import com.beldano.android.ui.CommonAboutActivity

/**
 * Supplies this app's logo, layout, texts and links to the shared about screen.
 */
class AboutActivity : CommonAboutActivity() {

    override fun getLogoId(): Int = R.mipmap.ic_launcher_round

    override fun getLayoutId(): Int = R.layout.activity_about

    override fun getToolbarId(): Int = R.id.toolbar

    override fun getAboutString(): Int = R.string.about_recommend_message

    override fun getAboutLinkText(): Int = R.string.campaign_url_about

    override fun getMoreAppsVendor(): Int = R.string.campaign_brand

    /**
     * Clicks on these buttons have no action in this screen.
     */
    override fun onMoreAppsClicked() {
    }

    override fun onRecommendClicked() {
    }

    override fun getPrivacyPolicy(): Int = R.raw.notation_html

    override fun getDeveloperUrl(): String = "https://play.google.com/store/apps/developer?id=Example+Developer"

    override fun getRecommendUrl(): String = "https://share.example/app"

}
