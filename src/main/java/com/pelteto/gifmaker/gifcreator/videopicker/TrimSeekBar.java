/*
 * Turns touches on a layout container into a trim range and a playback position over a video of
 * totalDuration ms. It has three markers: the left thumb at startX, the right thumb at endX and
 * the play dot at playX. Each is a pixel x inside a track inset by margin plus thumbWidth on both
 * sides, and positionToTime, timeToPosition and msToPixels convert linearly between those pixels
 * and milliseconds. The two thumb-move methods call each other to drag the opposite thumb along
 * when the range would pass the 500 ms minimum or the 60 s maximum. They also pull playX back
 * inside the range, then update layout params, labels and limit toasts. Seek and play requests go
 * out through TrimListener, and initialize must succeed before any move runs because it looks up
 * the views and dimensions.
 */
package com.pelteto.gifmaker.gifcreator.videopicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelteto.gifmaker.gifcreator.R;

public class TrimSeekBar implements View.OnTouchListener {
    /**
     * Marker ids returned by pickThumb and stored in activeThumb. -1 means no marker.
     */
    private final int leftThumbId = 1;
    private final int rightThumbId = 2;
    private final int playThumbId = 3;
    private RelativeLayout container;
    private RelativeLayout timeLayout;
    private View leftBackground;
    private View rightBackground;
    private ImageView leftThumb;
    private ImageView rightThumb;
    private RelativeLayout positionLayout;
    private ImageView positionDot;
    private TextView startTimeView;
    private TextView endTimeView;
    private TextView playTimeView;
    private Drawable thumbDrawable;
    private Drawable thumbPressedDrawable;
    private Drawable dotDrawable;
    private Drawable dotPressedDrawable;
    private Context context;
    private TrimListener listener;

    /**
     * initialize converts these limits to pixel spans in minWidth and maxWidth.
     */
    private final int minDurationMs = 500; // 0.5s
    private final int maxDurationMs = 60000;
    private int totalDuration;
    /**
     * Container width in pixels. It stays 0 until the container has been laid out.
     */
    private int totalWidth;
    private int thumbWidth;
    private int margin;
    /**
     * startX is the inner (right) edge of the left thumb, whose leftMargin is startX minus
     * thumbWidth. endX is the inner (left) edge of the right thumb, whose leftMargin is endX.
     * playX is the centre of the play dot.
     */
    private float startX;
    private float endX;
    private float playX;
    private float minWidth;
    private float maxWidth;
    private Toast minToast;
    private Toast maxToast;

    private final float selectedAlpha = 0.8f;
    private final float dimmedAlpha = 0.5f;

    private int activeThumb;
    /**
     * Distance from the finger to the grabbed marker at ACTION_DOWN. It is added to every later
     * move so the marker does not jump under the finger.
     */
    private float touchOffset;
    private boolean initialized = false;

