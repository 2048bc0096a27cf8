/*
 * Manages the frames panel's two lists through one RecyclerView.Adapter class. init builds packs
 * and the pack-list adapter. Tapping a pack calls openPack, which puts a frame adapter on
 * colorRecycler and swaps which container is visible. Tapping a frame calls selectPattern, which
 * decodes the bitmap, records selectedPack and selectedFrame, and notifies the listener. The
 * selectPack methods open a pack by title and choose a frame in one step.
 */
package com.fennolor.art.studio.adapter.pattern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cas.chinese.tattoo.photo.editor.R;

import com.fennolor.art.studio.sticker.BundledFrames;
import com.fennolor.art.studio.sticker.StickerEntry;
import com.fennolor.art.studio.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The frames panel. `adapter` lists the frame packs, bundled first, then the packs downloaded
 * under "/f/"; tapping a pack shows its frames in the colour list, behind a "no frame" entry, and
 * tapping a frame hands its bitmap to the listener (null for no frame).
 */
public class PatternAdapter {

    public interface OnPatternSelectedListener {
        void onPreview(Bitmap bitmap);

        void onSelected(int pos, Bitmap bitmap);

        void onReset();
    }

    /** A pack: its title and its frames, drawable ids for a bundled pack, files for a downloaded one. */
    static class Pack {
        String title;
        int[] resIds;
        File[] files;

        /**
         * A bundled pack counts its drawable ids, a downloaded one its files.
         */
        int size() {
            return resIds != null ? resIds.length : files.length;
        }
    }

    /**
     * Null until init runs; it lists the packs.
     */
    public RecyclerView.Adapter adapter;
    public Bitmap previewBitmap;
    Context context;
    OnPatternSelectedListener listener;
    LinearLayout patternContainer, colorContainer;
    RecyclerView colorRecycler;
    int colorSelected, colorNotSelected;
    List<Pack> packs = new ArrayList<>();
    /**
     * -1 means none. openPack is the pack whose frames are shown; selectedPack and selectedFrame
     * identify the chosen frame.
     */
    int openPack = -1, selectedPack = -1, selectedFrame = -1;

    public PatternAdapter(Context context, OnPatternSelectedListener listener, LinearLayout patternContainer, LinearLayout colorContainer, RecyclerView colorRecycler, int colorSelected, int colorNotSelected) {
        this.context = context;
        this.listener = listener;
        this.patternContainer = patternContainer;
        this.colorContainer = colorContainer;
        this.colorRecycler = colorRecycler;
        this.colorSelected = colorSelected;
        this.colorNotSelected = colorNotSelected;
    }

    public void init(Context context, int colorSelected, int colorNotSelected) {
        packs.clear();
        // Bundled packs take their titles from the entries at the same index, so entries must be
        // at least as long as ids.
        int[][] ids = BundledFrames.getStickerIds();
        StickerEntry[] entries = BundledFrames.getEntries(context);
        for (int i = 0; i < ids.length; i++) {
            Pack pack = new Pack();
            pack.title = entries[i].title;
            pack.resIds = ids[i];
            packs.add(pack);
        }
        // listFiles returns null when the folder is missing, which leaves only the bundled packs.
        File[] folders = FileUtils.getDirectory(context, "/f/", "").listFiles();
        if (folders != null) {
            // Sorted so that downloaded packs, and their frames below, appear in path order.
            Arrays.sort(folders);
            for (File folder : folders) {
                if (folder.isDirectory() && FileUtils.isValidDirectory(folder)) {
                    List<File> images = new ArrayList<>();
                    File[] files = folder.listFiles();
                    Arrays.sort(files);
                    for (File file : files) {
                        // Only image files become frames; other files in a pack folder are
                        // skipped.
                        if (FileUtils.isImageFile(file.getName()))
                            images.add(file);
                    }
                    Pack pack = new Pack();
                    // Folder names store spaces as "%20", so "Ink%20Set" is shown as "Ink Set".
                    pack.title = folder.getName().replaceAll("%20", " ");
                    pack.files = images.toArray(new File[0]);
                    packs.add(pack);
                }
            }
        }
        adapter = new ItemAdapter(true);
    }

