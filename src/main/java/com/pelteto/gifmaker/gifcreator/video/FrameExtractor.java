package com.pelteto.gifmaker.gifcreator.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import com.pelteto.gifmaker.gifcreator.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Takes frames out of videos (and GIFs) for the editor, the video picker and the sharing code.
 */
public class FrameExtractor {

    /**
     * Takes one frame every AppUtils.defaultLimit ms of [startMs, endMs) (at most AppUtils.maxFrame
     * of them) at the video's full size, writes each as a JPEG into the temp folder and returns the
     * paths in order, or null when no frame could be taken. delays[0] gets the delay of every frame
     * in ms; callback hears the count written so far.
     */
    public static ArrayList<String> extractFrames(Context context, String path, int startMs, int endMs,
                                                  int[] delays, FrameCallback callback) {
        int count = Math.min((endMs - startMs) / AppUtils.defaultLimit, AppUtils.maxFrame);
        if (path == null || count <= 0) {
            return null;
        }
        int delay = (endMs - startMs) / count;
        String folder = AppUtils.resetTempFolder();
        ArrayList<String> paths = new ArrayList<String>();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            for (int i = 0; i < count; i++) {
                Bitmap frame = retriever.getFrameAtTime((startMs + (long) i * delay) * 1000,
                        MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame == null) {
                    continue;
                }
                File file = new File(folder, String.format(AppUtils.tempFileFormat, i));
                FileOutputStream out = new FileOutputStream(file);
                try {
                    frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    out.close();
                }
                frame.recycle();
                paths.add(file.getAbsolutePath());
                if (callback != null) {
                    callback.onProgress(paths.size());
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        if (paths.isEmpty()) {
            return null;
        }
        delays[0] = delay;
        return paths;
    }

    /**
     * The frame at timeMs of the video at path, as a new bitmap the caller owns, or null when none
     * can be taken. callback, when given, hears 1 once the frame is taken.
     */
    public static Bitmap extractFrame(Context context, String path, long timeMs, FrameCallback callback) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Bitmap frame = retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
            if (frame != null && callback != null) {
                callback.onProgress(1);
            }
            return frame;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Encodes the GIF at gifPath as an H.264 MP4 at outputPath (each frame kept for its own
     * duration), through the platform's MediaCodec and MediaMuxer. callback hears the count of
     * frames encoded so far. Returns whether the MP4 was written.
     */
    public static boolean gifToMp4(Context context, String gifPath, String outputPath, FrameCallback callback) {
        GifDrawable gif = null;
        MediaCodec codec = null;
        MediaMuxer muxer = null;
        boolean done = false;
        try {
            gif = new GifDrawable(gifPath);
            int width = gif.getIntrinsicWidth() & ~1, height = gif.getIntrinsicHeight() & ~1;
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int frames = gif.getNumberOfFrames(), next = 0, track = -1;
            long timeUs = 0;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (!done) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        if (next < frames) {
                            Bitmap frame = Bitmap.createScaledBitmap(gif.seekToFrameAndGet(next), width, height, true);
                            byte[] yuv = toNv12(frame, width, height);
                            ByteBuffer buffer = codec.getInputBuffer(in);
                            buffer.clear();
                            buffer.put(yuv);
                            codec.queueInputBuffer(in, 0, yuv.length, timeUs, 0);
                            timeUs += gif.getFrameDuration(next) * 1000L;
                            next++;
                            if (callback != null) {
                                callback.onProgress(next);
                            }
                        } else {
                            codec.queueInputBuffer(in, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        }
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10000);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (out >= 0) {
                    ByteBuffer data = codec.getOutputBuffer(out);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
                        muxer.writeSampleData(track, data, info);
                    }
                    codec.releaseOutputBuffer(out, false);
                    done = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            muxer.stop();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            done = false;
        } finally {
            if (codec != null) {
                codec.release();
            }
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            if (gif != null) {
                gif.recycle();
            }
        }
        if (!done) {
            new File(outputPath).delete();
        }
        return done;
    }

    /** ARGB pixels to NV12: a full-size Y plane, then interleaved U and V at half size. */
    private static byte[] toNv12(Bitmap frame, int width, int height) {
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}
