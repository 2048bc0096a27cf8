package com.fennolor.art.studio.sticker;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.fennolor.art.studio.text.DecorateView;

/**
 * Keeps one sticker of the editor's sticker container selected at a time.
 */
public class StickerMenu {

    /** Selecting a sticker deselects the container's other stickers. */
    public static DecorateView.SelectListener createListener(final FrameLayout container) {
        return new DecorateView.SelectListener() {
            @Override
            public void onSelected(DecorateView view) {
                for (int i = 0; i < container.getChildCount(); i++) {
                    View child = container.getChildAt(i);
                    if (child != view && child instanceof DecorateView) {
                        ((DecorateView) child).setStickerSelected(false);
                    }
                }
            }
        };
    }

    /** After the activity is recreated: the container's image stickers get their listener again. */
    public void restore(FragmentActivity activity, FrameLayout container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof StickerView) {
                ((StickerView) container.getChildAt(i)).setTextAndStickerSelectedListner(createListener(container));
            }
        }
    }

    /**
     * Image stickers open no menu of their own, so back finds nothing to close here and goes on
     * to the editor's next step.
     */
    public boolean dismiss() {
        return false;
    }
}