    /**
     * initialize is tried once here and again on every global layout of the container. Only the
     * first call made while the container has a nonzero width does the setup.
     */
    public TrimSeekBar(Context context, int duration) {
        this.context = context;
        container = (RelativeLayout) ((Activity) context)
                .findViewById(R.id.seekbar_controller);
        ViewTreeObserver observer = container.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // It's safe to assume view is rendered after initialized = true;
                initialize();
            }
        });
        // Assigned before the direct initialize call below, which makes it visible.
        timeLayout = (RelativeLayout) ((Activity) context)
                .findViewById(R.id.layout_time_view);
        totalDuration = duration;
        initialized = false;
        initialize();
    }

    /**
     * The play dot is tested first, so it wins where its hit box overlaps a thumb. Returns -1 when
     * no marker is hit.
     */
    private int pickThumb(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (hitPosition(x, y)) {
            touchOffset = playX - x;
            return playThumbId;
        } else if (hitLeftThumb(x, y)) {
            touchOffset = startX - x;
            return leftThumbId;
        } else if (hitRightThumb(x, y)) {
            touchOffset = endX - x;
            return rightThumbId;
        }
        return -1;
    }

    /**
     * startX becomes x, and then the range is repaired. A range that is too short pushes the right
     * thumb to x + minWidth, or pins it at the right edge with startX minWidth before it. A range
     * that is too long pulls the right thumb to x + maxWidth. Example: minWidth 45, endX 500, x
     * 480 moves the right thumb to 525. That nested call finds the range exactly at minWidth, so
     * it does not call back.
     */
    private void moveLeftThumb(float x) {
        if (x > endX - minWidth) {
            float newEndX = x + minWidth;
            if (newEndX <= totalWidth - margin - thumbWidth) {
                startX = x;
                moveRightThumb(newEndX);
            } else {
                float maxX = totalWidth - margin - thumbWidth;
                startX = maxX - minWidth;
                moveRightThumb(maxX);
            }
        } else if (x < endX - maxWidth) {
            startX = x;
            moveRightThumb(x + maxWidth);
        } else {
            startX = x;
        }

        // Keeps the play dot inside the range and seeks the player to the new start.
        if (playX < startX) {
            movePosition(startX, true);
        }

        ViewGroup.LayoutParams params;
        params = leftBackground.getLayoutParams();
        // The left shade spans from the container's left edge to the middle of the left thumb.
        params.width = (int) (startX - thumbWidth / 2);
        leftBackground.setLayoutParams(params);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) leftThumb
                .getLayoutParams();
        layoutParams.leftMargin = (int) (startX - thumbWidth);
        leftThumb.setLayoutParams(layoutParams);

        updateTimeLabels(false);
        showDurationToast();
    }

    /**
     * playX is clamped to [startX, endX]. seek is true for user moves, which sends the new time to
     * the listener. Position updates that come from the player pass false.
     */
    private void movePosition(float x, boolean seek) {
        if (x > endX) {
            playX = endX;
        } else if (x < startX) {
            playX = startX;
        } else {
            playX = x;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) positionLayout
                .getLayoutParams();
        layoutParams.leftMargin = (int) (playX - thumbWidth / 2);
        positionLayout.setLayoutParams(layoutParams);

        updateTimeLabels(seek);
    }

    private void updateTimeLabels(boolean seek) {
        int startMs = positionToTime(startX);
        startTimeView.setText(formatTime(startMs));

        int endMs = positionToTime(endX);
        endTimeView.setText(formatTime(endMs));

        int playMs = positionToTime(playX);
        playTimeView.setText(formatTime(playMs));
        if (seek && listener != null) {
            listener.onSeekRequested(playMs);
        }
    }

    /**
     * The hit box is 2 * margin + thumbWidth wide, centred on playX, and runs from y 0 to
     * thumbWidth + 2 * margin.
     */
    private boolean hitPosition(float x, float y) {
        return x >= playX - margin - thumbWidth / 2
                && x <= playX + margin + thumbWidth / 2 && y > 0
                && y < thumbWidth + margin * 2;
    }

    /**
     * Mirrors moveLeftThumb. Past the right edge, endX is pinned there. A range that is too short
     * pushes the left thumb to x - minWidth, or pins it at the left edge with endX minWidth after
     * it. A range that is too long pulls the left thumb to x - maxWidth.
     */
    private void moveRightThumb(float x) {
        if (x > totalWidth - margin - thumbWidth) {
            endX = totalWidth - margin - thumbWidth;
        } else if (x < startX + minWidth) {
            float newStartX = x - minWidth;
            if (newStartX >= margin + thumbWidth) {
                endX = x;
                moveLeftThumb(newStartX);
            } else {
                float minX = margin + thumbWidth;
                endX = minX + minWidth;
                moveLeftThumb(minX);
            }
        } else if (x > startX + maxWidth) {
            endX = x;
            moveLeftThumb(x - maxWidth);
        } else {
            endX = x;
        }

        if (endX < playX) {
            movePosition(endX, true);
        }

        ViewGroup.LayoutParams params;
        params = rightBackground.getLayoutParams();
        // The right shade spans from the middle of the right thumb to the container's right edge:
        // totalWidth - endX - thumbWidth / 2.
        params.width = (int) (totalWidth - endX - thumbWidth / 2);
        rightBackground.setLayoutParams(params);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rightThumb
                .getLayoutParams();
        layoutParams.leftMargin = (int) (endX);
        rightThumb.setLayoutParams(layoutParams);

        updateTimeLabels(false);
        showDurationToast();
    }

    private boolean hitLeftThumb(float x, float y) {
        // Normally the zone reaches margin pixels into the range. Example: with margin 20 and
        // thumbWidth 30, any range under 70 px gives each thumb half the range, so the two zones
        // meet in the middle.
        float hotspot = margin;

        // Prevent left and right thumb touches from overlapping
        if (endX - startX < 2 * margin + thumbWidth) {
            hotspot = (endX - startX) / 2;
        }

        return x >= startX - margin - thumbWidth && x <= startX + hotspot;
    }

    private boolean hitRightThumb(float x, float y) {
        float hotspot = margin;

        // Prevent left and right thumb touches from overlapping
        if (endX - startX < 2 * margin + thumbWidth) {
            hotspot = (endX - startX) / 2;
        }

        return x >= endX - hotspot && x <= endX + thumbWidth + margin;
    }

    // pixels-->time
    private int positionToTime(float position) {
        // Example: duration 10000 ms, totalWidth 1000, margin 20, thumbWidth 30 gives a track of
        // 900 px. Position 500 maps to (500 - 50) * 10000 / 900 = 5000 ms, rounded so that a time
        // set through timeToPosition comes back whole. The track width must be nonzero.
        return (int) Math.round((double) totalDuration
                / (totalWidth - 2 * margin - 2 * thumbWidth) * (position
                - margin - thumbWidth));
    }

    private String formatTime(int ms) {
        // Rounds to the nearest whole second before splitting. Example: 3725499 ms becomes 3725 s,
        // shown as 01:02:05.
        int seconds = Math.round(ms / 1000F);

        int hours = seconds / 3600;
        int minutes = (seconds - hours * 3600) / 60;
        seconds = seconds - hours * 3600 - minutes * 60;

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Visibility and the touch listener are set on every attempt. Everything else waits for a
     * nonzero width. The start state selects the whole track with the play dot at the start, and
     * for a video longer than 60 s the first moveLeftThumb call pulls the right thumb in to
     * maxWidth.
     */
    private void initialize() {
        if (initialized)
            return;

        container.setVisibility(View.VISIBLE);
        timeLayout.setVisibility(View.VISIBLE);
        container.setOnTouchListener(this);

        totalWidth = container.getWidth();

        if (totalWidth == 0)
            return;

        findViews();

        startX = margin + thumbWidth;
        playX = margin + thumbWidth;
        endX = totalWidth - margin - thumbWidth;

        minWidth = msToPixels(minDurationMs);
        maxWidth = msToPixels(maxDurationMs);

        // Render sliders
        moveLeftThumb(startX);
        moveRightThumb(endX);
        movePosition(playX, true);

        initialized = true;
    }

    /**
     * The inverse of positionToTime. Example: with a 10000 ms video and a 900 px track starting at
     * 50, 5000 ms maps to 50 + 5000 / (10000 / 900) = 500 px.
     */
    private float timeToPosition(int ms) {
        return margin + thumbWidth + ms
                / ((float) totalDuration / (totalWidth - 2 * margin - 2 * thumbWidth));
    }

    private void findViews() {
        leftBackground = container.findViewById(R.id.seekbar_background_left);
        rightBackground = container.findViewById(R.id.seekbar_background_right);
        leftBackground.setAlpha(selectedAlpha);
        rightBackground.setAlpha(selectedAlpha);
        leftThumb = (ImageView) container.findViewById(R.id.seekbar_thumb_left);
        rightThumb = (ImageView) container
                .findViewById(R.id.seekbar_thumb_right);
        positionLayout = (RelativeLayout) container
                .findViewById(R.id.pick_position_video);
        positionDot = (ImageView) container
                .findViewById(R.id.pick_position_dot);
        // thumbWidth and margin stay 0 until this runs, so no pixel math is valid before
        // initialize succeeds.
        thumbWidth = context.getResources().getDimensionPixelSize(
                R.dimen.thumb_seekbar_width);
        margin = context.getResources().getDimensionPixelSize(
                R.dimen.preview_frame_margin);

        thumbDrawable = context.getResources().getDrawable(
                R.drawable.thumb_seekbar);
        thumbPressedDrawable = context.getResources().getDrawable(
                R.drawable.thumb_seekbar_press);
        dotDrawable = context.getResources().getDrawable(
                R.drawable.pick_position_dot);
        dotPressedDrawable = context.getResources().getDrawable(
                R.drawable.pick_position_dot_press);

        startTimeView = (TextView) timeLayout.findViewById(R.id.tv_start_time);
        endTimeView = (TextView) timeLayout.findViewById(R.id.tv_end_time);
        playTimeView = (TextView) timeLayout.findViewById(R.id.tv_play_time);
        startTimeView.setText(formatTime(0));
        endTimeView.setText(formatTime(totalDuration));

        createToasts();
    }

    // Time--->pixels
    private float msToPixels(int ms) {
        // A duration as a pixel span on the track. Example: 500 ms on a 10000 ms video with a 900
        // px track is 45 px.
        return ms
                / ((float) totalDuration / (totalWidth - 2 * margin - 2 * thumbWidth));
    }

    private void createToasts() {
        String maxText = String.format(
                context.getString(R.string.max_number_second), 60f);
        maxToast = Toast.makeText(context, maxText, Toast.LENGTH_SHORT);

        String minText = String.format(
                context.getString(R.string.min_number_second), 1f / 2);
        minToast = Toast.makeText(context, minText, Toast.LENGTH_SHORT);

        // Places both toasts 56 dp above the top of the container.
        int yOffset = container.getTop()
                - (int) (context.getResources().getDisplayMetrics().density * 56);
        maxToast.setGravity(Gravity.TOP, 0, yOffset);
        minToast.setGravity(Gravity.TOP, 0, yOffset);
    }

    private void showDurationToast() {
        float selectedWidth = endX - startX;
        // The thumbs are clamped to these spans, which float rounding misses by a hair (half a pixel
        // is allowed), so the toast reappears on every move made while at a limit.
        if (selectedWidth <= minWidth + 0.5f) {
            minToast.show();
        } else if (selectedWidth >= maxWidth - 0.5f) {
            maxToast.show();
        }
    }

    public int getStartTime() {
        return positionToTime(startX);
    }

    /**
     * Called from the player's polling thread. The listener calls happen on that thread, and only
     * the marker move is posted to the UI thread. When playback reaches the end of the range, or
     * comes within 100 ms of the video's end, the player seeks to the range start and plays on,
     * which loops the selection.
     */
    public void setPlayPosition(int time) {
        final float x = timeToPosition(time);

        // when end play start
        int startTime = positionToTime(startX);
        if (time >= positionToTime(endX) || time >= totalDuration - 100) {
            listener.onSeekRequested(startTime);
            listener.onPlayRequested();
        }

        // 播放位置滚动
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                movePosition(x, false);
            }
        });
    }

    public void setListener(TrimListener listener) {
        this.listener = listener;
    }

    public int getPlayTime() {
        return positionToTime(playX);
    }

    public void setStartTime(int time) {
        // Goes through moveLeftThumb, so the range limits and the play dot clamp still apply.
        moveLeftThumb(timeToPosition(time));
    }

    public int getEndTime() {
        return positionToTime(endX);
    }

    public void setEndTime(int time) {
        moveRightThumb(timeToPosition(time));
    }

    private void dragThumb(int thumb, MotionEvent event) {
        // Each branch clamps touchX to the track ends first. The play dot is only clamped on the
        // left because movePosition already keeps it inside the range.
        float touchX = event.getX() + touchOffset;
        if (thumb == leftThumbId) {
            if (touchX > margin + thumbWidth) {
                moveLeftThumb(touchX);
            } else {
                moveLeftThumb(margin + thumbWidth);
            }
        } else if (thumb == rightThumbId) {
            if (touchX < totalWidth - margin - thumbWidth) {
                moveRightThumb(touchX);
            } else {
                moveRightThumb(totalWidth - margin - thumbWidth);
            }
        } else if (thumb == playThumbId) {
            if (touchX > margin + thumbWidth) {
                movePosition(touchX, true);
            } else {
                movePosition(margin + thumbWidth, true);
            }
        }
    }

    /**
     * Only the dragged marker shows its pressed image. Both shades dim while a thumb (not the dot)
     * is being dragged. Any other id, including -1, resets everything.
     */
    private void updateThumbImages(int thumb, boolean dragging) {
        if (thumb == leftThumbId) {
            leftThumb.setImageDrawable(dragging ? thumbPressedDrawable
                    : thumbDrawable);
            rightThumb.setImageDrawable(thumbDrawable);
            positionDot.setImageDrawable(dotDrawable);
        } else if (thumb == rightThumbId) {
            leftThumb.setImageDrawable(thumbDrawable);
            rightThumb.setImageDrawable(dragging ? thumbPressedDrawable
                    : thumbDrawable);
            positionDot.setImageDrawable(dotDrawable);
        } else if (thumb == playThumbId) {
            leftThumb.setImageDrawable(thumbDrawable);
            rightThumb.setImageDrawable(thumbDrawable);
            positionDot.setImageDrawable(dragging ? dotPressedDrawable
                    : dotDrawable);
        } else {
            leftThumb.setImageDrawable(thumbDrawable);
            rightThumb.setImageDrawable(thumbDrawable);
            positionDot.setImageDrawable(dotDrawable);
        }

        if (thumb == leftThumbId || thumb == rightThumbId) {
            leftBackground.setAlpha(dragging ? dimmedAlpha : selectedAlpha);
            rightBackground.setAlpha(dragging ? dimmedAlpha : selectedAlpha);
        } else {
            leftBackground.setAlpha(selectedAlpha);
            rightBackground.setAlpha(selectedAlpha);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // A down that hits no marker returns false so the gesture is not consumed, and Android
        // then sends no further events of that gesture here. Grabbing a marker pauses playback
        // through the listener.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                activeThumb = pickThumb(event);
                if (activeThumb != -1) {
                    if (listener != null) {
                        listener.onPlaybackToggled(false);
                    }
                    updateThumbImages(activeThumb, true);
                    break;
                } else
                    return false;
            case MotionEvent.ACTION_MOVE:
                // With activeThumb at -1, dragThumb matches no id and nothing moves.
                dragThumb(activeThumb, event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                updateThumbImages(activeThumb, false);
                activeThumb = -1;
                break;
        }
        return true;
    }

    /**
     * Implemented by VideoPlayerController, which maps these calls onto its video view.
     */
    interface TrimListener {
        void onSeekRequested(int time);

        void onPlayRequested();

        void onPlaybackToggled(boolean playing);
    }
}
