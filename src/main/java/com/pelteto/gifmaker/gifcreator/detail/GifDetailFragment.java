/*
 * Shows one GifItem as a pager page, playing it from a local file or, when there is none, showing
 * a still image until a tap downloads it. bind must run before the view is created: it decodes any
 * local file, makes the Handler and loads the animations. Worker threads for downloading and for
 * capturing a frame report through Handler messages. The handler then updates views on the thread
 * that called bind. A tap pauses playback and shows a seek bar that scrubs frames, and the
 * zoom-out of the play button restarts playback. Control visibility is reported to AdEventHub only
 * by the page the user sees.
 */
package com.pelteto.gifmaker.gifcreator.detail;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.model.GifItem;
import com.pelteto.gifmaker.gifcreator.util.AdEventHub;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.util.Logger;
import com.pelteto.gifmaker.gifcreator.view.CustomTextView;
import com.pelteto.gifmaker.gifcreator.view.player.GifPlayerController;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifDetailFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		GifPlayerController.GifPlayerListener {

	private GifItem item;
	/**
	 * Reset by bind and set by loadGif on a decode error; onCreateView then shows a warning icon
	 * instead of the GIF.
	 */
	private boolean loadFailed = false;
	private Context context;
	private Thread downloadThread;
	/**
	 * Volatile because the download thread writes it and stopDownload reads it on another thread.
	 */
	private volatile HttpURLConnection downloadConnection;

	/**
	 * Written by SaveTask and read by the handler when saving ends, to pick the toast.
	 */
	private String savedPath;
	private GifImageView gifView;
	private GifDrawable gifDrawable;
	private View playButton;

	private View controlLayout;
	private CustomTextView positionText;
	private CustomTextView frameCountText;
	private SeekBar seekBar;
	private GifPlayerController gifController;
	private ProgressDialog progressDialog;

	private Animation clockwiseAnim;
	private Animation zoomOutAnim;
	private Animation zoomInAnim;

	private Handler handler;
	/**
	 * Registered in onCreateView and removed in onDestroyView. Neighbouring pages are registered
	 * too, so the visible-page check stops several pages from saving at once.
	 */
	private AdEventHub.AdEventListener eventListener = new AdEventHub.AdEventListener() {
		@Override
		public void onEvent(int event, HashMap<Integer, Integer> args) {
			// capture request, handled only by the visible page
			if (event == 4121) {
				if (getUserVisibleHint()) {
					saveImage();
				}
			}
		}
	};

	private void loadGif() {
		try {
			// Decoded and then stopped, so playback starts only when a later call asks for it.
			gifDrawable = new GifDrawable(this.item.filePath);
			gifDrawable.stop();
		} catch (IOException e) {
			e.printStackTrace();
			loadFailed = true;
		}
	}

	private void createHandler() {
		// The no-argument Handler binds to the looper of the thread calling bind, so messages from
		// the worker threads run there.
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 402: // download finished
					if (gifView != null) {
						// After a download, the play button zooms out, the new file is decoded,
						// and playback and tap handling are turned on.
						hidePlayButton();
						loadGif();
						if (gifDrawable != null) {
							gifView.setImageDrawable(gifDrawable);
							gifController.setEnabled(true);
							gifController.update();
							gifDrawable.start();
						}
					}

					break;
				case 403: // start download
					// The inner button spins until hidePlayButton or showControls clears it, or a
					// failed download stops it.
					playButton.findViewById(R.id.bound_button_gif)
							.startAnimation(clockwiseAnim);
					startDownload();
					break;
				case 404: // saving started
					progressDialog = new ProgressDialog(context);

					progressDialog.setIndeterminate(true);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(context
							.getString(R.string.saving));
					// It can't be dismissed by the user; only the saving-finished message closes
					// it.
					progressDialog.setCancelable(false);

					progressDialog.show();
					break;
				case 405: // saving finished
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// savedPath is still null when nothing was written: no drawable, isRecycled() was true,
					// or writing threw.
					if (savedPath != null) {
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.save_success)
										+ " : "
										+ AppUtils.getFileName(savedPath),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.decode_fail),
								Toast.LENGTH_LONG).show();
					}
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			};
		};
	}

	private void initAnimations() {
		clockwiseAnim = AnimationUtils.loadAnimation(context, R.anim.clockwise);
		zoomOutAnim = AnimationUtils.loadAnimation(context, R.anim.zoomout);
		zoomOutAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// When the zoom-out ends, the button and seek bar hide and playback resumes, so
				// hidePlayButton also restarts the GIF.
				setControlsVisibility(View.GONE);
				if (gifDrawable != null) {
					gifDrawable.start();
				}
			}
		});

		zoomInAnim = AnimationUtils.loadAnimation(context, R.anim.zoomin);
	}

	private void showControls() {
		// Stops any download spin before the button zooms back in.
		playButton.findViewById(R.id.bound_button_gif).clearAnimation();
		playButton.startAnimation(zoomInAnim);
		setControlsVisibility(View.VISIBLE);
	}

	private void hidePlayButton() {
		playButton.findViewById(R.id.bound_button_gif).clearAnimation();
		playButton.startAnimation(zoomOutAnim);
	}

	private void startDownload() {
		// Stops any earlier worker first, so two threads never write the same target file. join
		// waits until the worker ends: it sees the interrupt after a read returns, and a read
		// blocked on the network fails once stopDownload disconnects it.
		stopDownload();
		downloadThread = new Thread(new DownloadTask());
		downloadThread.start();
	}

	private void stopDownload() {
		// Only a live worker is stopped; a finished or never-started one is left alone.
		if (downloadThread != null && downloadThread.isAlive()) {
			downloadThread.interrupt();
			// The interrupt does not end a blocked network read; disconnecting does.
			if (downloadConnection != null)
				downloadConnection.disconnect();
			try {
				downloadThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void saveImage() {
		// A new thread for every capture request.
		new Thread(new SaveTask()).start();
	}

	public void pausePlayback() {
		if (gifDrawable != null) {
			// Only a playing drawable is paused, so a tap on a paused GIF leaves the controls
			// unchanged.
			if (gifDrawable.isPlaying()) {
				gifDrawable.pause();
				showControls();
			}
		}
	}

	public void setControlsVisibility(int visibility) {
		if (playButton != null)
			playButton.setVisibility(visibility);
		// With no drawable, only the play button is shown and the seek controls keep their
		// visibility.
		if (visibility == View.VISIBLE) {
			if (gifDrawable != null) {
				// The bar starts on the shown frame, so a drag to any other frame seeks; the seek range is 0..9 for 10 frames.
				int frameIndex = gifDrawable.getCurrentFrameIndex();
				positionText.setText(frameIndex + "");
				frameCountText.setText(gifDrawable.getNumberOfFrames() - 1 + "");
				seekBar.setMax(gifDrawable.getNumberOfFrames() - 1);
				seekBar.setProgress(frameIndex);
				controlLayout.setVisibility(visibility);
			}
		} else
			controlLayout.setVisibility(visibility);
		// Only the page the user sees reports its controls, so hidden neighbours don't overwrite
		// the shared state.
		if (getUserVisibleHint()) {
			AdEventHub.getInstance().notifyControlsVisibility(
					controlLayout.getVisibility());
		}
	}

	/**
	 * Runs before onCreateView, from the adapter's getItem. Decoding a local file happens here, on
	 * the calling thread.
	 */
	public void bind(Context context, GifItem item) {
		this.item = item;
		this.context = context;
		loadFailed = false;
		if (item.filePath != null)
			loadGif();
		createHandler();

		initAnimations();
	}

	@Override
	public void onTap(View view, float x, float y) {
		pausePlayback();
	}

	@Override
	public void onTapEnd() {
	}

	@Override
	public void onClick(View v) {
		// start playback, or download the gif first
		if (v.getVisibility() == View.VISIBLE) {
			// A decoded GIF plays at once; otherwise the handler starts the download and its spin.
			if (gifDrawable != null) {
				gifDrawable.start();
				hidePlayButton();
			} else {
				Message m = handler.obtainMessage();
				m.what = 403;
				m.sendToTarget();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Without a bind call item is null, and no view is made.
		if (item == null) {
			return null;
		}
		AdEventHub.getInstance().addListener(eventListener);
		View root = inflater.inflate(R.layout.main_detail_gif_item, container,
				false);
		gifView = (GifImageView) root.findViewById(R.id.main_gif_preview);

		gifController = new GifPlayerController(gifView);
		// Tap handling stays off until there is a drawable to play.
		gifController.setEnabled(false);
		gifController.setListener(this);

		playButton = root.findViewById(R.id.button_play_gif);
		playButton.setOnClickListener(this);

		controlLayout = root.findViewById(R.id.play_control_layout);

		seekBar = (SeekBar) root.findViewById(R.id.seek_bar_play_control);
		seekBar.setOnSeekBarChangeListener(this);

		positionText = (CustomTextView) root
				.findViewById(R.id.tv_play_position);
		frameCountText = (CustomTextView) root.findViewById(R.id.tv_number_frame);

		if (!loadFailed) {
			if (gifDrawable != null) {
				gifView.setImageDrawable(gifDrawable);
				gifController.setEnabled(true);
				gifController.update();
				// Playback starts after 250 ms, and only if the drawable is still attached (its
				// callback is set) and not recycled. A view torn down in the meantime is not
				// touched.
				gifView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (gifDrawable != null && !gifDrawable.isRecycled()
								&& (gifDrawable.getCallback() != null)) {
							gifDrawable.start();
						}
					}
				}, 250);
				setControlsVisibility(View.GONE);
			} else {
				// With no local file, the still image is loaded as a bitmap and the play button is
				// shown for a download.
				Glide.with(
						this.context).load(
								item.stillUrl)
						.asBitmap().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE)
						.skipMemoryCache(true).override(Integer.MIN_VALUE, Integer.MIN_VALUE)
						.placeholder(R.drawable.image_placeholder).fitCenter()
						.into(gifView);

				setControlsVisibility(View.VISIBLE);
			}
		} else {
			// A decode failure turns off tap handling and shows a warning over the placeholder.
			gifController.cleanup();
			gifView.setBackgroundResource(R.drawable.image_placeholder);
			gifView.setImageResource(R.drawable.ic_warning);
			gifView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			setControlsVisibility(View.GONE);
		}
		if (getUserVisibleHint()) {

			AdEventHub.getInstance().notifyControlsVisibility(
					controlLayout.getVisibility());
		}
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		AdEventHub.getInstance().removeListener(eventListener);
		// The download is stopped and joined before the drawable is recycled.
		stopDownload();
		if (gifDrawable != null) {
			gifDrawable.recycle();
		} else if (gifView != null) {
			Glide.clear(gifView);
		}
		if (gifController != null) {
			gifController.cleanup();
		}
		AppUtils.clearImageDrawable(gifView);
		// Later callbacks, such as the delayed start or a capture, find no drawable after this.
		gifDrawable = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		pausePlayback();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only drags seek. The setProgress call in setControlsVisibility reaches here with
		// fromUser false and is ignored.
		if (fromUser) {
			positionText.setText("" + progress);
			if (gifDrawable != null) {
				gifDrawable.seekToFrameAndGet(progress);
			}
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);

		Logger.logInfo("setMenuVisibility  = " + menuVisible);
		// The adapter marks its current page menu-visible, so the page that becomes current
		// reports its controls state.
		if (menuVisible && controlLayout != null) {
			AdEventHub.getInstance().notifyControlsVisibility(
					controlLayout.getVisibility());
		}
	}

	/**
	 * Copies fixedWidthUrl into the item's local path. On failure the spin stops and a toast says
	 * so; the play button stays for a retry.
	 */
	class DownloadTask implements Runnable {
		@Override
		public void run() {
			InputStream input = null;
			OutputStream output = null;
			// The target path comes from the item's id, so two downloads for the same item share
			// one file.
			File targetFile = new File(
					AppUtils.getGiphyFilePath(item.id));
			try {
				URL url = new URL(item.fixedWidthUrl);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				downloadConnection = connection;
				connection.connect();
				// download the file
				input = new BufferedInputStream(connection.getInputStream());
				output = new FileOutputStream(targetFile);

				byte[] data = new byte[1024];

				int count;
				while ((count = input.read(data)) != -1) {
					// Thread.interrupted clears the flag; on interrupt the partial file is deleted
					// and nothing is reported.
					if (Thread.interrupted()) {
						output.flush();
						output.close();
						input.close();
						targetFile.delete();
						return;
					}
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();

				// The shared GifItem gets the local path, so later uses of this item find the
				// file.
				item.filePath = targetFile.getAbsolutePath();
				Message m = handler.obtainMessage();
				m.what = 402;
				m.sendToTarget();
			} catch (Exception e) {
				Logger.logError("Error: ", e.getMessage());
				// A partial file would pass for a finished download in a later list.
				targetFile.delete();
				// A read disconnected by stopDownload ends here, as silently as an interrupted copy.
				if (Thread.interrupted())
					return;
				handler.post(new Runnable() {
					@Override
					public void run() {
						playButton.findViewById(R.id.bound_button_gif).clearAnimation();
						Toast.makeText(context, R.string.download_failed, Toast.LENGTH_LONG).show();
					}
				});
			} finally {
				try {
					if (output != null) {
						output.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	class SaveTask implements Runnable {

		@Override
		public void run() {
			// The progress dialog is requested before any work starts.
			Message m = handler.obtainMessage();
			m.what = 404;
			m.sendToTarget();
			// Cleared first, so a failed capture never reports the path of an earlier one.
			savedPath = null;
			// Without a drawable, or when isRecycled() is true, no file is written and 405 reports failure.
			if (gifDrawable != null && !gifDrawable.isRecycled()) {
				String filename = "capture_gif_"
						+ AppUtils.getTimestampName() + ".png";
				File file = new File(
						Environment
								.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
						filename);
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(file);
					gifDrawable.getCurrentFrame().compress(Bitmap.CompressFormat.PNG, 100, out);
					AppUtils.skipNextMediaChange = true;
					AppUtils.addPngToMediaStore(context,
							context.getContentResolver(), file
									.getAbsolutePath(), AppUtils
									.getFileName(file.getAbsolutePath()),
							"Maple Labs");
					savedPath = file.getAbsolutePath();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// The finish message follows both the written and the skipped case, and closes the
			// dialog.
			m = handler.obtainMessage();
			m.what = 405;
			m.sendToTarget();
		}
	}
}
