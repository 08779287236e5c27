/*
 * Lets the user browse the file system folder by folder and pick the directory that will hold an
 * output folder. The first listing is the parent of the given path. Tapping an entry descends, and
 * the back row or back key ascends through parentPath. The dialog and its adapter share one list
 * of folder names: loadFolder refills that list in place, and the caller then notifies the
 * adapter. On OK, the listener receives the current path joined with either the given folder name
 * or the default from AppUtils, which is also what the header shows.
 */
package com.pelteto.gifmaker.gifcreator.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class DirectoryPickerDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Directory whose subfolders are listed; loadFolder updates it and parentPath derives from it.
     */
    private String currentPath;
    /**
     * The same list object is handed to the adapter, so it must be cleared and refilled rather
     * than replaced.
     */
    private ArrayList<String> folders;
    private Context context;
    private ListView folderList;
    private DirectoryAdapter adapter;
    private TextView currentFolderView;
    private DirectoryChosenListener listener;
    /**
     * Folder name appended to the chosen path; when null, AppUtils.defaultFolderName is used
     * instead.
     */
    private String initialFolderName;

    public DirectoryPickerDialog(Context context, String path, DirectoryChosenListener listener) {
        super(context);
        this.context = context;
        this.currentPath = path;
        this.listener = listener;
        this.initialFolderName = null;
        setupViews();
    }

    public DirectoryPickerDialog(Context context, String path, String initialFolderName, DirectoryChosenListener listener) {
        super(context);
        this.context = context;
        this.currentPath = path;
        this.listener = listener;
        this.initialFolderName = initialFolderName;
        setupViews();
    }

    private void setupViews() {
        // Inflate custom layout
        View view = LayoutInflater.from(context).inflate(R.layout.custom_dialog_directory_picker, null);
        folderList = view.findViewById(R.id.custom_dialog_directory_picker_list_folder);
        currentFolderView = view.findViewById(R.id.custom_dialog_directory_picker_current_folder);
        folders = new ArrayList<String>();
        // Runs before the adapter exists, so it fills the list without a notify; the first listing
        // is the parent of the given path, e.g. "/a/b" lists "/a".
        loadFolder(parentPath());
        adapter = new DirectoryAdapter(context, folders);
        folderList.setAdapter(adapter);
        folderList.setOnItemClickListener(this);
        view.findViewById(R.id.custom_dialog_directory_picker_btn_ok).setOnClickListener(this);
        view.findViewById(R.id.custom_dialog_directory_picker_btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.custom_dialog_directory_picker_back_layout).setOnClickListener(this);

        // Requested before setContentView, as the platform requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        colorDrawable.setAlpha(0);
        getWindow().setBackgroundDrawable(colorDrawable);
        setContentView(view);
        // Set after setContentView so the dialog window fills the screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Strips the last "/" segment: "/a/b" gives "/a", "/a" gives "/" (slash at index 0), and a
     * string with no slash is returned unchanged.
     */
    public String parentPath() {
        int pos = currentPath.lastIndexOf("/");
        String parent;
        if (pos > 0) {
            parent = currentPath.substring(0, pos);
        } else if (pos == 0) {
            parent = "/";
        } else {
            parent = currentPath;
        }
        return parent;
    }

    public void loadFolder(String path) {
        try {
            currentPath = path;
            if (initialFolderName == null) {
                // The header previews the final result: the current folder plus the name that OK
                // will append.
                currentFolderView.setText(currentPath + File.separator + AppUtils.defaultFolderName);
            } else {
                currentFolderView.setText(currentPath + File.separator + initialFolderName);
            }
            File parentFile = new File(path);
            // listFiles returns null when the path is not a readable directory; the list then
            // stays empty.
            File[] files = parentFile.listFiles();
            folders.clear();
            if (files != null) {
                for (File file : files) {
                    // Only visible directories are kept, then sorted in natural String order,
                    // which is case-sensitive.
                    if (file.isDirectory() && !file.isHidden()) {
                        folders.add(file.getName());
                    }
                }
                Collections.sort(folders);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the parent and notifies the adapter; at "/" the parent is "/" again, so the listing
     * does not change.
     */
    public void goUp() {
        loadFolder(parentPath());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // A length of 1 means the root "/": back closes the dialog there and moves up one level
        // anywhere else.
        if (currentPath.length() != 1) {
            goUp();
        } else {
            this.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // OK passes the current path joined with the folder name, matching the header, and
            // closes the dialog even without a listener.
            case R.id.custom_dialog_directory_picker_btn_ok:
                if (listener != null) {
                    if (initialFolderName == null) {
                        listener.onDirectoryChosen(currentPath + File.separator + AppUtils.defaultFolderName);
                    } else {
                        listener.onDirectoryChosen(currentPath + File.separator + initialFolderName);
                    }

                }
                this.dismiss();
                break;
            case R.id.custom_dialog_directory_picker_btn_cancel:
                this.dismiss();
                break;

            case R.id.custom_dialog_directory_picker_back_layout:
                goUp();
                break;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String folderName = folders.get(position);
        // At the root the separator is already present, so "/" plus "data" gives "/data" rather
        // than "//data".
        if (currentPath.equals("/")) {
            loadFolder(currentPath + folderName);
        } else {
            loadFolder(currentPath + File.separator + folderName);
        }
        adapter.notifyDataSetChanged();
    }

    class DirectoryAdapter extends BaseAdapter {

        private ArrayList<String> folders;
        private Context context;

        public DirectoryAdapter(Context context, ArrayList<String> folders) {
            this.folders = folders;
            this.context = context;
        }

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            return folders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // A row is inflated only when no recycled view is given; reused rows just get
                // their text replaced.
                view = LayoutInflater.from(DirectoryPickerDialog.this.context).inflate(R.layout.custom_dialog_directory_list_item, null);
            }
            TextView folderNameText = view.findViewById(R.id.folder_name);
            String folderName = (String) getItem(position);
            folderNameText.setText(folderName);
            return view;
        }
    }

    /**
     * Receives the full chosen path, including the appended folder name.
     */
    public interface DirectoryChosenListener {
        void onDirectoryChosen(String dir);
    }
}
