package com.beldedex.radio.ypylibs.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Fragment base with lazy loading: a tab loads when it is first shown, a detail screen as soon as
 * its view exists.
 */
public abstract class YPYFragment extends Fragment {
    private boolean loadRequested;
    private boolean loaded;

    // Fills the view with data; runs once per created view.
    protected abstract void onLoadData();

    /**
     * Called before the view exists, so the first tab loads as soon as its view is created.
     */
    public void setFirstInTab(boolean firstInTab) {
        loadRequested = firstInTab;
    }

    /**
     * loadRequested is never cleared, so a tab once shown reloads whenever its view is recreated.
     */
    public void startLoadData() {
        loadRequested = true;
        // Before the view exists the request is kept and honoured in onViewCreated.
        if (getView() != null && !loaded) {
            // Set before loading, so onLoadData runs once per view.
            loaded = true;
            onLoadData();
        }
    }

    public boolean onBackAction() {
        return false;
    }

    public String getScreenName() {
        return getArguments() != null ? getArguments().getString("name_screen") : null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean isTab = getArguments() != null && getArguments().getBoolean("is_tab");
        // Non-tab screens always load here; a tab loads only if it was already asked to.
        if (!isTab || loadRequested) {
            startLoadData();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A recreated view must be filled again.
        loaded = false;
    }
}
