// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which is not served: only the members the app uses.
// A plain view: captions are not drawn.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.View;

public final class SubtitleView extends View {
    public SubtitleView(Context context) {
        super(context);
    }
}
