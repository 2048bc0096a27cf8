/*
 * Builds and runs the crop screen: onCreateView inflates the layout and animates the button strip
 * once, and onStart creates a screen-sized CropView in the container and wires every button to one
 * shared listener. Each click goes to myClickHandler, which either switches CropView to a mode
 * index from 0 to 10 and highlights the matching button, or forwards OK, apply and cancel through
 * ready-gated helpers. The bitmap and callback fields are shared state that the host fills in
 * before the view starts.
 */
package com.fennolor.art.studio.crop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import cas.chinese.tattoo.photo.editor.R;

/**
 * Shows a CropView with eleven mode buttons and reports the chosen rectangle through CropCallback.
 * setBitmap and setCallback must be called before onStart() runs, because onStart() hands the bitmap to
 * CropView and the OK, apply and cancel clicks call the callback directly.
 */
public class CropFragment extends Fragment {

    /**
     * Only ever set to null, in onStart; imagePath is passed to CropView as that null.
     */
    String cacheName;
    String imagePath;
    CropCallback callback;

    /**
     * Index i holds the button for CropView mode i, so highlightButton and myClickHandler depend
     * on this order matching the buttons in the layout.
     */
    Button[] buttons;

    /**
     * Created in onStart and reused while its parent is still the current container view.
     */
    CropView cropView;
    Bitmap bitmap;

    Context context;

    Activity activity;

    /**
     * A single instance serves all fourteen clickable views: the eleven mode buttons plus OK,
     * apply and cancel.
     */
    View.OnClickListener clickListener = new CropClickListener();

    public interface CropCallback {
        /**
         * The four edges are read from CropView's position getters at the moment of the click.
         */
        void onCrop(int left, int top, int right, int bottom);
        void onCancel();
    }

    public void setCallback(CropCallback callback) {
        this.callback = callback;
    }
    /**
     * applyCrop and cancelCrop do nothing until onStart() has built the view and wired the buttons.
     * cancel() does not check this flag.
     */
    boolean ready = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A retained fragment keeps its fields, such as bitmap, callback and cropView, across
        // activity recreation, but the view is still inflated again.
        this.setRetainInstance(true);

        View rView = inflater.inflate(R.layout.fragment_crop, container, false);

        final HorizontalScrollView scrollView = (HorizontalScrollView) rView.findViewById(R.id.horizontalScrollView);

        // Scroll to the end first, then back to the start, so the user sees the strip is scrollable
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The child's measured width is the far end of the strip, and it is only known
                // after layout, hence the 350 ms delay.
                scrollView.scrollTo(scrollView.getChildAt(0).getMeasuredWidth(), 0);
            }
        }, 350);
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 1150 ms after the first scroll, at 1500 ms, which returns the strip to its
                // left edge.
                scrollView.fullScroll(View.FOCUS_LEFT);
            }
        }, 1500);
        return rView;
    }

    class CropClickListener implements
            View.OnClickListener {

        @Override
        public void onClick(View v) {
            myClickHandler(v);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity argument is not used; after super.onAttach, getActivity() returns the same
        // host.
        context = getActivity();
        this.activity = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void setBitmap(Bitmap bitmap) {
        // Only read when onStart builds a new CropView, so a bitmap set after that has no effect
        // until the view is rebuilt.
        this.bitmap = bitmap;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Back from the background the view still holds its CropView, with the mode chosen.
        if (cropView != null && cropView.getParent() == getView().findViewById(R.id.crop_view_container)) {
            return;
        }

        imagePath = null;
        cacheName = null;

        // Set before the listeners are attached, so any click that arrives already sees it as
        // true.
        ready = true;

        // Width and height come from the whole display in pixels, not from the container's size.
        cropView = new CropView(context, imagePath, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, bitmap, 1);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.crop_view_container);
        // This container is the parent that the early return at the top of onStart compares
        // against.
        layout.addView(cropView, params);


        buttons = new Button[11];

        buttons[0] = (Button) getView().findViewById(R.id.button1);
        buttons[1] = (Button) getView().findViewById(R.id.button2);
        buttons[2] = (Button) getView().findViewById(R.id.button3);
        buttons[3] = (Button) getView().findViewById(R.id.button4);
        buttons[4] = (Button) getView().findViewById(R.id.button5);
        buttons[5] = (Button) getView().findViewById(R.id.button6);
        buttons[6] = (Button) getView().findViewById(R.id.button7);
        buttons[7] = (Button) getView().findViewById(R.id.button8);
        buttons[8] = (Button) getView().findViewById(R.id.button9);
        buttons[9] = (Button) getView().findViewById(R.id.button10);
        buttons[10] = (Button) getView().findViewById(R.id.button11);

        // Every one of the eleven ids must exist in the layout, or setOnClickListener is called on
        // null here.
        for(final Button b: buttons) {
            b.setOnClickListener(clickListener);
        }

        (getView().findViewById(R.id.button_ok)).setOnClickListener(clickListener);

        getView().findViewById(R.id.button_apply_action).setOnClickListener(clickListener);
        getView().findViewById(R.id.button_cancel_action).setOnClickListener(clickListener);

        // The starting state is mode 0 with button 0 highlighted, so the two always agree.
        highlightButton(0);

        cropView.setMode(0);
    }
    public void cancel() {
        // Calls the callback without any check, so the callback must already be set.
        callback.onCancel();
    }
    /**
     * Resets all eleven buttons to the unselected look, then marks only pos; pos must be 0 to 10,
     * and buttons must have been filled in by onStart.
     */
    void highlightButton(int pos) {
        for(int i = 0; i < buttons.length; ++i) {
            buttons[i].setBackgroundResource(R.drawable.crop_border);
            buttons[i].setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.black_50));
        }
        buttons[pos].setBackgroundResource(R.drawable.crop_border_selected);
        buttons[pos].setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.white_fa));
    }
    /**
     * Maps a view id to an action; for example, button4 sets mode 3 and highlights index 3. OK and
     * apply both apply the crop, and ids that match no branch are ignored.
     */
    public void myClickHandler(View target) {

        int targetID = target.getId();
        if (targetID == R.id.button1) {
            cropView.setMode(0);
            highlightButton(0);
        } else if (targetID == R.id.button2) {
            cropView.setMode(1);
            highlightButton(1);
        } else if (targetID == R.id.button3) {
            cropView.setMode(2);
            highlightButton(2);
        } else if (targetID == R.id.button4) {
            cropView.setMode(3);
            highlightButton(3);
        } else if (targetID == R.id.button5) {
            cropView.setMode(4);
            highlightButton(4);
        } else if (targetID == R.id.button6) {
            cropView.setMode(5);
            highlightButton(5);
        } else if (targetID == R.id.button7) {
            cropView.setMode(6);
            highlightButton(6);
        } else if (targetID == R.id.button8) {
            cropView.setMode(7);
            highlightButton(7);
        } else if (targetID == R.id.button9) {
            cropView.setMode(8);
            highlightButton(8);
        } else if (targetID == R.id.button10) {
            cropView.setMode(9);
            highlightButton(9);
        } else if (targetID == R.id.button11) {
            cropView.setMode(10);
            highlightButton(10);
        } else if (targetID == R.id.button_ok ||
                targetID == R.id.button_apply_action) {
            applyCrop();
        } else if (targetID == R.id.button_cancel_action) {
            cancelCrop();
        }
    }
    private void cancelCrop() {
        if (ready) callback.onCancel();
    }

    private void applyCrop() {
        if (ready) callback.onCrop(cropView.getLeftPos(), cropView.getTopPos(), cropView.getRightPos(), cropView.getBottomPos());
    }
}
