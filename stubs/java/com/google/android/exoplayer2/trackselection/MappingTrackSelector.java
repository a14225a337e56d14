// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which is not served: only the members the app uses.
// Once a player has prepared a source, its tracks are mapped to two renderers: a video renderer with one track
// group per HLS stream and a text renderer (C.TRACK_TYPE_TEXT) with one track group per single-sample source and
// one per HLS stream that has closed captions (see HlsMediaSource.hasClosedCaptions).
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;

public abstract class MappingTrackSelector {
    private MappedTrackInfo currentMappedTrackInfo;

    /** Null until a player has prepared a source. */
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    /** Stand-in: called by the player with the source it has prepared, or null when it has none. */
    public final void selectTracks(MediaSource source) {
        currentMappedTrackInfo = source == null ? null : new MappedTrackInfo(source);
    }

    public static final class MappedTrackInfo {
        private final int[] rendererTypes = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_TEXT};
        private final int[] groupCounts = new int[rendererTypes.length];

        private MappedTrackInfo(MediaSource source) {
            count(source);
        }

        private void count(MediaSource source) {
            if (source instanceof MergingMediaSource) {
                for (MediaSource merged : ((MergingMediaSource) source).getMediaSources()) {
                    count(merged);
                }
            } else if (source instanceof HlsMediaSource) {
                groupCounts[0]++;
                groupCounts[1] += ((HlsMediaSource) source).hasClosedCaptions() ? 1 : 0;
            } else if (source instanceof SingleSampleMediaSource) {
                groupCounts[1]++;
            }
        }

        public int getRendererCount() {
            return rendererTypes.length;
        }

        public int getRendererType(int rendererIndex) {
            return rendererTypes[rendererIndex];
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return new TrackGroupArray(groupCounts[rendererIndex]);
        }
    }
}
