package com.fennolor.art.studio.helper;

import com.fennolor.art.studio.utils.EffectParameters;

/**
 * The effect parameters the effects screen hands back with its result, and that the editor keeps
 * for its photo.
 */
public class FilterParams extends EffectParameters {

    public FilterParams() {
    }

    public FilterParams(EffectParameters params) {
        set(params);
    }

    public int getFilterId() {
        return filterId;
    }
}
