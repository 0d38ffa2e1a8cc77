package cz.jalmevel.cityguide.fragment

import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R

/**
 * Plays a video file or stream (argument URL) with the standard media controls.
 */
open class VideoFragment : BaseFragment() {

    protected val url: String?
        get() = arguments?.getString(URL)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val root = FrameLayout(context)
        val url = url
        if (url.isNullOrBlank()) {
            root.addView(TextView(context).apply {
                gravity = Gravity.CENTER
                text = getString(R.string.video_missing)
            }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        } else {
            val video = VideoView(context)
            root.addView(video, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            video.setMediaController(MediaController(context).apply { setAnchorView(video) })
            video.setVideoURI(Uri.parse(url))
            video.setOnPreparedListener { video.start() }
        }
        return root
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        sectionTitle = activity.getString(R.string.video_title)
        (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = showBack)
    }

    companion object {
        const val URL = "URL"
    }
}
