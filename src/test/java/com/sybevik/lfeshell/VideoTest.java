/*
 * Plays videos through the page's playVideo call and inspects the ExoPlayer behind the video view;
 * play() returns the merged media sources, stream first and captions file second. The tests check
 * how the stream and captions URLs are derived with and without the signed cookies, the spinner,
 * and the captions toggle on text renderer 1. They also check how ending, closing and destroying
 * the activity hide, stop and release the player.
 */
package com.sybevik.lfeshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.CookieManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class VideoTest extends AppTestBase {

    private MediaSource[] play(String url) {
        lfand().playVideo(url);
        LfeVideoViewImpl video = main.findViewById(R.id.videoView);
        assertEquals(View.VISIBLE, video.getVisibility());
        // The cast assumes the stream and captions were merged into one source.
        return ((MergingMediaSource) video.exoPlayer.getMediaSource()).getMediaSources();
    }

    @Test
    public void signedInPlayVideoStreamsWithSignedCaptionsUntilTheEnd() {
        launch();
        String host = server.baseUrl();
        lfand().token("sess-parent-subscribed");
        // Sign-in sets the signed cookies; the test waits for the signature cookie before playing.
        waitFor(() -> String.valueOf(CookieManager.getInstance().getCookie(host)).contains("CloudFront-Signature"));

        // Example: …/video/i/ep1/epic.mp4 plays as the HLS playlist …/video/ep1/index.m3u8, with
        // the i/ segment and the file name dropped.
        MediaSource[] sources = play(host + "video/i/ep1/epic.mp4");
        HlsMediaSource stream = (HlsMediaSource) sources[0];
        assertEquals(host + "video/ep1/index.m3u8", stream.getUri().toString());
        // The stream's requests carry the policy cookie in a Cookie header.
        assertTrue(stream.getRequestProperties().get("Cookie").contains("CloudFront-Policy=eyJTdGF0ZW1lbnQiOltdfQ__"));
        // The captions file sits beside the playlist and gets the key pair id, policy and
        // signature as query parameters.
        assertEquals(host + "video/ep1/captions.vtt?Key-Pair-Id=APKASTANDIN0001&Policy=eyJTdGF0ZW1lbnQiOltdfQ__"
                + "&Signature=c3RhbmRpbi1zaWduYXR1cmU_", ((SingleSampleMediaSource) sources[1]).getUri().toString());

        LfeVideoViewImpl video = main.findViewById(R.id.videoView);
        View spinner = main.findViewById(R.id.videoSpinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // The spinner shows until the player is ready.
        waitFor(() -> video.exoPlayer.getPlaybackState() == Player.STATE_READY);
        assertEquals(View.GONE, spinner.getVisibility());

        // The stream's closed captions and the captions file: two text groups, so the toggle shows.
        View captions = video.findViewById(R.id.captionButton);
        assertEquals(View.VISIBLE, captions.getVisibility());
        DefaultTrackSelector selector = video.exoPlayer.getTrackSelector();
        // Renderer 1 is the text renderer; captions start disabled, and each click of the toggle
        // flips that.
        assertEquals(C.TRACK_TYPE_TEXT, selector.getCurrentMappedTrackInfo().getRendererType(1));
        assertTrue(selector.getParameters().getRendererDisabled(1));
        captions.performClick();
        assertFalse(selector.getParameters().getRendererDisabled(1));
        captions.performClick();
        assertTrue(selector.getParameters().getRendererDisabled(1));
        // Ending the stream hides the video view.
        video.exoPlayer.endOfStream();
        assertEquals(View.GONE, video.getVisibility());
    }

    @Test
    public void withoutCloudFrontCookiesCaptionsHaveNoQueryAndCloseStops() {
        launch();
        MediaSource[] sources = play("https://video.example/v/index_720.m3u8?token=x");
        // Without the cookies, the captions URL is the playlist's folder plus captions.vtt, with
        // no query; the playlist's own token is dropped.
        assertEquals("https://video.example/v/captions.vtt", ((SingleSampleMediaSource) sources[1]).getUri().toString());

        main.findViewById(R.id.closeVideoButton).performClick();
        LfeVideoViewImpl video = main.findViewById(R.id.videoView);
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(Player.STATE_IDLE, video.exoPlayer.getPlaybackState());
        // Destroying the activity releases the player.
        mainController.destroy();
        assertTrue(video.exoPlayer.isReleased());
    }

    @Test
    public void theSideLoadedCaptionsAloneGetTheToggle() throws Exception {
        launch();
        File playlist = new File(app.getFilesDir(), "video/index.m3u8");
        playlist.getParentFile().mkdirs();
        // A one-variant master playlist that declares no closed captions, so the side-loaded
        // captions file is the only text group.
        Files.writeString(playlist.toPath(), "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,CLOSED-CAPTIONS=NONE\nlow.m3u8\n");
        play(Uri.fromFile(playlist).toString());
        LfeVideoViewImpl video = main.findViewById(R.id.videoView);
        waitFor(() -> video.exoPlayer.getPlaybackState() == Player.STATE_READY);
        View captions = video.findViewById(R.id.captionButton);
        assertEquals(View.VISIBLE, captions.getVisibility());
        captions.performClick();
        assertFalse(video.exoPlayer.getTrackSelector().getParameters().getRendererDisabled(1));
    }
}