    /** Opens the pack of that title and chooses its frame with that drawable id. */
    public void selectPack(String title, int resId) {
        int pack = indexOf(title);
        if (pack < 0)
            return;
        int frame = -1;
        int[] resIds = packs.get(pack).resIds;
        // Downloaded packs have no resIds, so frame stays -1 and selectPattern then removes the
        // frame. With duplicate ids the last match wins.
        for (int i = 0; resIds != null && i < resIds.length; i++) {
            if (resIds[i] == resId)
                frame = i;
        }
        // Opening first installs the frame adapter on colorRecycler, which selectPattern then
        // notifies to show the new selection.
        openPack(pack);
        selectPattern(frame, pack);
    }

    /** Opens the pack of that title and chooses its first frame. */
    public void selectPack(String title) {
        int pack = indexOf(title);
        if (pack < 0)
            return;
        openPack(pack);
        selectPattern(0, pack);
    }

    /** Chooses frame pos of that pack; -1, or a position the pack lacks, removes the frame. */
    public void selectPattern(int pos, int pack) {
        Bitmap bitmap = null;
        // A pack or frame out of range leaves bitmap null.
        if (pack >= 0 && pack < packs.size() && pos >= 0 && pos < packs.get(pack).size()) {
            Pack p = packs.get(pack);
            bitmap = p.resIds != null ? BitmapFactory.decodeResource(context.getResources(), p.resIds[pos]) : BitmapFactory.decodeFile(p.files[pos].getAbsolutePath());
        }
        // A failed decode is treated like no frame, so the listener never gets a position without
        // a bitmap.
        if (bitmap == null)
            pos = -1;
        // The pack is recorded even when invalid, so pack-list highlighting follows the last
        // request.
        selectedPack = pack;
        selectedFrame = pos;
        previewBitmap = bitmap;
        listener.onSelected(pos, bitmap);
        if (colorRecycler.getAdapter() != null)
            colorRecycler.getAdapter().notifyDataSetChanged();
    }

    int indexOf(String title) {
        for (int i = 0; i < packs.size(); i++) {
            // Matches the stored title, or the given title with "%20" turned into spaces, so both
            // folder-style and display names work.
            if (packs.get(i).title.equals(title) || packs.get(i).title.equals(title.replaceAll("%20", " ")))
                return i;
        }
        return -1;
    }

    void openPack(int pack) {
        openPack = pack;
        // A fresh frame adapter is made on each opening, so its count and bindings follow
        // openPack.
        colorRecycler.setAdapter(new ItemAdapter(false));
        colorContainer.setVisibility(View.VISIBLE);
        patternContainer.setVisibility(View.INVISIBLE);
    }

    /** Lists the packs (packList) or the open pack's frames behind the "no frame" entry. */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final boolean packList;

        ItemAdapter(boolean packList) {
            this.packList = packList;
        }

        @Override
        public int getItemCount() {
            // The frame list has one extra row, the "no frame" entry at position 0, and it needs
            // openPack to be set.
            return packList ? packs.size() : packs.get(openPack).size() + 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            Pack pack = packs.get(packList ? position : openPack);
            // Frame rows are shifted by one: position 0 maps to -1 (no frame), position 3 to frame
            // 2.
            int frame = packList ? 0 : position - 1;
            ImageView image = (ImageView) holder.itemView.findViewById(R.id.imv_pattern_item);
            TextView title = (TextView) holder.itemView.findViewById(R.id.txt_pattern_item);
            title.setText(packList ? pack.title : frame < 0 ? context.getString(R.string.pattern_no_frame) : "");
            if (frame < 0)
                image.setImageDrawable(null);
            else if (pack.resIds != null)
                image.setImageResource(pack.resIds[frame]);
            else
                image.setImageBitmap(BitmapFactory.decodeFile(pack.files[frame].getAbsolutePath()));
            // A frame row is marked only when the open pack is also the selected one, since frame
            // indexes repeat across packs.
            boolean selected = packList ? position == selectedPack : openPack == selectedPack && frame == selectedFrame;
            holder.itemView.setBackgroundColor(selected ? colorSelected : colorNotSelected);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the holder's current position rather than the bound one, and
                    // subtracting one again undoes the "no frame" shift.
                    int position = holder.getAdapterPosition();
                    if (packList)
                        openPack(position);
                    else
                        selectPattern(position - 1, openPack);
                }
            });
        }
    }
}
