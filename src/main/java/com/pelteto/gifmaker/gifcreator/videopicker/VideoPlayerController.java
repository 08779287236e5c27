/*
 * Connects a video view, a thumbnail strip, a crop overlay and a TrimSeekBar for one video.
 * setVideoPath reads the video's frame size and duration, finishing the activity when they can't
 * be read, then waits for the video view's first layout to call setupPlayer. setupPlayer fits the
 * video into the view, hands it to the PreviewFrame, starts muted playback and builds the seek
 * bar. It also starts a thread that pushes the player position into the seek bar every 50 ms. Seek
 * bar events come back through trimListener to seek, start or pause the player, and release stops
 * the polling thread and frees the thumbnails.
 */
package com.pelteto.gifmaker.gifcreator.videopicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.Logger;
import com.pelteto.gifmaker.gifcreator.view.MyVideoView;
import com.pelteto.gifmaker.gifcreator.view.crop.CropVideoView;

import java.io.IOException;

public class VideoPlayerController implements View.OnClickListener, View.OnTouchListener {
    private Context context;
    private PreviewFrame previewFrame;
    private MyVideoView videoView;
    private ImageView playButton;
    private CropVideoView cropView;
    /**
     * Video length in ms from the metadata. It bounds getEndTime.
     */
    private int duration;
    private TrimSeekBar trimSeekBar;
    private String videoPath;
    /**
     * Size of the video view when setupPlayer runs, used as the box the video is fitted into.
     */
    private int viewWidth, viewHeight;
    /**
     * Pixel size of a frame decoded from the video. It also sets the aspect ratio of the thumbnail
     * strip.
     */
    private int videoWidth, videoHeight;
    /**
     * Volatile because the polling thread reads it and release clears it from another thread.
     */
    private volatile boolean progressRunning;
    private Thread progressThread;
    private TrimSeekBar.TrimListener trimListener = new TrimSeekBar.TrimListener() {
        @Override
        public void onSeekRequested(int time) {
            videoView.seekTo(time);
        }

        @Override
        public void onPlayRequested() {
            videoView.start();
        }

        @Override
        public void onPlaybackToggled(boolean play) {
            setPlaying(play);
            playButton.setVisibility(View.VISIBLE);
        }
    };

    public VideoPlayerController(Context context, MyVideoView videoView,
                                 PreviewFrame previewFrame, CropVideoView cropView) {
        this.context = context;
        this.videoView = videoView;
        this.previewFrame = previewFrame;
        this.cropView = cropView;
    }

    /**
     * getFrameAtTime takes microseconds, so this asks for the frame closest to 1000 µs. A null
     * frame makes getWidth throw NullPointerException. A missing duration makes parseInt throw
     * NumberFormatException. Both are caught below and treated as an unsupported video.
     */
    private void loadVideoInfo() {
        MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            mediaRetriever.setDataSource(videoPath);
            bitmap = mediaRetriever.getFrameAtTime(1 * 1000,
                    MediaMetadataRetriever.OPTION_CLOSEST);
            videoWidth = bitmap.getWidth();
            videoHeight = bitmap.getHeight();

            String time = mediaRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Integer.parseInt(time);
            Logger.logDebug("phi.hd", "mTimeVideo " + duration + ", "
                    + videoWidth + ", " + videoHeight);

            if (videoHeight == 0 || videoWidth == 0) {
                showUnsupportedAndFinish();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            showUnsupportedAndFinish();
        } catch (RuntimeException e) {
            e.printStackTrace();
            showUnsupportedAndFinish();
        } finally {
            // The frame is only needed for its size, so it is recycled right away.
            if (bitmap != null) {
                bitmap.recycle();
            }
            try {
                mediaRetriever.release();
            } catch (IOException | RuntimeException ex) {

            }
        }
    }

    private void showUnsupportedAndFinish() {
        Toast.makeText(context,
                context.getString(R.string.not_support_this_video),
                Toast.LENGTH_LONG).show();
        ((Activity) context).finish();
    }

