/*
 * Shows a list of ImageItem entries in a swipeable pager that opens at a given position, with
 * share and delete actions per page and a back button. newInstance packs the list and the position
 * into the arguments. The view-creation method reads them back and builds an ImagePagerAdapter
 * whose listener is FullscreenItemListener. Deleting asks for confirmation first, then removes the
 * file's media store entry and the list entry and refreshes the adapter. close runs a transaction
 * on this instance and then notifies the CloseListener, if one is set.
 */
package com.fennolor.art.studio.collection;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.fennolor.art.studio.adapter.ImagePagerAdapter;
import com.fennolor.art.studio.model.ImageItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import cas.chinese.tattoo.photo.editor.R;

public class BackHandler extends PreviewFragment {
    /**
     * Set only from the arguments. It stays null when there are none, and it shrinks as entries
     * are deleted.
     */
    private ArrayList<ImageItem> items;

    private ImagePagerAdapter adapter;
    /**
     * Created once per view. Each delete request sets its confirming button again, so the button
     * acts on the position of the latest request.
     */
    private android.support.v7.app.AlertDialog.Builder dialogBuilder;
    private android.support.v7.app.AlertDialog dialog;
    private CloseListener closeListener;

    public BackHandler() {}

    /**
     * ImageItem must be Parcelable for putParcelableArrayList. The list goes under "data" and the
     * start index under "position".
     */
    public static BackHandler newInstance(ArrayList<ImageItem> items, int position) {
        Bundle args = new Bundle();

        args.putParcelableArrayList("data", items);
        args.putInt("position", position);

        BackHandler fragment = new BackHandler();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fullscreen_preview, viewGroup, false);

        dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        // The message and a cancel button whose handler does nothing are set up front. The delete
        // button is added for each request in onDeleteRequested.
        dialogBuilder.setTitle(R.string.delete_image_message);
        dialogBuilder.setNegativeButton(R.string.collage_lib_header_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        ViewPager pager = (ViewPager) view.findViewById(R.id.vpg_fullscreen_img);
        ((ImageButton) view.findViewById(R.id.imb_fullscreen_back)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                BackHandler.this.close();
            }
        });
        Bundle args = this.getArguments();
        // Without arguments the pager gets no adapter and items stays null.
        if (args != null) {
            int position = args.getInt("position");

            this.items = args.getParcelableArrayList("data");
            this.adapter = new ImagePagerAdapter(this.getActivity(), this.items);
            this.adapter.setListener(new BackHandler.FullscreenItemListener());
            pager.setAdapter(this.adapter);
            // The pager opens at the index passed to newInstance; getInt returns 0 if the key is
            // missing.
            pager.setCurrentItem(position);
        }
        return view;
    }

    public void setOnCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void close() {
        this.getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        if (this.closeListener != null) {
            this.closeListener.onClosed();
        }
    }
    class FullscreenItemListener implements ImagePagerAdapter.ImageItemListener {
        FullscreenItemListener() {}
        @Override
        public void onShareRequested(View v, int position) {
            // Out-of-range positions are ignored, for example position 5 in a list of 5 entries.
            if (position >= 0 && position < items.size()) {
                ImageItem imageItem = (ImageItem) items.get(position);
                try {
                    Intent shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.setType("image/jpeg");

                    // The item's path is shared as a file URI with JPEG type, and an item without
                    // a path sends nothing.
                    if (imageItem.getPath() != null) {
                        shareIntent.putExtra("android.intent.extra.STREAM", Uri.fromFile(new File(imageItem.getPath())));
                        BackHandler.this.startActivity(shareIntent);
                    }
                } catch (Exception ex) {
                    // Any exception while building or starting the share intent shows a toast
                    // instead.
                    Toast.makeText(getActivity(), getString(R.string.no_share_intent), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onDeleteRequested(View v, final int position) {
            // The positive button is bound again for this position every time, then the dialog is
            // built and shown. The bounds are checked again on click because items can change
            // between the request and the click.
            dialogBuilder.setPositiveButton(R.string.collage_lib_context_button_delete, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (position >= 0 && position < items.size() && items.get(position).getPath() != null) {
                        ImageItem item = items.get(position);
                        File file = new File(item.getPath());
                        // A missing path or file leaves the list unchanged. Only an existing file
                        // has its media entry and its list entry removed and the adapter refreshed.
                        if (file.exists()) {
                            BackHandler.this.deleteMediaEntry(getActivity().getContentResolver(), file);
                            items.remove(position);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
            dialog = dialogBuilder.create();
            dialog.show();
        }
    }

    public interface CloseListener {
        void onClosed();
    }

    // Removes the media store entry, trying the absolute path if the canonical one matched nothing
    @SuppressWarnings("ConstantConditions")
    private void deleteMediaEntry(ContentResolver resolver, File file) {
        String path;
        try {
            // The canonical path resolves "." and ".." parts and symlinks. If that throws, the
            // absolute path is used instead.
            path = file.getCanonicalPath();
        } catch (IOException e1) {
            path = file.getAbsolutePath();
        }
        Uri uri = MediaStore.Files.getContentUri("external");
        int removed = resolver.delete(uri, "_data=?", new String[]{path});
        if (removed == 0) {
            String pathOther = file.getAbsolutePath();
            // The second delete runs only when the absolute path differs, so the same query is
            // never sent twice. For example, absolute /x/../p.jpg is tried after canonical /p.jpg
            // matched no row.
            if (!pathOther.equals(path)) {
                resolver.delete(uri, "_data=?", new String[]{pathOther});
            }
        }
    }
}
