/*
 * Shows the terms-of-use web page inside this screen, with a back arrow that hands control to the
 * activity's back handling. The WebView is set up after the layout is inflated in onCreateView, so
 * the non-null view assertions hold there. Its client shows a progress indicator when a page
 * starts and hides it when the page finishes.
 */
package com.rallarel.SwingCatalyst.presentation.screen.auth.fragments.terms

import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.presentation.base.BaseFragment

class TermsFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_terms, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view!!.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            activity?.onBackPressed()
        }

        initWebView()
    }

    private fun initWebView() {
        // Pinch zoom is enabled, but the on-screen zoom buttons stay hidden.
        view!!.findViewById<WebView>(R.id.wv_terms).let {
            it.settings.builtInZoomControls = true
            it.settings.displayZoomControls = false
            it.settings.javaScriptEnabled = true
            it.loadUrl(getString(R.string.link_terms_of_use))
            it.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    showProgress()
                }

                override fun onPageFinished(view: WebView, url: String) {
                    hideProgress()
                }

                // Only the terms page itself is loaded inside the WebView
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    // Returning true stops this WebView from loading the url, and nothing else is
                    // done with it, so taps on any other link do nothing here.
                    return url != getString(R.string.link_terms_of_use)
                }

                // Returning true means the WebView never handles any key event itself, so keys
                // such as Back reach the host instead.
                override fun shouldOverrideKeyEvent(view: WebView, event: KeyEvent) = true
            }
        }
    }
}
