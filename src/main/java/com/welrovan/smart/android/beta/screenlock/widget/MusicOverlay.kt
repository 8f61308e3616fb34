package com.welrovan.smart.android.beta.screenlock.widget

import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import com.welrovan.smart.android.beta.screenlock.NLService
import com.welrovan.smart.android.beta.screenlock.ui.CallAccessibilityService
import com.welrovan.smart.android.beta.widget.R
import java.lang.ref.WeakReference

/**
 * The music player on the lock screen. It follows the active media session (readable once the
 * notification listener is allowed) and fills the layout_music_noty views given to addOverlay:
 * title, artist, app, times, seek bar, and play/pause, previous and next buttons.
 */
class MusicOverlay(private val service: CallAccessibilityService) {
    private val handler = Handler(Looper.getMainLooper())
    private val views = mutableListOf<WeakReference<ViewGroup>>()
    private var controller: MediaController? = null
        @JvmName("assignController") set(value) {
            field = value
            // Looked up once per player, not on every second's refresh.
            appName = value?.packageName?.let { appLabel(it) } ?: ""
        }
    private var appName = ""
    private var listening = false

    private val sessionManager: MediaSessionManager?
        get() = service.getSystemService(Context.MEDIA_SESSION_SERVICE) as? MediaSessionManager

    private val controllerCallback = object : MediaController.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackState?) = bindAll()
        override fun onMetadataChanged(metadata: MediaMetadata?) = bindAll()
        override fun onSessionDestroyed() {
            setController(null)
        }
    }

    private val sessionsListener = MediaSessionManager.OnActiveSessionsChangedListener { controllers ->
        setController(controllers?.firstOrNull())
    }

    private val progressTick = object : Runnable {
        override fun run() {
            bindAll()
            if (isPlaying()) handler.postDelayed(this, 1000)
        }
    }

    private fun setController(newController: MediaController?) {
        if (controller?.sessionToken == newController?.sessionToken && controller != null) return
        controller?.unregisterCallback(controllerCallback)
        controller = newController
        if (listening) newController?.registerCallback(controllerCallback, handler)
        bindAll()
    }

    private fun activeControllers(): List<MediaController> {
        return try {
            sessionManager?.getActiveSessions(ComponentName(service, NLService::class.java)) ?: emptyList()
        } catch (_: SecurityException) {
            emptyList()
        }
    }

    private fun isPlaying(): Boolean = controller?.playbackState?.state == PlaybackState.STATE_PLAYING

    /**
     * True while a session is playing or paused with a track loaded.
     */
    fun isMusicActive(): Boolean {
        if (controller == null) controller = activeControllers().firstOrNull()
        val c = controller ?: return false
        val state = c.playbackState?.state ?: return false
        return state == PlaybackState.STATE_PLAYING ||
                (state == PlaybackState.STATE_PAUSED && c.metadata != null)
    }

    fun addOverlay(view: ViewGroup) {
        views.removeAll { it.get() == null || it.get() === view }
        views.add(WeakReference(view))
        view.findViewById<ImageButton?>(R.id.play_pause_button)?.setOnClickListener {
            val c = controller ?: return@setOnClickListener
            if (isPlaying()) c.transportControls.pause() else c.transportControls.play()
        }
        view.findViewById<ImageButton?>(R.id.prev_button)?.setOnClickListener {
            controller?.transportControls?.skipToPrevious()
        }
        view.findViewById<ImageButton?>(R.id.next_button)?.setOnClickListener {
            controller?.transportControls?.skipToNext()
        }
        view.findViewById<SeekBar?>(R.id.seek_bar)?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) controller?.transportControls?.seekTo(progress.toLong())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        bind(view)
    }

    private fun bindAll() {
        views.removeAll { it.get() == null }
        views.forEach { ref -> ref.get()?.let { bind(it) } }
    }

    private fun bind(view: ViewGroup) {
        val c = controller
        val metadata = c?.metadata
        val state = c?.playbackState
        view.visibility = if (isMusicActive()) View.VISIBLE else View.GONE
        view.findViewById<TextView?>(R.id.track_title)?.text =
            metadata?.getString(MediaMetadata.METADATA_KEY_TITLE) ?: ""
        view.findViewById<TextView?>(R.id.artist_name)?.text =
            metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST) ?: ""
        view.findViewById<TextView?>(R.id.noti_appname)?.text = appName
        val duration = metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L
        val position = state?.position ?: 0L
        view.findViewById<TextView?>(R.id.time_start)?.text = DateUtils.formatElapsedTime(position / 1000)
        view.findViewById<TextView?>(R.id.time_end)?.text = DateUtils.formatElapsedTime(duration / 1000)
        view.findViewById<SeekBar?>(R.id.seek_bar)?.apply {
            max = duration.toInt().coerceAtLeast(0)
            progress = position.toInt().coerceIn(0, max)
        }
        view.findViewById<ImageButton?>(R.id.play_pause_button)?.setImageResource(
            if (isPlaying()) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        )
    }

    private fun appLabel(packageName: String): String = try {
        val pm = service.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
    } catch (_: Exception) {
        packageName
    }

    /**
     * Starts following the sessions (screen on).
     */
    fun onResume() {
        if (!listening) {
            listening = true
            try {
                sessionManager?.addOnActiveSessionsChangedListener(
                    sessionsListener, ComponentName(service, NLService::class.java), handler
                )
            } catch (_: SecurityException) {
            }
        }
        controller?.unregisterCallback(controllerCallback)
        controller = activeControllers().firstOrNull()
        controller?.registerCallback(controllerCallback, handler)
        handler.removeCallbacks(progressTick)
        handler.post(progressTick)
    }

    /**
     * Stops following the sessions (screen off); the views keep what they show.
     */
    fun onPaused() {
        handler.removeCallbacks(progressTick)
        if (listening) {
            listening = false
            try {
                sessionManager?.removeOnActiveSessionsChangedListener(sessionsListener)
            } catch (_: Exception) {
            }
        }
        controller?.unregisterCallback(controllerCallback)
    }

    fun release() {
        onPaused()
        controller = null
        views.clear()
    }
}
