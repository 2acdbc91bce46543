/*
 * A detail list that calls redraw whenever a favourite change is reported, for any radio.
 */
package com.beldedex.radio.fragment;

public class FragmentTopChart extends FragmentDetailList {
    public void updateFavoriteItem(long radioId, boolean isFavorite) {
        redraw();
    }
}
