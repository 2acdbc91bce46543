/*
 * A detail list whose refreshData reruns showList only while its view exists.
 */
package com.beldedex.radio.fragment;

public class FragmentFavorite extends FragmentDetailList {
    public void refreshData() {
        if (getView() != null) {
            showList();
        }
    }
}
