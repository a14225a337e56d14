// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which is not served: only the members the app uses.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import java.util.Map;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, DataSource.Factory baseDataSourceFactory) {
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public Map<String, String> getRequestProperties() {
        return baseDataSourceFactory.getRequestProperties();
    }
}
