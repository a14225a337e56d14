// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which is not served: only the members the app uses.
// It keeps the stream's URI and request headers so a run can see what would play.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

public final class HlsMediaSource implements MediaSource {
    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    private HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    /** Stand-in: the stream's playlist URI. */
    public Uri getUri() {
        return uri;
    }

    /**
     * Stand-in: a stream has a closed-caption group unless its playlist declares
     * CLOSED-CAPTIONS=NONE; only a playlist in a file is read, a remote one is not fetched.
     */
    public boolean hasClosedCaptions() {
        if ("file".equals(uri.getScheme())) {
            try {
                return !new String(Files.readAllBytes(Paths.get(uri.getPath()))).contains("CLOSED-CAPTIONS=NONE");
            } catch (IOException e) {
                return true;
            }
        }
        return true;
    }

    /** Stand-in: the headers the stream's requests would carry. */
    public Map<String, String> getRequestProperties() {
        return dataSourceFactory.getRequestProperties();
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(uri, dataSourceFactory);
        }
    }
}
