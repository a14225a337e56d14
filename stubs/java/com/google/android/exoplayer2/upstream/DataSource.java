// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which is not served: only the members the app uses.
package com.google.android.exoplayer2.upstream;

import java.util.Map;

public interface DataSource {
    interface Factory {
        /** Stand-in: the headers that requests from this factory would carry. */
        Map<String, String> getRequestProperties();
    }
}
