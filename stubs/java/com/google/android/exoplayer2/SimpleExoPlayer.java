// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which is not served: only the members the app uses.
// It renders nothing: it keeps the media source it is given (see getMediaSource) and reports the playback
// states a player reports. prepare() -> BUFFERING, then READY posted on the main Looper; stop() -> IDLE;
// endOfStream(), called by the host, -> ENDED; release() -> IDLE, and the player takes no further source.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DefaultTrackSelector trackSelector = new DefaultTrackSelector();
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private MediaSource mediaSource;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private int loads;
    private boolean released;

    private SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void clearMediaItems() {
        mediaSource = null;
        trackSelector.selectTracks(null);
    }

    /** A prepared player loads a new source at once, as a real player does. */
    public void setMediaSource(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        if (playbackState != STATE_IDLE) {
            load();
        }
    }

    /** Stand-in: the source that is playing, or null. */
    public MediaSource getMediaSource() {
        return mediaSource;
    }

    public void prepare() {
        if (playbackState == STATE_IDLE) {
            load();
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public DefaultTrackSelector getTrackSelector() {
        return trackSelector;
    }

    public void stop() {
        loads++;
        setPlaybackState(STATE_IDLE);
    }

    /** Stand-in: the host ends the stream that is playing; the listeners are told STATE_ENDED. */
    public void endOfStream() {
        if (playbackState == STATE_BUFFERING || playbackState == STATE_READY) {
            setPlaybackState(STATE_ENDED);
        }
    }

    public void release() {
        stop();
        released = true;
    }

    /** Stand-in: whether release() was called. */
    public boolean isReleased() {
        return released;
    }

    private void load() {
        if (released) {
            return;
        }
        if (mediaSource == null) {
            // An empty playlist has nothing to play.
            setPlaybackState(STATE_ENDED);
            return;
        }
        final int load = ++loads;
        final MediaSource source = mediaSource;
        setPlaybackState(STATE_BUFFERING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (load == loads && playbackState == STATE_BUFFERING) {
                    trackSelector.selectTracks(source);
                    setPlaybackState(STATE_READY);
                }
            }
        });
    }

    private void setPlaybackState(int state) {
        if (state != playbackState) {
            playbackState = state;
            for (Player.EventListener listener : new ArrayList<>(listeners)) {
                listener.onPlaybackStateChanged(state);
            }
        }
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer();
        }
    }
}