    /**
     * Runs from the first global layout, when the video view has a real size to fit into. The seek
     * bar is built here because it also needs laid-out views.
     */
    private void setupPlayer() {
        viewWidth = videoView.getWidth();
        viewHeight = videoView.getHeight();

        fitVideoAndCrop();
        previewFrame.setVideo(videoPath, videoWidth, videoHeight);

        videoView.setVideoPath(videoPath);
        videoView.setOnTouchListener(this);

        playButton = (ImageView) ((Activity) context)
                .findViewById(R.id.btn_play);
        playButton.setOnClickListener(this);
        videoView.start();
        playButton.setImageDrawable(context.getResources().getDrawable(
                R.drawable.ic_btn_pause));

        trimSeekBar = new TrimSeekBar(context, duration);
        trimSeekBar.setListener(trimListener);

        progressRunning = true;
        if (progressThread == null) {
            progressThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (progressRunning) {
                        try {
                            Thread.sleep(50);
                            if (videoView != null && videoView.isPlaying()) {
                                // setPlayPosition posts its own UI work, so this call is made from
                                // the polling thread.
                                trimSeekBar.setPlayPosition(videoView
                                        .getCurrentPosition());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        progressThread.start();
    }

    private void fitVideoAndCrop() {
        int videoViewWidth, videoViewHeight;
        // Fills the view's height when the view is relatively wider than the video, and its width
        // otherwise. Example: a 1080x1500 view with 1920x1080 video compares 0.5625 with 1.389, so
        // the video is 1080 wide and 1080 * 1080 / 1920 = 607 tall.
        if ((float) viewWidth / videoWidth > (float) viewHeight / videoHeight) {
            videoViewHeight = viewHeight;
            videoViewWidth = (int) (videoViewHeight * ((float) videoWidth / videoHeight));
        } else {
            videoViewWidth = viewWidth;
            videoViewHeight = (int) (videoViewWidth * ((float) videoHeight / videoWidth));
        }

        videoView.setDimensions(videoViewWidth, videoViewHeight);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Mutes playback as soon as the player is prepared.
                mp.setVolume(0, 0);
            }
        });
        cropView.setupCrop(videoViewWidth, videoViewHeight, viewWidth,
                viewHeight, videoWidth, videoHeight);
    }

    public void seekToPlayPosition() {
        if (trimSeekBar != null && videoView != null)
            videoView.seekTo(trimSeekBar.getPlayTime());
    }

    public void setStartTime(int time) {
        trimSeekBar.setStartTime(time);
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
        loadVideoInfo();

        // The listener removes itself first, so setupPlayer runs exactly once per registration.
        videoView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        videoView.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                        setupPlayer();

                    }
                });
    }

    /**
     * Does nothing before setupPlayer has found the play button.
     */
    public void setPlaying(boolean play) {
        if (videoView != null && playButton != null) {
            if (!play) {
                videoView.pause();
                playButton.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.ic_btn_play));
            } else {
                videoView.start();
                playButton.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.ic_btn_pause));
            }
        }
    }

    public int getStartTime() {
        // Position rounding can put the time a little outside [0, duration], so getStartTime and
        // getEndTime clamp it.
        return Math.max(trimSeekBar.getStartTime(), 0);
    }

    public void setEndTime(int time) {
        trimSeekBar.setEndTime(time);
    }

    public int getEndTime() {
        return Math.min(trimSeekBar.getEndTime(), duration);
    }

    public int getDuration() {
        return duration;
    }

    /**
     * pausePreview stops background frame decoding; resumePreview restarts it from the last frame.
     */
    public void resumePreview() {
        previewFrame.resumeLoading();
    }

    public void pausePreview() {
        previewFrame.cancelLoading();
    }

    public void release() {
        // The polling loop exits after its current 50 ms sleep.
        progressRunning = false;
        progressThread = null;

        previewFrame.release();
        videoView.destroyDrawingCache();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == playButton.getId()) {
            setPlaying(!videoView.isPlaying());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A tap on the video shows or hides the play button. Returning false leaves the touch to
        // the video view.
        if (v.getId() == videoView.getId()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (playButton.getVisibility() == View.VISIBLE) {
                    playButton.setVisibility(View.INVISIBLE);
                } else
                    playButton.setVisibility(View.VISIBLE);
            }
        }
        return false;
    }
}
