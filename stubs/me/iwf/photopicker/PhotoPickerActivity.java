/*
 * Stand-in for the PhotoPicker library's picker screen (not served by a registry): lists the image
 * files under the device's Pictures and DCIM folders, lets the user tick up to the photo count and
 * returns the ticked paths under PhotoPicker.KEY_SELECTED_PHOTOS.
 */
package me.iwf.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class PhotoPickerActivity extends Activity {
    private final ArrayList<String> mPhotos = new ArrayList<>();
    private ListView mListView;
    private Button mDoneBtn;
    private int mMaxCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMaxCount = getIntent().getIntExtra(PhotoPicker.EXTRA_MAX_COUNT, 9);
        boolean showGif = getIntent().getBooleanExtra(PhotoPicker.EXTRA_SHOW_GIF, false);
        findPhotos(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), showGif);
        findPhotos(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), showGif);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mDoneBtn = new Button(this);
        mDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        layout.addView(mDoneBtn);
        mListView = new ListView(this);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, mPhotos));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListView.getCheckedItemCount() > mMaxCount) {
                    mListView.setItemChecked(position, false);
                    Toast.makeText(PhotoPickerActivity.this, "最多只能选择" + mMaxCount + "张照片", Toast.LENGTH_SHORT).show();
                }
                updateDoneText();
            }
        });
        layout.addView(mListView);
        setContentView(layout);
        updateDoneText();
    }

    private void findPhotos(File dir, boolean showGif) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                findPhotos(file, showGif);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                    || (showGif && name.endsWith(".gif"))) {
                mPhotos.add(file.getPath());
            }
        }
    }

    private void updateDoneText() {
        mDoneBtn.setText("完成(" + mListView.getCheckedItemCount() + "/" + mMaxCount + ")");
    }

    private void done() {
        ArrayList<String> selected = new ArrayList<>();
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        for (int i = 0; i < mPhotos.size(); i++) {
            if (checked.get(i)) {
                selected.add(mPhotos.get(i));
            }
        }
        Intent data = new Intent();
        data.putStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS, selected);
        setResult(RESULT_OK, data);
        finish();
    }
}
