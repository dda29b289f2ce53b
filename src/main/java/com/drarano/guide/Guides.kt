/*
 * Turns a GuideTopic into a heading and an ordered list of guide pages, all read from string and
 * drawable resources through the Context passed in. Callers use title for the heading and steps
 * for the pages, and both choose by topic. The object keeps no state, so every call builds new
 * GuideStep objects. Only the proxy guide adds an action button and a live page.
 */
package com.drarano.guide

import android.content.Context
import android.content.Intent
import com.drarano.ModeSettingsActivity
import com.drarano.R

object Guides {

    /**
     * The when has no else branch, so a new GuideTopic value won't compile until it gets a title
     * here.
     */
    fun title(ctx: Context, topic: GuideTopic): String = ctx.getString(
        when (topic) {
            GuideTopic.PROXY -> R.string.guide_proxy_title
            GuideTopic.APP_SPLIT -> R.string.guide_appsplit_title
            GuideTopic.SITE_SPLIT -> R.string.guide_sitesplit_title
        }
    )

    /**
     * Each builder returns five steps, in list order.
     */
    fun steps(ctx: Context, topic: GuideTopic): List<GuideStep> = when (topic) {
        GuideTopic.PROXY -> proxySteps(ctx)
        GuideTopic.APP_SPLIT -> appSplitSteps(ctx)
        GuideTopic.SITE_SPLIT -> siteSplitSteps(ctx)
    }

    /**
     * Static text and images only: action and live keep their null defaults.
     */
    private fun appSplitSteps(ctx: Context) = listOf(
        GuideStep(ctx.getString(R.string.guide_appsplit_s1_title), R.drawable.guide_layers,
            ctx.getString(R.string.guide_appsplit_s1_body)),
        GuideStep(ctx.getString(R.string.guide_appsplit_s2_title), R.drawable.guide_app_modes,
            ctx.getString(R.string.guide_appsplit_s2_body)),
        GuideStep(ctx.getString(R.string.guide_appsplit_s3_title), R.drawable.guide_profile,
            ctx.getString(R.string.guide_appsplit_s3_body)),
        GuideStep(ctx.getString(R.string.guide_appsplit_s4_title), R.drawable.guide_apps,
            ctx.getString(R.string.guide_appsplit_s4_body)),
        GuideStep(ctx.getString(R.string.guide_appsplit_s5_title), R.drawable.guide_star,
            ctx.getString(R.string.guide_appsplit_s5_body)),
    )

    /**
     * Same five-page pattern as the app guide, reusing its layers, profile and star images.
     */
    private fun siteSplitSteps(ctx: Context) = listOf(
        GuideStep(ctx.getString(R.string.guide_sitesplit_s1_title), R.drawable.guide_layers,
            ctx.getString(R.string.guide_sitesplit_s1_body)),
        GuideStep(ctx.getString(R.string.guide_sitesplit_s2_title), R.drawable.guide_profile,
            ctx.getString(R.string.guide_sitesplit_s2_body)),
        GuideStep(ctx.getString(R.string.guide_sitesplit_s3_title), R.drawable.guide_site_rule,
            ctx.getString(R.string.guide_sitesplit_s3_body)),
        GuideStep(ctx.getString(R.string.guide_sitesplit_s4_title), R.drawable.guide_site_geo,
            ctx.getString(R.string.guide_sitesplit_s4_body)),
        GuideStep(ctx.getString(R.string.guide_sitesplit_s5_title), R.drawable.guide_star,
            ctx.getString(R.string.guide_sitesplit_s5_body)),
    )

    private fun proxySteps(ctx: Context): List<GuideStep> {
        // Resolved once here, so the live lambda below reuses this string instead of looking it up
        // on every call.
        val authNote = ctx.getString(R.string.guide_proxy_auth_required)
        // The action calls startActivity on the Context handed to run, not on ctx, so it uses
        // whatever context invokes it. The live lambda keeps ctx and calls ProxyShareInfo.shown on
        // every evaluation, so each call gives the share address at that moment. For example,
        // authRequired false gives LiveContent(address, null).
        return listOf(
            GuideStep(
                ctx.getString(R.string.guide_proxy_s1_title), R.drawable.guide_proxy_share,
                ctx.getString(R.string.guide_proxy_s1_body)
            ),
            GuideStep(
                ctx.getString(R.string.guide_proxy_s2_title), R.drawable.guide_proxy_enable,
                ctx.getString(R.string.guide_proxy_s2_body),
                action = GuideAction(ctx.getString(R.string.guide_proxy_open_settings)) { c ->
                    c.startActivity(Intent(c, ModeSettingsActivity::class.java))
                },
            ),
            GuideStep(
                ctx.getString(R.string.guide_proxy_s3_title), R.drawable.guide_proxy_address,
                ctx.getString(R.string.guide_proxy_s3_body),
                // Current share address, with the auth note only when credentials are required
                live = { ProxyShareInfo.shown(ctx).let { LiveContent(it.address, if (it.authRequired) authNote else null) } },
            ),
            GuideStep(
                ctx.getString(R.string.guide_proxy_s4_title), R.drawable.guide_proxy_form,
                ctx.getString(R.string.guide_proxy_s4_body),
            ),
            GuideStep(
                ctx.getString(R.string.guide_proxy_s5_title), R.drawable.guide_proxy_check,
                ctx.getString(R.string.guide_proxy_s5_body),
            ),
        )
    }
}
