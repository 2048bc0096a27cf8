package android.databinding;

import android.view.View;

/**
 * Hand-written stand-in for the class the data binding annotation processor generates.
 * The 1.3.1 runtime (DataBindingUtil, ViewDataBinding) calls exactly these members.
 */
class DataBinderMapper {
    /** read (getstatic) by ViewDataBinding's static initialiser: >= 14 means view tags use R.id.dataBinding */
    static final int TARGET_MIN_SDK = 16;

    public DataBinderMapper() {
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == cas.chinese.tattoo.photo.editor.R.layout.fragment_sticker_frame_pager) {
            Object tag = view.getTag();
            if ("layout/fragment_sticker_frame_pager_0".equals(tag)) {
                return new com.fennolor.art.studio.sticker.StickerFramePagerBinding(bindingComponent, view);
            }
            throw new IllegalArgumentException("The tag for fragment_sticker_frame_pager is invalid. Received: " + tag);
        }
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/fragment_sticker_frame_pager_0":
                return cas.chinese.tattoo.photo.editor.R.layout.fragment_sticker_frame_pager;
            default:
                return 0;
        }
    }

    String convertBrIdToString(int id) {
        return id == 0 ? "_all" : null;
    }
}
