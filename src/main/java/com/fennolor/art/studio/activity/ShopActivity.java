/*
 * Hosts the shop fragment and turns its events into this activity's result. Selection, download
 * and removal callbacks arrive through StickerListener. Download and removal set packsChanged and
 * ask the fragment to refresh its pages. Leaving through the fragment's back listener and leaving
 * by using a pack both go through finishWithResult.
 */
package com.fennolor.art.studio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cas.chinese.tattoo.photo.editor.R;

import com.fennolor.art.studio.collection.StickerShopFragment;
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.model.StickerListener;

/**
 * The sticker or frame shop ("is_frame_shop"): StickerShopFragment, with the pack preview over it
 * in fml_preview_thumb_fragment. Tapping a pack that is not downloaded previews it; using a
 * downloaded one finishes with its name in "is_use_sticker". "is_download_completed" tells the
 * editor that packs were downloaded or deleted.
 */
public class ShopActivity extends FragmentActivity implements StickerListener {
    private StickerShopFragment shopFragment;
    private boolean packsChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        // After recreation the fragment manager already holds the fragment under the tag "shop",
        // so a new one is added only when none is found.
        shopFragment = (StickerShopFragment) getSupportFragmentManager().findFragmentByTag("shop");
        if (shopFragment == null) {
            shopFragment = StickerShopFragment.newInstance(getIntent().getBooleanExtra("is_frame_shop", false));
            getSupportFragmentManager().beginTransaction().add(R.id.fml_shop_container, shopFragment, "shop").commit();
        }
        // The listener is set on every create, including for a restored fragment.
        shopFragment.setListener(new StickerShopFragment.BackListener() {
            @Override
            public void onBack() {
                finishWithResult(null);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The back key is handed to the fragment, which decides whether to close the preview or
        // leave the shop.
        shopFragment.handleBack();
    }

    @Override
    public void onStickerSelected(StickerItem item, int position) {
        // Status 2 is a downloaded pack and is used at once; any other status opens the preview at
        // that position.
        if (item.getStatus() == 2) {
            finishWithResult(item.getName());
        } else {
            shopFragment.previewItem(position);
        }
    }

    @Override
    public void onStickerDownloaded(int position) {
        packsChanged = true;
        shopFragment.forwardToCurrentPage(position);
        // After a download the fragment is given no name, while removal passes the removed pack's
        // name.
        shopFragment.markPagesForRefresh(null);
    }

    @Override
    public void onStickerRemoved(String name) {
        packsChanged = true;
        shopFragment.markPagesForRefresh(name);
    }

    private void finishWithResult(String usedSticker) {
        Intent data = new Intent();
        // Sent on every finish, so the editor learns of changes even when the user only backs out;
        // in that case "is_use_sticker" is null.
        data.putExtra("is_download_completed", packsChanged);
        data.putExtra("is_use_sticker", usedSticker);
        setResult(RESULT_OK, data);
        finish();
    }
}
