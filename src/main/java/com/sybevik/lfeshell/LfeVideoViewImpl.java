package com.sybevik.lfeshell;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.HashMap;
import java.util.Map;

/**
 *  LfeVideoViewImpl is the ExoPlayer 2 implementation of our video player
 */
public class LfeVideoViewImpl extends PlayerView implements LfeVideoView {
    Boolean enableCaptions = false;
    /**
     * Cookie names copied, in this order, into the captions URL query with the "CloudFront-"
     * prefix removed.
     */
    private static final String[] KEYS = {"CloudFront-Key-Pair-Id", "CloudFront-Policy", "CloudFront-Signature"};
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    //debug urls for captions
    String videoURL = "https://media.example/sample/index.m3u8";
    String captionsURL = "https://media.example/sample/nodirectives.vtt";

    //exoplayer object
    SimpleExoPlayer exoPlayer;
    PlayerView exoPlayerView;
    ImageButton captionButton;

    private MediaController mediaController;

    public LfeVideoViewImpl(Context context) {
        super(context);
    }

    public LfeVideoViewImpl(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public LfeVideoViewImpl(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    MediaPlayer.OnCompletionListener completionListener;

    /**
     * This should be called up creation of the view, we initialize ExoPlayer, create listeners, and set up our custom caption button
     */
    @Override
    public void init(Activity activity) {
        // This view is its own PlayerView; the alias lets the listeners below reach it.
        exoPlayerView = this;
        try {
            exoPlayer = new SimpleExoPlayer.Builder(activity.getApplicationContext()).build();
            exoPlayerView.setPlayer(exoPlayer);
        } catch (Exception e) {
            Log.e("TAG", "Error : "+e.toString());
        }

        // attachEvents adds a listener to exoPlayer, so it has to run after the player is built.
        attachEvents(activity);

        // Looked up inside this view's hierarchy, so the player layout must contain
        // R.id.captionButton.
        captionButton = findViewById(R.id.captionButton);

        captionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // setCaptionsTrack may set enableCaptions back to false when there is no
                // selectable caption track.
                enableCaptions = !enableCaptions;
                setCaptionsTrack();
            }
        });
    }

    /**
     * attachEvents sets up the event listeners we need to manage video state
     */
    private void attachEvents(Activity activity) {
        // These views are looked up in the activity's layout, not in this view.
        ProgressBar spinner = activity.findViewById(R.id.videoSpinner);
        ImageButton buttonCompleteVideo = activity.findViewById(R.id.completeVideoButton);

        // The spinner shows from the start, before the first state change arrives.
        spinner.setVisibility(VISIBLE);

        exoPlayer.addListener(new Player.EventListener() {

            @Override
            public void onPlayerError(ExoPlaybackException e) {
                Player.EventListener.super.onPlayerError(e);
            }

            @Override
            public void onAvailableCommandsChanged(Player.Commands availableCommands) {
                Player.EventListener.super.onAvailableCommandsChanged(availableCommands);
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Player.EventListener.super.onPlaybackStateChanged(playbackState);
                // Every state except buffering hides the spinner, including idle and ended.
                switch(playbackState){
                    case Player.STATE_BUFFERING:
                        //show loading icon, hide close button
                        spinner.setVisibility(VISIBLE);
                        buttonCompleteVideo.setVisibility(View.GONE);
                        break;
                    default:
                        //hide loading icon
                        spinner.setVisibility(View.GONE);
                }

                // The MediaPlayer-style listener gets null because no MediaPlayer exists here.
                if(playbackState == Player.STATE_ENDED) {
                    if (completionListener != null) {
                        completionListener.onCompletion(null);
                    }
                }

                //this works for now at start for showing text, might need some changes
                if(playbackState == Player.STATE_READY) {
                    // Track info only exists once tracks are selected, so captions are applied on
                    // READY rather than in setVideoURI.
                    setCaptionsTrack();
                }

                // The screen stays on only while buffering or ready.
                if(playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
                    exoPlayerView.setKeepScreenOn(false);
                } else {
                    exoPlayerView.setKeepScreenOn(true);

                    //maybe show the close button anyway instead of hiding it
                    buttonCompleteVideo.setVisibility(View.GONE);
                }
            }
        });

        //attach another listener for showing and hiding controls, move completion button on hide
        exoPlayerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {

            @Override
            public void onVisibilityChange(int visibility) {
                // The controller's visibility value is passed straight through, so this button
                // shows and hides with the controls.
                View btnComplete = activity.findViewById(R.id.closeVideoButton);
                btnComplete.setVisibility(visibility);
            }
        });
    }

    @Override
    public void setMediaController(MediaController mediaController) {
        this.mediaController = mediaController;
        mediaController.setAnchorView(LfeVideoViewImpl.this);
    }

    //compatiblity utility
    private Uri fixVideoUrl(Uri videoURI) {
        String uri = videoURI.toString().replace("epic.mp4", "index.m3u8").replace("/i/", "/");
        return Uri.parse(uri);
    }

    /**
     * setVideoUrl adjusts the provided url as needed and adds the relevant media sources to ExoPlayer for playback
     * @param videoUrl video url we wish to play
     * @param headers additional headers to be provided to our request
     */
    @Override
    public void setVideoURI(Uri videoUrl, Map<String, String> headers) {
        MediaSource mediaSource = buildMediaSource(fixVideoUrl(videoUrl), headers);
        // The caption button stays hidden until setCaptionsTrack finds caption track groups.
        captionButton.setVisibility(GONE);

        // The previous item is dropped, the new source prepared, and playback starts as soon as it
        // is ready.
        exoPlayer.clearMediaItems();
        exoPlayer.setMediaSource(mediaSource);
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        //not supported, intentionally does nothing
    }

    @Override
    public void start() {
        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    public void stopPlayback() {
        exoPlayer.stop();
    }

    /** The discarded view releases its player. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (exoPlayer != null) {
            exoPlayer.release();
        }
    }


    //push down window insets to turn off player padding
    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        // Returning true consumes the insets, so parent views do not apply them either.
        super.fitSystemWindows(insets);
        return true;
    }

    /**
     * Needs prepared tracks: checkNotNull throws while no track info exists. A text renderer with
     * at least one track group, such as the side-loaded captions, gets the toggle. Without one,
     * captions are forced off and the button is hidden.
     */
    private void setCaptionsTrack() {
        exoPlayerView.getSubtitleView().setActivated(enableCaptions);
        DefaultTrackSelector trackSelector = (DefaultTrackSelector) exoPlayer.getTrackSelector();
        System.out.println("toggle captions: ");
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = Assertions.checkNotNull(trackSelector.getCurrentMappedTrackInfo());
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                if (mappedTrackInfo.getTrackGroups(i).length > 0) {
                    // Disabling the whole text renderer turns off every caption track it holds.
                    trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(i, !enableCaptions));
                    captionButton.setVisibility(VISIBLE);
                } else {
                    enableCaptions = false;
                    captionButton.setVisibility(GONE);
                }
            }
        }

        // The icon shows the opposite of the current state.
        if (enableCaptions) {
            captionButton.setImageResource(R.drawable.exo_styled_controls_subtitle_off);
        } else {
            captionButton.setImageResource(R.drawable.exo_styled_controls_subtitle_on);
        }
    }

    /**
     * Utility function to add header attributes to an ExoPlayer request. Headers provided externally are extracted and applied appropriately.
     * @param cache currently unused
     * @param headers extra headers
     */
    private DataSource.Factory buildDataSourceFactory(boolean cache, Map<String, String> headers) {
        // Headers become default properties on every request from this factory, and redirects
        // between http and https are followed.
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory()
                .setDefaultRequestProperties(headers)
                .setAllowCrossProtocolRedirects(true);
        // The wrapper lets non-HTTP URIs, such as files and assets, load too.
        return new DefaultDataSourceFactory(getContext(), factory);
    }

    /**
     * BuildMediaSource creates a media source pair, one for the video itself, and one for the captions
     * @param videoURI path to the video itself
     * @param headers extra header properties
     */
    private MediaSource buildMediaSource(Uri videoURI, Map<String, String> headers) {
        DataSource.Factory videoSourceFactory = buildDataSourceFactory(true, headers);
        // The video is always treated as HLS whatever its extension, which is why fixVideoUrl
        // rewrites to index.m3u8.
        MediaSource videoSource = new HlsMediaSource.Factory(videoSourceFactory).createMediaSource(videoURI);

        DataSource.Factory captionsFactory = buildDataSourceFactory(false, headers);

        // Captions are declared as English WebVTT and selected by default; C.TIME_UNSET leaves the
        // duration unknown.
        Format subtitleFormat = Format.createTextSampleFormat(null, MimeTypes.TEXT_VTT, C.SELECTION_FLAG_DEFAULT, "en");
        captionsURL = buildSubtitleUrl(videoURI, headers);
        MediaSource captionsMediaSource = new SingleSampleMediaSource.Factory(captionsFactory)
                .createMediaSource(Uri.parse(captionsURL), subtitleFormat, C.TIME_UNSET);

        // Video and captions are merged so they play on one timeline.
        return new MergingMediaSource(videoSource, captionsMediaSource);
    }

    /**
     * Builds a url for the captions based off of the main url and the authentication headers
     * @param videoURI video path
     * @param headers header properties
     */
    private String buildSubtitleUrl(Uri videoURI, Map<String, String> headers) {
        // headers must hold a "Cookie" entry; a missing one makes split throw
        // NullPointerException.
        String rawCookie = headers.get("Cookie");
        Map<String, String> cookies = new HashMap<String, String>();
        String[] pairs = rawCookie.split(";");
        for (String pair : pairs) {
            // Only pairs that split into exactly two tokens are kept; e.g. " a = b " is stored as
            // a→b.
            String[] tokens = pair.split("=");
            if (tokens.length == 2) {
                cookies.put(tokens[0].trim(), tokens[1].trim());
            }
        }

        // The existing query is dropped, so only the signing parameters remain.
        Uri.Builder uri = videoURI.buildUpon().clearQuery();

        for (String key : KEYS) {
            if (cookies.containsKey(key)) {
                String val = cookies.get(key);
                // e.g. cookie "CloudFront-Signature=xyz" becomes query "Signature=xyz"; absent
                // cookies are skipped.
                uri.appendQueryParameter(key.replace("CloudFront-", ""), val);
            }
        }

        // The regex is greedy and "." matches any char, e.g. ".../a/index.m3u8?Policy=p" becomes
        // ".../a/captions.vtt?Policy=p".
        String captionsPath = uri.build().toString().replaceAll("index.*\\.m3u8", "captions.vtt");
        return captionsPath;
    }
}
