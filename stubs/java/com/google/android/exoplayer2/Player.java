// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which is not served: only the members the app uses.
package com.google.android.exoplayer2;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {
        default void onPlaybackStateChanged(int playbackState) {
        }

        default void onAvailableCommandsChanged(Commands availableCommands) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }
    }

    final class Commands {
        private Commands() {
        }
    }
}
