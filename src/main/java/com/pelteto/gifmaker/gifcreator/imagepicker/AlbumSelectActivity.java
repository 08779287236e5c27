/*
 * Lets the user browse device images grouped by album, pick up to a limit, and return the picks to
 * the caller. onStart builds a main-thread handler, registers a media observer and posts a start
 * message. That message starts an AlbumLoader thread, which queries MediaStore, groups matching
 * images into albums and keeps earlier picks whose files still exist. The results are copied into
 * the shared lists on the UI thread, and a completion message then shows the first album. Taps
 * toggle items in selectedImages, which the selected-strip adapter also holds. onStop stops the
 * loader before it drops the observer and handler.
 */
package com.pelteto.gifmaker.gifcreator.imagepicker;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.imagepicker.adapter.AlbumAdapter;
import com.pelteto.gifmaker.gifcreator.imagepicker.adapter.ImageGridAdapter;
import com.pelteto.gifmaker.gifcreator.imagepicker.adapter.SelectedListAdapter;
import com.pelteto.gifmaker.gifcreator.imagepicker.model.Album;
import com.pelteto.gifmaker.gifcreator.imagepicker.model.ImageItem;
import com.pelteto.gifmaker.gifcreator.util.AdManager;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.view.CustomTextView;
import com.pelteto.gifmaker.gifcreator.view.list.AlbumSelectList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class AlbumSelectActivity extends AppCompatActivity {

    /**
     * Codes handled by the handler built in onStart: LOAD_START begins a load, SHOW/HIDE_LOADING
     * come from the loader thread around a query, and LOAD_ERROR reports a null cursor.
     */
    private static final int MSG_SHOW_LOADING = 2001;
    private static final int MSG_HIDE_LOADING = 2002;
    private static final int MSG_LOAD_START = 2003;
    private static final int MSG_LOAD_ERROR = 2005;

    /**
     * AlbumLoader reads these columns by position (0 id, 1 bucket name, 2 display name, 3 file
     * path), so the order must not change.
     */
    private final String projection[] = new String[] {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
    };

    private TextView errorText;

    private TextView notFoundText;

    /**
     * Null until the first load finishes; after that the list is only cleared and refilled in
     * place, because AlbumAdapter keeps a reference to it.
     */
    private ArrayList<Album> albums;
    /**
     * The same list object is given to SelectedListAdapter in initViews and is refilled in place
     * by the loader, so reassigning it would detach the strip from the selection.
     */
    private ArrayList<ImageItem> selectedImages;


    private ImageGridAdapter imageAdapter;
    private AlbumAdapter albumAdapter;
    private SelectedListAdapter selectedAdapter;

    private AlbumSelectList albumList;
    private AlbumSelectList selectedList;
    private GridView imageGrid;

    private HorizontalScrollView selectedScroll;

    private CustomTextView doneButton;

    private View contentView;

    private ProgressBar progressBar;

    /**
     * Index into albums of the album shown in the grid; selectItem combines it with the grid
     * position, and each completed load resets it to 0.
     */
    private int selectedAlbumIndex;

    /**
     * At most one loader runs; startLoadingAlbums interrupts and joins any previous one first.
     */
    private Thread loaderThread;

    /**
     * Lives from onStart to onStop; the loader thread sends its messages through it, so the loader
     * must be stopped before it is nulled.
     */
    private Handler handler;

    private ContentObserver mediaObserver;

    /**
     * Must run before onStart, because the handler's cases touch these views; onCreate calls it
     * only when an intent is present.
     */
    public void initViews(){

        // Array for selected images
        selectedImages = new ArrayList<>();

        // Error text view for loading errors
        errorText = (TextView) findViewById(R.id.text_view_error);
        errorText.setVisibility(View.INVISIBLE);

        // Text view printed while there is no albums found
        notFoundText = (TextView) findViewById(R.id.text_view_not_found);
        notFoundText.setVisibility(View.INVISIBLE);

        // Loading progress bar
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_album_select);

        // Select activity content view
        contentView = findViewById(R.id.album_select_content);

        // Image grid view for all images in selected album
        imageGrid = (GridView) findViewById(R.id.grid_view_album_select);
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View imageView, final int position, long id) {
                selectItem(position);
                updateDoneButton(selectedImages.size());
            }
        });
        // Views that scroll off and move to the scrap heap are passed to
        // AppUtils.clearGridItemImage before the grid reuses them.
        imageGrid.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                AppUtils.clearGridItemImage(view);
            }
        });

        // Album selection list view
        albumList = (AlbumSelectList) findViewById(R.id.list_album);


        // Scroll view for selected image list
        selectedScroll = (HorizontalScrollView) findViewById(R.id.scroll_select_layout);

        // Selected image list view
        selectedList = (AlbumSelectList) findViewById(R.id.list_select);
        selectedAdapter = new SelectedListAdapter(this, selectedImages);
        selectedList.setAdapter(selectedAdapter);

        // Done button
        doneButton = (CustomTextView) findViewById(R.id.btn_done_select_activity);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result with data for request 2000 is passed straight back to this picker's caller,
        // closing the picker; other results are ignored.
        if (requestCode == 2000) {
            if (resultCode == RESULT_OK && data != null) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onClickAlbumActivity(View view) {
        switch (view.getId()) {
            case R.id.btn_back_select_activity:
                AdManager.getInstance(this).showInterstitialIfDue(null);
                finish();
                break;
            case R.id.btn_done_select_activity:
                finishWithSelection();
                break;
            // The remove button's tag holds its ImageItem, so clearing the flag and refreshing
            // both the strip and the grid keeps the two views in agreement.
            case R.id.btn_remove_select_item:
                if (view.getTag() != null) {
                    ImageItem img = (ImageItem) view.getTag();
                    img.selected = false;
                    selectedImages.remove(img);
                    updateDoneButton(selectedImages.size());
                    selectedList.refreshViews();
                    imageAdapter.notifyDataSetChanged();
                }
                break;
            // The row's tag holds its album index; updateGridColumns must follow, because it sets
            // the item size on the newly created adapter.
            case R.id.album_item_view:
                albumList.clearSelection();
                view.setSelected(true);
                selectedAlbumIndex = (Integer) view.getTag();
                imageAdapter = new ImageGridAdapter(this, albums.get(selectedAlbumIndex).getImages());
                imageGrid.setAdapter(imageAdapter);
                updateGridColumns();
                break;
        }
    }

    /**
     * Toggles the tapped image of the current album. With limit 10 and 10 picked, tapping an
     * unpicked image only shows the toast, while tapping a picked one still unpicks it. The
     * contains checks keep the list free of duplicates.
     */
    private void selectItem(int position) {
        Album selected = albums.get(selectedAlbumIndex);
        ImageItem selectedItem = selected.getImages().get(position);
        if (!selectedItem.selected && selectedImages.size() >= PickerConfig.limit) {
            Toast.makeText(getApplicationContext(), String.format(getString(R.string.limit_exceeded), PickerConfig.limit), Toast.LENGTH_SHORT).show();
        } else {
            selectedItem.selected = !selectedItem.selected;
            if (selectedItem.selected) {
                if (!selectedImages.contains(selectedItem)) {
                    selectedImages.add(selectedItem);
                    scrollSelectedToEnd();
                }
            } else {
                if (selectedImages.contains(selectedItem)) {
                    selectedImages.remove(selectedItem);
                }
            }
            selectedList.refreshViews();
            imageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * With 3 picked and limit 10, the button shows the "next" string followed by "(3/10)"; with 0
     * picked, the button is hidden.
     */
    private void updateDoneButton(int numb) {
        if (numb != 0) {
            doneButton.setVisibility(View.VISIBLE);
            doneButton.setText(getResources().getString(R.string.next) + "(" + numb + "/" + PickerConfig.limit + ")");
        } else {
            doneButton.setVisibility(View.INVISIBLE);
        }
    }

    private void scrollSelectedToEnd() {
        // Posted so the scroll runs after the strip has laid out the newly added item.
        selectedScroll.post(new Runnable() {
            @Override
            public void run() {
                selectedScroll.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    private void finishWithSelection() {
        Intent result = new Intent();
        // Returned under the "images" key; putParcelableArrayListExtra requires ImageItem to be
        // Parcelable.
        result.putParcelableArrayListExtra("images", selectedImages);
        setResult(RESULT_OK, result);
        finish();
    }

    private void updateGridColumns() {
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int listWidth = getResources().getDimensionPixelSize(R.dimen.list_album_width);
        // Free width beside the album list, converted to dp, is split into 95 dp columns. For
        // example, with width 1080 px, list 300 px and density 3, the free width is 780 px, which
        // is 260 dp; 260 / 95 = 2.7, which truncates to 2 columns of 390 px each.
        int numColumns = (int) (((metrics.widthPixels - listWidth) / metrics.density) / 95.0f);
        if (imageAdapter != null) {
            int itemSize = (metrics.widthPixels - listWidth) / numColumns;
            imageAdapter.setItemSize(itemSize);
        }
        imageGrid.setNumColumns(numColumns);
    }

    private void startLoadingAlbums() {
        cancelLoading();
        loaderThread = new Thread(new AlbumLoader());
        loaderThread.start();
    }

    private void cancelLoading() {
        // join blocks the caller, usually the main thread, until the loader reaches one of its
        // interrupt checks. Those checks run once per cursor row, so the wait is short.
        if (loaderThread != null && loaderThread.isAlive()) {
            loaderThread.interrupt();
            try {
                loaderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the album list off the main thread and reports progress to the handler. It stops
     * early whenever an interrupt is seen.
     */
    private class AlbumLoader implements Runnable {

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            Message loadStartMsg = handler.obtainMessage();
            loadStartMsg.what = MSG_SHOW_LOADING;
            loadStartMsg.sendToTarget();

            if(Thread.interrupted()) {
                return;
            }

            // Rows come sorted by DATE_ADDED ascending and are walked from the last row backward,
            // so each album lists its newest images first. The first path seen for an album is the
            // one passed to its constructor.
            Cursor cursor = getApplicationContext().getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection, null, null, MediaStore.Images.Media.DATE_ADDED);

            // A null cursor means the query could not run, so only the error message is sent and
            // no lists change.
            if (cursor == null) {
                Message loadErrorMsg = handler.obtainMessage();
                loadErrorMsg.what = MSG_LOAD_ERROR;
                loadErrorMsg.sendToTarget();
                return;
            }

            final ArrayList<Album> preLoadAlbums = new ArrayList<>();
            final ArrayList<ImageItem> preLoadSelectedImages = new ArrayList<>();
            ArrayList<String> albumTitles = new ArrayList<>();
            HashSet<Long> selectedImageIds = new HashSet<>();

            // Populate previous selected item ids
            if (selectedImages != null) {
                final int len = selectedImages.size();
                for (int i = 0; i < len; i++) {
                    ImageItem preImg = selectedImages.get(i);
                    File f = new File(preImg.path);
                    if (f.exists() && preImg.selected) {
                        selectedImageIds.add(preImg.id);
                    }
                }
            }

            ImageItem img;
            Album album;
            String albumTitle;
            long id;
            String imgTitle;
            String imgPath;

            int previousSelectedSize = 0;

            if (cursor.moveToLast()) {

                do {
                    if(Thread.interrupted()) {
                        cursor.close();
                        return;
                    }

                    id = cursor.getLong(cursor.getColumnIndex(projection[0]));
                    albumTitle = cursor.getString(cursor.getColumnIndex(projection[1]));
                    imgTitle = cursor.getString(cursor.getColumnIndex(projection[2]));
                    imgPath = cursor.getString(cursor.getColumnIndex(projection[3]));

                    // The count includes every row whose id was picked before; it travels as arg1
                    // of the completion message to the done button.
                    boolean selected = selectedImageIds.contains(id);

                    if (selected) {
                        previousSelectedSize++;
                    }

                    // Keeps rows with an existing file whose GIF status matches the mode: only
                    // GIFs when gifMode is true, only non-GIFs otherwise.
                    if (imgPath != null && new File(imgPath).exists() && ((PickerConfig.gifMode && AppUtils.isGifFile(imgPath)) || (!PickerConfig.gifMode && !AppUtils.isGifFile(imgPath)))) {

                        // albumTitles runs parallel to preLoadAlbums, so a title's index in it is
                        // also its album's index; albums are keyed by bucket display name.
                        if (!albumTitles.contains(albumTitle)) {
                            album = new Album(albumTitle, imgPath);
                            preLoadAlbums.add(album);
                            albumTitles.add(albumTitle);
                        } else {
                            album = preLoadAlbums.get(albumTitles.indexOf(albumTitle));
                        }

                        img = new ImageItem(id, imgTitle, imgPath, selected);
                        if (selected) {
                            preLoadSelectedImages.add(img);
                        }
                        album.addImage(img);
                    }

                } while (cursor.moveToPrevious());
            }
            cursor.close();

            // Both lists are refilled in place so the adapters that already hold them see the new
            // data. That happens on the main thread, which shows them, before the message below.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Both lists are null only before the first load completes, or after onDestroy
                    // sets albums to null.
                    if (albums == null) {
                        albums = new ArrayList<>();
                    }
                    if (selectedImages == null) {
                        selectedImages = new ArrayList<>();
                    }
                    albums.clear();
                    albums.addAll(preLoadAlbums);

                    selectedImages.clear();
                    selectedImages.addAll(preLoadSelectedImages);
                }
            });

            Message loadCompleteMsg = handler.obtainMessage();
            loadCompleteMsg.what = MSG_HIDE_LOADING;
            // arg1 lets the handler restore the done button to the number of carried-over picks.
            loadCompleteMsg.arg1 = previousSelectedSize;
            loadCompleteMsg.sendToTarget();


            if (Thread.interrupted()) {
                return;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_album_select);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
            // Intent extras "limit" (default 10) and "gif" (default false) go into the static
            // PickerConfig. selectItem, updateDoneButton and the loader read them from there.
            PickerConfig.limit = intent.getIntExtra("limit", 10);
            PickerConfig.gifMode = intent.getBooleanExtra("gif", false);
            initViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Glide's clearDiskCache must run off the main thread, while clearMemory must run on it,
        // so the two calls are split.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(AlbumSelectActivity.this).clearDiskCache();
            }
        }).start();
        Glide.get(AlbumSelectActivity.this).clearMemory();

        albums = null;
        if (imageAdapter != null) {
            imageAdapter.clear();
        }
        if (selectedAdapter != null) {
            selectedAdapter.clear();
        }
        if(albumAdapter != null) {
            albumAdapter.clear();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = false;
        }

        return result;
    }

    @Override
    protected void onPause() {
        AppUtils.clearGridItems(imageGrid);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Created on the main thread without an explicit Looper, so it binds to the main looper
        // and every case below runs on the UI thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_LOAD_START:
                        startLoadingAlbums();
                        break;
                    case MSG_SHOW_LOADING:
                        progressBar.setVisibility(View.VISIBLE);
                        contentView.setVisibility(View.INVISIBLE);
                        notFoundText.setVisibility(View.INVISIBLE);
                        break;
                    // Shows the first album, or the not-found text when there are no albums. The
                    // first load wraps albums in a new AlbumAdapter. Later loads only refresh the
                    // list and set the done button from arg1.
                    case MSG_HIDE_LOADING:
                        progressBar.setVisibility(View.INVISIBLE);
                        if (albums.size() > 0) {
                            contentView.setVisibility(View.VISIBLE);
                            albums.get(0).selected = true;
                            imageAdapter = new ImageGridAdapter(AlbumSelectActivity.this, albums.get(0).getImages());
                            imageGrid.setAdapter(imageAdapter);
                        } else {
                            contentView.setVisibility(View.INVISIBLE);
                            notFoundText.setVisibility(View.VISIBLE);
                        }
                        selectedAlbumIndex = 0;

                        updateGridColumns();
                        if (albumAdapter == null) {
                            albumAdapter = new AlbumAdapter(AlbumSelectActivity.this, albums);
                            albumList.setAdapter(albumAdapter);
                        } else {
                            albumList.refreshViews();
                            updateDoneButton(msg.arg1);
                        }
                        selectedList.refreshViews();

                        break;
                    case MSG_LOAD_ERROR:
                        progressBar.setVisibility(View.INVISIBLE);
                        errorText.setVisibility(View.VISIBLE);
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };

        // Change callbacks arrive on the handler's thread. Reloads are throttled to one per 10000
        // ms; lastLoadTime starts at 0, so the first change always reloads.
        mediaObserver = new ContentObserver(handler) {
            long lastLoadTime = 0;
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                if(System.currentTimeMillis() - lastLoadTime > 10000) {
                    lastLoadTime = System.currentTimeMillis();
                    startLoadingAlbums();
                }
            }
        };
        // false: only changes reported for this exact URI trigger the observer, not changes to its
        // descendants.
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mediaObserver);

        // The first load is queued rather than started directly, so it begins after onStart
        // returns.
        Message loadStart = handler.obtainMessage();
        loadStart.what= MSG_LOAD_START;
        loadStart.sendToTarget();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The loader is joined before the handler is nulled, because the loader sends its messages
        // through the handler.
        cancelLoading();

        getContentResolver().unregisterContentObserver(mediaObserver);
        mediaObserver = null;

        if(handler != null) {
            // Drops any queued load or visibility messages, so none arrive after the activity is
            // stopped.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
