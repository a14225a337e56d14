// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which is not served: only the members the app uses.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
    public final int length;

    public TrackGroupArray(int length) {
        this.length = length;
    }
}
