package cz.jalmevel.cityguide.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The video section (cityguide://video?url=...): the video page (e.g. a YouTube video) in a web
 * view, which brings its own player.
 */
class Video2Fragment : VideoFragment() {

    private var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val url = url
        if (url.isNullOrBlank()) return super.onCreateView(inflater, container, savedInstanceState)
        return WebView(inflater.context).apply {
            settings.javaScriptEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            webViewClient = WebViewClient()
            webChromeClient = WebChromeClient()
            loadUrl(url)
            webView = this
        }
    }

    override fun onPause() {
        webView?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onDestroyView() {
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    companion object {
        fun newInstance(url: String?): Video2Fragment {
            return Video2Fragment().apply {
                arguments = Bundle().apply { putString(URL, url) }
            }
        }
    }
}
