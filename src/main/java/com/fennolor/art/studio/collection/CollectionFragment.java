/*
 * Shows the device's images whose file path contains a directory name taken from a string
 * resource, as a two-column grid with a fullscreen preview on tap and a banner ad for users who
 * have not purchased. Each onResume saves the grid's scroll state, has loadFolders query the media
 * store and group the rows by bucket, has initAdapter bind the first folder's items to the
 * RecyclerView, and then posts a restore of the saved scroll state. Closing the preview calls
 * onResume again, so the data is reloaded. A back press first closes an open preview; otherwise it
 * goes to the BackListener given to setCallback. onCreateView must run before onResume, because
 * onResume uses the layout manager and RecyclerView it creates.
 */
package com.fennolor.art.studio.collection;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cas.chinese.tattoo.photo.editor.R;

import com.fennolor.art.studio.adapter.ImageFolderAdapter;
import com.fennolor.art.studio.helper.AdConfig;
import com.fennolor.art.studio.helper.PreviewLauncher;
import com.fennolor.art.studio.model.ImageFolder;
import com.fennolor.art.studio.model.ImageItem;
import com.fennolor.art.studio.util.FileUtils;
import com.fennolor.art.studio.common.PurchaseUtils;
import com.fennolor.art.studio.widget.GridSpacingItemDecoration;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class CollectionFragment extends Fragment {

    /**
     * Created in onCreateView and read in onResume to save the scroll state and find the first
     * visible position.
     */
    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;

    /**
     * Filled by loadFolders: one folder per media-store bucket in query order, then one extra
     * folder whose items are the bucket covers.
     */
    List<ImageFolder> folders;
    /**
     * Replaced by a new instance on every onResume, with items taken from folders.get(0).
     */
    ImageFolderAdapter adapter;
    /**
     * Set in onAttach and used for the content resolver query and for building ImageItem objects.
     */
    Activity activity;

    private AdView adView;
    private AlertDialog.Builder dialogBuilder;

    View backButton;

    // This field is used to store the scroll position for later restore purpose.
    // It is only the UI scroll view position not the adapter data position.
    Parcelable scrollState;

    /**
     * Receives onBack from handleBack when no preview is showing; if it is null, that back press
     * has no effect.
     */
    CollectionFragment.BackListener callback;
    View.OnClickListener backClickListener = new BackButtonClickListener();

    // Another listener which handled fragment backed.
    public interface BackListener {
        void onBack();
    }

    private void openFullscreen(int position) {
        // The position indexes folders.get(0).getItems(), the same list that initAdapter gives the
        // adapter, so a tapped cell opens the matching image.
        PreviewLauncher.showPreview(getActivity(), R.id.fml_collection_fullscreen, (ArrayList<ImageItem>) folders.get(0).getItems(), position)
                .setOnCloseListener(new BackHandler.CloseListener(){
                    @Override
                    public void onClosed() {
                        // Closing the preview re-runs onResume(), which reloads the folders and rebuilds
                        // the adapter.
                        CollectionFragment.this.onResume();
                    }
                });
    }

    public void setCallback(CollectionFragment.BackListener callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contextView = inflater.inflate(R.layout.fragment_collection_view, container, false);

        // Create delete confirmation dialog
        dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.delete_image_message);
        // The negative button has an empty handler, so pressing it only dismisses the dialog.
        dialogBuilder.setNegativeButton(R.string.collage_lib_header_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // Back button
        backButton = contextView.findViewById(R.id.gallery_header_back_button);
        backButton.setOnClickListener(backClickListener);

        // 1. Normal way : declare a recycleview
        recyclerView  = (RecyclerView) contextView.findViewById(R.id.rcv_collection);

        // 2. declare a griLayout manager
        int numColumn = 2;
        layoutManager = new GridLayoutManager(getActivity(), numColumn);

        // 2.1 then meature distance between item.
        int spaceBetweenItems = FileUtils.dpToPx(getActivity(), 10);
        // 10 dp is converted to pixels so the gap looks the same on every screen density.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(numColumn, spaceBetweenItems, true)); // spacing between items of the recycleview

        // 3. set animation effect when data have changed
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // 4. then set the grid Layout manager
        recyclerView.setLayoutManager(layoutManager); // set grid layout with 2 columns

        // Initial ads.
        adView = new AdView(getActivity());
        adView.setAdUnitId(AdConfig.getBannerId(getActivity()));
        adView.setAdSize(AdSize.SMART_BANNER);

        FrameLayout layoutAds = (FrameLayout) contextView.findViewById(R.id.adv_collection_fragment);
        // The ad view is added before the purchase check, so for purchasers it stays in a
        // container that is then set to GONE.
        layoutAds.addView(adView);

        // Hide the ads container for purchased users, otherwise load a banner.
        if (PurchaseUtils.isPurchased(getActivity())) {
            layoutAds.setVisibility(View.GONE);
        } else {
            AdRequest loadAdsRequest = new AdRequest.Builder().build();
            adView.loadAd(loadAdsRequest);
        }

        return contextView;
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            // Child views are removed before destroy() so the ad releases its resources before the
            // fragment goes away.
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    private List<ImageItem> buildItemList(int position) {
        // Turns a folder's three parallel lists into ImageItem objects. Index i of the ids,
        // orientations and paths lists describes the same image; loadFolders keeps them in step by
        // appending to all three for each row.
        List<ImageItem> its = new ArrayList<ImageItem>();
        ImageFolder folder = folders.get(position);
        List<Long> ids = folder.getImageIds();
        List<Integer> ors = folder.getOrientations();
        List<String> paths = folder.getPaths();
        for (int i=0;i<ids.size();i++) {
            // The empty name, zero count and false flag mark a plain image, unlike the cover
            // entries in loadFolders, which pass a name, an image count and true.
            its.add(new ImageItem(activity, "", 0, false, ids.get(i), ors.get(i), paths.get(i)));
        }
        return its;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stores getActivity() rather than the parameter; both refer to the host activity once
        // super.onAttach has run.
        this.activity = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A position above 0 means the user had scrolled past the first row, so a restore is worth
        // scheduling.
        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        if(layoutManager != null){
            try{
                // The state must be captured here, because initAdapter sets a new adapter and the
                // grid then starts again from the top.
                scrollState = layoutManager.onSaveInstanceState();
            }catch (Exception pe){
                // Nothing need to do
            }
        }

        loadFolders();

        initAdapter();

        if (folders != null && firstPosition > 0) {
            if (recyclerView != null)
                recyclerView.post(new ScrollRestorer());
        }

        adapter.notifyDataSetChanged();

        if (adView != null) {
            // Matches the pause() in onPause, so the banner only refreshes while the fragment is
            // in the foreground.
            adView.resume();
        }
    }

    // Clear current adapter and assign a new value
    private void initAdapter() {
        if (folders.size() <= 0) {
            adapter = new ImageFolderAdapter(getActivity(), new ArrayList());
        } else {
            // After loadFolders, index 0 is the bucket of the most recently modified image when
            // the query matched rows, or else the empty cover folder.
            adapter = new ImageFolderAdapter(getActivity(), folders.get(0).getItems());
        }
        adapter.setItemClickListener(new AdapterItemClickListener());
        recyclerView.setAdapter(adapter);
    }

    private boolean loadFolders() {
        folders = new ArrayList<ImageFolder>();

        Cursor cursor = null;
        List<Integer> bucketIDList = new ArrayList<Integer>();

        final String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media._ID,
                MediaStore.Images.ImageColumns.ORIENTATION,
                MediaStore.Images.Media.DATA};
        final String
                selection =
                MediaStore.Images.Media.DATA + " like ? ";
        final String[] selectionArgs = {"%" + getString(R.string.directory) + "%"};
        // Newest first, so the first row seen for each bucket is its most recent image; that image
        // becomes the folder's cover.
        final String order = android.provider.MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC";

        cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, order);

        if (cursor != null && cursor.moveToFirst()) {
            int name = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int bucketID = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
            int imageId = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int ori = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION );
            int path = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

            do {
                ImageFolder folder = new ImageFolder();

                int currentID = cursor.getInt(bucketID);
                folder.setBucketId(currentID);

                // Grouping example: rows (bucket A, id 1), (B, 2), (A, 3) give bucketIDList [A, B]
                // and folders [A with ids 1,3; B with id 2]. The new folder object is used only
                // for its bucket id when the bucket already exists.
                if (bucketIDList.contains(currentID)) {
                    folders.get(bucketIDList.indexOf(folder.getBucketId())).getImageIds().add(cursor.getLong(imageId));
                    folders.get(bucketIDList.indexOf(folder.getBucketId())).getOrientations().add(cursor.getInt(ori));
                    folders.get(bucketIDList.indexOf(folder.getBucketId())).getPaths().add(cursor.getString(path));
                } else {
                    String folderName = cursor.getString(name);

                    bucketIDList.add(currentID);

                    folder.setName(folderName);
                    folder.setCoverId(cursor.getLong(imageId));
                    // The cover image is also the first entry of the folder's own lists, so
                    // getOrientations().get(0) below is the cover's orientation.
                    folder.getImageIds().add(folder.getCoverId());
                    folders.add(folder);

                    folder.getOrientations().add(cursor.getInt(ori));
                    folder.getPaths().add(cursor.getString(path));
                }
            } while (cursor.moveToNext());

            // The last folder holds one cover item per bucket
            List<ImageItem> folderCovers = new ArrayList<ImageItem>();
            for (int i=0;i<folders.size();i++) {
                // Each cover carries the folder name, its image count and true. In the example
                // above it yields A with count 2 and cover 1, and B with count 1 and cover 2.
                folderCovers.add(new ImageItem(activity, folders.get(i).getName(),
                        folders.get(i).getImageIds().size(), true, folders.get(i).getCoverId(), folders.get(i).getOrientations().get(0)));
            }
            // The covers folder goes last, at index folders.size()-1, so the bucket folders keep
            // the same indices as bucketIDList.
            folders.add(new ImageFolder());
            folders.get(folders.size()-1).setItems(folderCovers);

            // The bound is size()-1, so the covers folder keeps its cover items and is not rebuilt
            // by buildItemList.
            for (int i = 0; i < folders.size()-1 ; i++) {
                folders.get(i).setItems(buildItemList(i));
            }
        } else {
            // add empty folder
            List<ImageItem> folderCovers = new ArrayList<ImageItem>();
            for (int i=0;i<folders.size();i++) {
                folderCovers.add(new ImageItem(activity, folders.get(i).getName(),
                        folders.get(i).getImageIds().size(), true, folders.get(i).getCoverId(), folders.get(i).getOrientations().get(0)));
            }
            // Here folders is still empty, so both loops do nothing and folders ends up holding
            // one folder with an empty item list.
            folders.add(new ImageFolder());
            folders.get(folders.size()-1).setItems(folderCovers);

            for (int i = 0; i < folders.size()-1 ; i++) {
                folders.get(i).setItems(buildItemList(i));
            }
        }
        if (cursor != null) {
            // Closed on both paths, after the rows have been copied into the folders.
            cursor.close();
        }
        return true;
    }

    // Intercept click event for the internal fragment when back
    public boolean onBackPressed() {
        // Close the preview before closing the main screen
        return handleBack();
    }

    // Handles back
    boolean handleBack() {
        PreviewFragment backHandler = PreviewLauncher.findPreview(getActivity());

        if ((backHandler != null) && backHandler.isShowing()) {
            backHandler.close();
        } else if (callback != null) {
            // just close the gallery
            callback.onBack();
        }

        // Always true, so the host treats every back press as handled by this fragment.
        return true;
    }

    class AdapterItemClickListener implements ImageFolderAdapter.ItemClickListener {
        @Override
        public void onItemClick(View view, int position) {
            openFullscreen(position);
        }
    }

    class BackButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The id check limits this listener to the header back button, even if it is attached
            // to other views.
            if (v.getId() == R.id.gallery_header_back_button) {
                handleBack();
            }
        }
    }

    class ScrollRestorer implements Runnable {
        @Override
        public void run() {
            // A null state means saving failed in onResume, and the grid stays at its default
            // position.
            if(CollectionFragment.this.scrollState != null){
                layoutManager.onRestoreInstanceState(scrollState);
            }
        }
    }

}
