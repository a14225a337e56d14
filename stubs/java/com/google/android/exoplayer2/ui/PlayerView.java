// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which is not served: only the members the app uses.
// A FrameLayout holding a SubtitleView and the controller, the app's layout "exo_player_control_view" found by
// name. A touch shows or hides the controller, and the visibility listener is told.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
    private final SubtitleView subtitleView;
    private final View controller;
    private Player player;
    private PlayerControlView.VisibilityListener controllerVisibilityListener;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        subtitleView = new SubtitleView(context);
        addView(subtitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        int layout = getResources().getIdentifier("exo_player_control_view", "layout", context.getPackageName());
        controller = LayoutInflater.from(context).inflate(layout, this, false);
        controller.setVisibility(GONE);
        addView(controller);
    }

    /**
     * This only keeps the player, whereas ExoPlayer's view also attaches it to its surface,
     * captions and controller.
     */
    public void setPlayer(Player player) {
        this.player = player;
    }

    public SubtitleView getSubtitleView() {
        return subtitleView;
    }

    public void setControllerVisibilityListener(PlayerControlView.VisibilityListener listener) {
        controllerVisibilityListener = listener;
    }

    private boolean isControllerVisible() {
        return controller.getVisibility() == VISIBLE;
    }

    private void setControllerVisibility(int visibility) {
        if (controller.getVisibility() != visibility) {
            controller.setVisibility(visibility);
            if (controllerVisibilityListener != null) {
                controllerVisibilityListener.onVisibilityChange(visibility);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (player == null) {
            return false;
        }
        // Each ACTION_UP toggles the controller, and a shown controller stays until the next
        // touch; ExoPlayer's controller also hides itself after a timeout.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            setControllerVisibility(isControllerVisible() ? GONE : VISIBLE);
        }
        return true;
    }
}
