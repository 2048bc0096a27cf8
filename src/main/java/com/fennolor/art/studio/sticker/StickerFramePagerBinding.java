/*
 * Binds a layout that declares no variables: the constructor looks up the root and three child
 * views by id and stores them in fields, and the dirty-flag methods only record whether a rebind
 * is pending. Callers get an instance through bind, which first checks the root's tag.
 */
package com.fennolor.art.studio.sticker;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import cas.chinese.tattoo.photo.editor.R;

import com.airbnb.lottie.LottieAnimationView;

public class StickerFramePagerBinding extends android.databinding.ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();

    public final LottieAnimationView noDataAnimation;
    private final android.widget.RelativeLayout rootLayout;
    public final RecyclerView framePager;
    public final RelativeLayout noDataLayout;
    static {
        // These values are slots in the bindings array read by the constructor, with slot 0 being
        // the root. The count of 4 passed to mapBindings(...) must cover them.
        sViewsWithIds.put(R.id.rcv_fragment_sticker_frame_pager, 1);
        sViewsWithIds.put(R.id.rlt_fragment_sticker_no_data, 2);
        sViewsWithIds.put(R.id.lav_fragment_sticker_frame_no_data, 3);
    }

    /**
     * Starts with all bits set; invalidateAll sets it to 1 and executeBindings clears it to 0,
     * which makes hasPendingBindings false.
     */
    private long mDirtyFlags = -1;
    public StickerFramePagerBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The 0 means no observable fields, which matches onFieldChange always returning false.
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.noDataAnimation = (LottieAnimationView) bindings[3];
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        // Clears the layout tag that bind checked, now that the views are mapped.
        this.rootLayout.setTag(null);
        this.framePager = (RecyclerView) bindings[1];
        this.noDataLayout = (RelativeLayout) bindings[2];
        setRootTag(root);
        invalidateAll();
    }
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }
    @Override
    protected void executeBindings() {
        // There is nothing to bind, so this step only clears the pending flag.
        synchronized(this) {
            long dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // The layout declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    public static StickerFramePagerBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // Rejects any view whose tag is not this layout's tag, such as a root inflated from a
        // different layout.
        if (!"layout/fragment_sticker_frame_pager_0".equals(view.getTag()))
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        return new StickerFramePagerBinding(bindingComponent, view);
    }
}
