/*
 * Shows a bitmap full size and hosts a FilterFragment, kept under the tag MY_FRAGMENT, that
 * previews filters on it. showFilteredBitmap hands the source bitmap and optional FilterParams to
 * that list. The list sends each filtered result back through FilteredBitmapHandler, which
 * displays it and keeps it in pendingBitmap. Picking a filter in the list sets filterApplied and
 * changes the title, and myClickHandler then sends the apply and cancel buttons either to the
 * list's library or, when no filter is picked, to FilterCallback to finish or close. setCallback
 * must run before those buttons reach the closing path, because callback is used there directly.
 */
package com.fennolor.art.studio.collection;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.art.studio.helper.FilterParams;

import java.lang.reflect.Field;

import cas.chinese.tattoo.photo.editor.R;

public class FilterFragment2 extends android.support.v4.app.Fragment {

    ImageView imageView;
    Bitmap bitmap;
    Activity activity;
    Context context;
    FilterFragment filterList;
    View headerView;
    private TextView titleView;
    /**
     * Last filtered result delivered by the list. It stays null until the first one arrives, and
     * while it is null, applying closes instead of returning a result.
     */
    Bitmap pendingBitmap;
    FilterCallback callback;
    /**
     * True from picking a filter in the list until it is confirmed or cancelled. It decides
     * whether the buttons act on the list's library or finish the whole flow.
     */
    private boolean filterApplied;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_full_filter, viewGroup, false);
        imageView = (ImageView) view.findViewById(R.id.imageView1);
        headerView = view.findViewById(R.id.full_fragment_apply_filter_header);
        titleView = (TextView) view.findViewById(R.id.txt_fragment_effect_title);
        // autoApply is true here, and setupFilterList does nothing when filterList is already set
        // by an earlier call.
        setupFilterList(true);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = getActivity();
        this.activity = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // bitmap may still be null here. showFilteredBitmap stores the field and also sets the
        // view when it exists, so either call order ends with the latest bitmap shown.
        imageView.setImageBitmap(bitmap);

    }

    public void showFilteredBitmap(Bitmap source, FilterParams params) {
        bitmap = source;
        // imageView is null until the layout is inflated; in that case the stored bitmap is put on
        // the view later, in onActivityCreated.
        if (imageView != null ) {
            imageView.setImageBitmap(bitmap);
        }
        if (filterList != null) {
            // Same filter as before: keep it applied on the new source
            if (params != null && filterList.effectParams != null && params.getFilterId() == filterList.effectParams.filterId) {
                filterList.setSourceBitmap(bitmap);
            } else {
                // A different or missing filter id sends the bitmap as a fresh preview instead,
                // for example params with filterId 3 against a list whose effectParams.filterId is
                // 5.
                filterList.setPreviewBitmap(bitmap);
            }
            // In both branches the params are handed over after the bitmap, and null params leave
            // the list's current settings untouched.
            if (params != null) {
                filterList.applyParams(params);
            }
        }
    }

    void setupFilterList(boolean autoApply) {
        if (filterList == null) {
            // A list already registered under MY_FRAGMENT is reused, so no second copy is added.
            // Only a newly created list gets the arguments and the navigation settings.
            filterList = (FilterFragment) getChildFragmentManager().findFragmentByTag("MY_FRAGMENT");
            if (filterList == null) {
                filterList = new FilterFragment();
                filterList.setShowNavigation(false);
                filterList.setAutoApply(autoApply);
                filterList.setArguments(getArguments());

                // The new list is registered in R.id.fragment_container under the same MY_FRAGMENT
                // tag that the lookup above searches for.
                getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, filterList, "MY_FRAGMENT")
                    .commit();
            } else {
                filterList.setAutoApply(autoApply);
            }
            getChildFragmentManager().beginTransaction()
                .show(filterList)
                .commit();
            // The state listener, the bitmap callback and the navigation listener are attached
            // whether the list was found or created, so picks and results reach this instance in
            // both cases.
            filterList.setStateListener(new FilterSelectListener() {
                @Override
                public void onFilterSelected(int position) {
                    filterApplied = true;
                    titleView.setText(filterList.getTabTitle(position));
                }
            });
            filterList.setCallback(new FilteredBitmapHandler());
            filterList.setNavListener(new FilterMarkerImpl());
        }
    }

    public void setCallback(FilterCallback callback) {
        this.callback = callback;
    }

    public void myClickHandler(View v) {
        if (v.getId() == R.id.button_apply_filter) {
            // With a filter picked, apply confirms it in the list's library and restores the
            // default title, and the screen stays open.
            if (filterApplied) {
                titleView.setText(getString(R.string.fragment_effect_filter_title));
                filterList.confirmLibrary();
                filterApplied = false;
            } else {
                // Without a pending result there is nothing to return, so applying behaves like
                // closing.
                if (pendingBitmap == null) {
                    filterList.resetAll();
                    callback.onFilterClosed();
                } else {
                    // The params are copied before resetAll runs, so the callback gets a
                    // FilterParams built from effectParams as they stood before the reset.
                    FilterParams params = new FilterParams(filterList.effectParams);
                    filterList.resetAll();
                    callback.onFilterApplied(pendingBitmap, params);
                }
            }
        } else if (v.getId() == R.id.button_lib_cancel) {
            if (filterApplied) {
                titleView.setText(getString(R.string.fragment_effect_filter_title));
                filterList.hideLibrary();
                filterApplied = false;
            } else {
                filterList.resetAll();
                callback.onFilterClosed();
            }
        } else {
            // headerView is looked up again through getView() if it is still null. The reset button
            // makes it visible before its click is forwarded.
            if (headerView == null) {
                headerView = getView().findViewById(R.id.full_fragment_apply_filter_header);
            }
            int id = v.getId();
            if (id == R.id.button_filter_reset) {
                headerView.setVisibility(View.VISIBLE);
            }
            // Every other button id is forwarded to the list unchanged.
            filterList.myClickHandler(id);
        }
    }

    public boolean hasUnsavedFilter() {
        // Short-circuit order matters here: dismissPanel runs only when the list exists and isVisible() is
        // true, and only a true result shows the header.
        boolean hasChanges =  (filterList != null && filterList.isVisible() && filterList.dismissPanel());
        if (hasChanges) {
            headerView.setVisibility(View.VISIBLE);
        }
        return  hasChanges;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the child fragment manager so the fragment can be attached again
        try {
            Field childFragmentManager = android.support.v4.app.Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            // A missing field or a failed access is rethrown as a RuntimeException.
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public interface FilterSelectListener {
        void onFilterSelected(int position);
    }

    public interface FilterMarker {
    }

    class FilterMarkerImpl implements FilterMarker {
    }

    /**
     * Receives each filtered bitmap from the list, shows it, and keeps it as the result to return
     * on apply.
     */
    class FilteredBitmapHandler implements FilterFragment.BitmapCallback {
        @Override
        public void onBitmapReady(Bitmap bitmap) {
            imageView.setImageBitmap(bitmap);
            pendingBitmap = bitmap;
        }
    }

    public interface FilterCallback {
        void onFilterClosed();

        void onFilterApplied(Bitmap result, FilterParams params);
    }
}
