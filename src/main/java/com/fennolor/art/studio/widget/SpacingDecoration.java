package com.fennolor.art.studio.widget;

/**
 * The grid spacing given as (spacing, spanCount), with the outer edges set apart.
 */
public class SpacingDecoration extends GridSpacingItemDecoration {

    public SpacingDecoration(int spacing, int spanCount) {
        super(spanCount, spacing, false);
    }

    public void setIncludeEdge(boolean includeEdge) {
        this.includeEdge = includeEdge;
    }
}
