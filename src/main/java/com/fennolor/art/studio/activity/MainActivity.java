/*
 * Runs the start screen. onCreate sets the layout and calls StickerRepository.load. The edit
 * button opens the system gallery picker, and its result is turned into a file path and passed to
 * FrameEditorActivity along with MAX_SIZE. The collection button adds a CollectionFragment into
 * fml_main_collection. The fragment calls back onBack to remove itself, and while it is shown the
 * back key goes to the fragment instead of closing the activity.
 */
package com.fennolor.art.studio.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cas.chinese.tattoo.photo.editor.R;

import com.fennolor.art.studio.collection.CollectionFragment;
import com.fennolor.art.studio.util.StickerRepository;

/**
 * The start screen: loads the shop's catalog, picks a photo from the gallery and opens the
 * editor on it, or shows the collection of saved images.
 */
public class MainActivity extends FragmentActivity implements CollectionFragment.BackListener {
    /**
     * Request code that onActivityResult matches to recognise the gallery pick.
     */
    static final int PICK_REQUEST = 1;
    /**
     * Passed to the editor as the "MAX_SIZE" extra.
     */
    static final int MAX_SIZE = 1280;
    private CollectionFragment collectionFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        StickerRepository.load(this);
    }

    public void myClickHandler(View view) {
        if (view.getId() == R.id.button_main_edit_photo) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_REQUEST);
        } else if (view.getId() == R.id.button_main_collection) {
            collectionFragment = new CollectionFragment();
            collectionFragment.setCallback(this);
            getSupportFragmentManager().beginTransaction().add(R.id.fml_main_collection, collectionFragment).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled picks and results without a Uri, so pathOf never receives null.
        if (requestCode == PICK_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Intent intent = new Intent(this, FrameEditorActivity.class);
            intent.putExtra("selectedImagePath", pathOf(data.getData()));
            intent.putExtra("MAX_SIZE", MAX_SIZE);
            startActivity(intent);
        }
    }

    /** The file path of a picked image: a file Uri's own, or the media store's data column. */
    String pathOf(Uri uri) {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        String path = null;
        // For non-file Uris the path comes from the DATA column of the first row. It stays null
        // when the query returns no cursor or no rows, and the editor then gets a null
        // "selectedImagePath".
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                path = cursor.getString(0);
            cursor.close();
        }
        return path;
    }

    @Override
    public void onBack() {
        getSupportFragmentManager().beginTransaction().remove(collectionFragment).commit();
        // Cleared so that onBackPressed falls back to the default behaviour once the fragment is
        // gone.
        collectionFragment = null;
    }

    @Override
    public void onBackPressed() {
        if (collectionFragment != null)
            collectionFragment.onBackPressed();
        else
            super.onBackPressed();
    }
}
