// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which is not served: only the members the app uses.
// It keeps the sources it merges so a run can see what would play.
package com.google.android.exoplayer2.source;

public final class MergingMediaSource implements MediaSource {
    private final MediaSource[] mediaSources;

    public MergingMediaSource(MediaSource... mediaSources) {
        this.mediaSources = mediaSources.clone();
    }

    /** Stand-in: the merged sources, in the order given. */
    public MediaSource[] getMediaSources() {
        return mediaSources.clone();
    }
}
