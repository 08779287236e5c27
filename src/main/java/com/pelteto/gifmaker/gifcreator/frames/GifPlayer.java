/*
 * Plays the frames of a FrameStore in a GLImageView by reposting one Runnable on the view's queue.
 * Each run moves frameIndex, draws that frame, reports it to the EditorCallback, and schedules
 * itself after that frame's delay minus the time spent. Loop mode 2 bounces between the ends by
 * flipping direction, and any other mode wraps to the start. playing controls whether a run draws
 * and reschedules, and setFrames must be called before start or play.
 */
package com.pelteto.gifmaker.gifcreator.frames;

import com.pelteto.gifmaker.gifcreator.activities.GifActivity;
import com.pelteto.gifmaker.gifcreator.opengl.GLImageView;
import com.pelteto.gifmaker.gifcreator.util.AdEventHub;

public class GifPlayer {
    private int frameIndex;

    private FrameStore frames;
    private GLImageView view;
    private Runnable frameRunnable;
    private PlayDirection direction = PlayDirection.FORWARD;
    private GifActivity.EditorCallback listener;
    private boolean playing;
    /**
     * 2 plays back and forth; any other value restarts from frame 0 after the last frame.
     */
    private int loopMode = 1;

    public GifPlayer(GLImageView view, GifActivity.EditorCallback listener) {
        this.view = view;
        this.listener = listener;

        createFrameRunnable();
    }

    private void createFrameRunnable() {
        frameRunnable =  new Runnable() {
            @Override
            public void run() {

                long stop = 0;
                long start = 0;
                start = System.currentTimeMillis();
                if (direction == PlayDirection.FORWARD) {
                    frameIndex++;

                    // With 5 frames in loop mode 2, moving past index 4 jumps to index 3 and turns
                    // backward, and moving below 0 jumps to index 1 and turns forward, so no end
                    // frame shows twice. With a single frame both jumps give 0.
                    if (frameIndex >= frames.getFrameCount()) {

                        // loop mode 2 plays back and forth
                        if (loopMode == 2) {
                            frameIndex = Math.max(frames.getFrameCount() - 2, 0);
                            direction = PlayDirection.BACKWARD;
                        } else {
                            frameIndex = 0;
                        }

                    }
                } else {
                    frameIndex--;
                    if (frameIndex < 0) {
                        frameIndex = Math.min(1, frames.getFrameCount() - 1);
                        direction = PlayDirection.FORWARD;
                    }
                }

                // The index has already moved when playing is false, but nothing is drawn and the
                // chain ends.
                if (playing) {
                    // update the view from the new frame
                    if (view != null && frames != null) {
                        view.showFrame(frames.loadPixels(frameIndex),
                                frames.getWidth(), frames.getHeight());
                    }

                    if (listener != null) {
                        listener.onFramePlayed(frameIndex);
                    }

                    stop = System.currentTimeMillis();
                    // Subtracts the drawing time so frames keep their pace. A 100 ms delay with 30
                    // ms spent posts after 70 ms, and postFrame turns any negative value into 0.
                    postFrame(frames.getDelay(frameIndex) - (int) (stop - start));
                }
            }
        };
    }

    /**
     * Posted to the view's queue so drawing happens on the view's thread. frameIndex and playing
     * are left unchanged.
     */
    public void showLastFrame() {
        view.post(new Runnable() {
            @Override
            public void run() {
                // update the view from the new frame
                view.showFrame(frames.loadPixels(frames.getFrameCount() - 1),
                        frames.getWidth(), frames.getHeight());
            }
        });
    }

    /**
     * Leaves playing and scheduling unchanged, and reports through onFrameSeeked instead of
     * onFramePlayed.
     */
    public void seekTo(int frameIndex) {
        this.frameIndex = frameIndex;
        if (view != null && frames != null) {
            view.showFrame(frames.loadPixels(this.frameIndex),
                    frames.getWidth(), frames.getHeight());
        }
        if(listener != null) {
            listener.onFrameSeeked(this.frameIndex);
        }
    }

    /**
     * A run already queued stays queued, but it draws nothing because playing is now false.
     */
    public void setFrames(FrameStore frames) {
        this.frames = frames;
        playing = false;
        frameIndex = 0;
    }

    public void showCurrentFrame() {
        if (view != null && frames != null) {
            view.showFrame(frames.loadPixels(frameIndex),
                    frames.getWidth(), frames.getHeight());
        }
    }

    /**
     * Restarts in the forward direction and reports the new mode to AdEventHub.
     */
    public void setLoopMode(int mode) {
        this.loopMode = mode;
        direction = PlayDirection.FORWARD;
        AdEventHub.getInstance().notifyLoopMode(this.loopMode);
    }

    /**
     * Removing pending runs first keeps two chains from advancing the same index. Frame 0 is not
     * drawn here; the first run shows frame 1 after frame 0's delay.
     */
    public void start() {
        frameIndex = 0;
        playing = true;
        view.removeCallbacks(frameRunnable);
        postFrame(frames.getDelay(frameIndex));
    }

    public void postFrame(int delay) {
        view.postDelayed(frameRunnable, delay < 0 ? 0 : delay);
    }

    /**
     * Steps back one so the run's forward step lands on the current frame. Paused on frame 3, the
     * index becomes 2 and the next run shows frame 3.
     */
    public void play() {
        frameIndex--;
        playing = true;
        postFrame(frames.getDelay(frameIndex));
    }

    public void stop() {
        playing = false;
        view.removeCallbacks(frameRunnable);
    }

    /**
     * Unlike stop, this leaves playing true, so showNextNow still advances and restarts the chain.
     */
    public void pause() {
        view.removeCallbacks(frameRunnable);
    }

    public void showNextNow() {
        // A stopped player stays on the frame it was moved to.
        if (playing)
            view.post(frameRunnable);
    }

    public int getLoopMode() {
        return loopMode;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Clearing playing makes any queued run draw nothing before the view is emptied.
     */
    public void stopAndClear() {
        playing = false;
        view.clearImage();
    }

    public enum PlayDirection {
        FORWARD, BACKWARD
    }
}
