/*
 * Displays the saved image, decoded from the "imagePath" extra, and handles two buttons. Share
 * sends that file and the "twitter_message" text through a chooser; back closes the screen.
 */
package com.fennolor.art.studio.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import cas.chinese.tattoo.photo.editor.R;

import java.io.File;

/**
 * Shows the image the editor saved (extra "imagePath") and shares it with the extra
 * "twitter_message" as its text.
 */
public class SaveActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        ((ImageView) findViewById(R.id.imv_save_image)).setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("imagePath")));
    }

    public void myClickHandler(View view) {
        if (view.getId() == R.id.button_save_share) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            // The same "imagePath" extra is wrapped as a file Uri for EXTRA_STREAM, so the shared
            // file is the one on display.
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getIntent().getStringExtra("imagePath"))));
            share.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("twitter_message"));
            // The chooser lets the user pick the receiving app and is titled with the save_share
            // string.
            startActivity(Intent.createChooser(share, getString(R.string.save_share)));
        } else if (view.getId() == R.id.button_save_back) {
            finish();
        }
    }
}
