/*
 * onLoadData picks the data source from the arguments and the configuration. Offline apps, or
 * screens with offline_data, show the manager's lists at once. Online ones may show the cache
 * first, then fetch on a single background thread and show the lists again on the main thread.
 * showList picks genres, themes or filtered radios by type. With allow_more it reveals ten rows at
 * a time, and scrolling to the end adds the next page. The adapter counts only shownCount rows
 * while items holds the whole list. Clicks go to the hosting XMultiRadioMainActivity.
 */
package com.beldedex.radio.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beldedex.radio.R;
import com.beldedex.radio.RadioDataManager;
import com.beldedex.radio.XMultiRadioMainActivity;
import com.beldedex.radio.XRadioFragmentActivity;
import com.beldedex.radio.model.ConfigureModel;
import com.beldedex.radio.model.GenreModel;
import com.beldedex.radio.model.RadioModel;
import com.beldedex.radio.model.ThemeModel;
import com.beldedex.radio.ypylibs.fragment.YPYFragment;
import com.beldedex.radio.ypylibs.imageloader.GlideImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AppSettings;

/**
 * The one list screen: radios, genres (type 3) or themes (type 4), configured by its arguments.
 */
public class FragmentDetailList extends YPYFragment {
    /**
     * Rows revealed per page when allow_more is set.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * One thread, so fetches run one at a time in the order requested; it is shut down in
     * onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ItemAdapter adapter = new ItemAdapter();
    private RadioDataManager dataManager;
    private SwipeRefreshLayout refreshLayout;
    private TextView tvNoData;
    /**
     * Holds genres, themes or radios, depending on the type argument.
     */
    private List<?> items = new ArrayList<>();
    /**
     * Stays between 0 and items.size(); getItemCount returns it.
     */
    private int shownCount;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dataManager = RadioDataManager.getInstance(requireContext());
        View root = inflater.inflate(R.layout.fragment_list, container, false);
        tvNoData = root.findViewById(R.id.list_tv_no_data);
        refreshLayout = root.findViewById(R.id.list_refresh_layout);
        // Pull-to-refresh works only with allow_refresh, and a pull reruns onLoadData.
        refreshLayout.setEnabled(requireArguments().getBoolean("allow_refresh"));
        refreshLayout.setOnRefreshListener(this::onLoadData);
        RecyclerView recyclerView = root.findViewById(R.id.list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Posted: the adapter must not change inside a scroll or layout callback.
                if (shownCount < items.size() && !rv.canScrollVertically(1)) {
                    rv.post(FragmentDetailList.this::showNextPage);
                }
            }
        });
        return root;
    }

    @Override
    protected void onLoadData() {
        Bundle args = requireArguments();
        ConfigureModel config = dataManager.getConfigureModel();
        if (config == null || !config.isOnlineApp() || args.getBoolean("offline_data")) {
            showList();
            return;
        }
        // The cached lists appear at once, and the server fetch below still runs and replaces
        // them.
        if (args.getBoolean("read_cache") && dataManager.readCache()) {
            showList();
        }
        executor.execute(() -> {
            boolean fetched = dataManager.fetchOnline();
            mainHandler.post(() -> {
                // After a failed fetch, cache_when_no_data falls back to the cache file before
                // showing.
                if (!fetched && args.getBoolean("cache_when_no_data")) {
                    dataManager.readCache();
                }
                // The view is null once destroyed, so a fetch that finishes late does not touch
                // released views.
                if (getView() != null) {
                    showList();
                }
            });
        });
    }

    void showList() {
        // Stops the refresh spinner on every path, including the ones that need no fetch.
        refreshLayout.setRefreshing(false);
        Bundle args = requireArguments();
        int type = args.getInt("type");
        // Type 3 lists genres and type 4 themes. Any other type goes through the manager's radio
        // filter; missing arguments read as 0 or null.
        items = type == 3 ? dataManager.getListGenres() : type == 4 ? dataManager.getListThemes()
                : dataManager.getListRadios(type, args.getLong("cat_id"), args.getString("search_data"));
        // With allow_more, 23 items first show 10 rows; without it, all 23 show at once.
        shownCount = args.getBoolean("allow_more") ? Math.min(PAGE_SIZE, items.size()) : items.size();
        adapter.notifyDataSetChanged();
        // A missing allow_show_no_data counts as true.
        boolean noData = items.isEmpty() && args.getBoolean("allow_show_no_data", true);
        tvNoData.setVisibility(noData ? View.VISIBLE : View.GONE);
    }

    private void showNextPage() {
        int start = shownCount;
        // With 23 items and 20 shown, shownCount becomes 23 and 3 rows are inserted.
        shownCount = Math.min(shownCount + PAGE_SIZE, items.size());
        adapter.notifyItemRangeInserted(start, shownCount - start);
    }

    // Rows read the favorite mark from the data manager, so a redraw is enough.
    void redraw() {
        adapter.notifyDataSetChanged();
    }

    public void startSearch(String query) {
        // The query is stored in the arguments, so later reloads reuse it; without a view it is
        // only stored.
        requireArguments().putString("search_data", query);
        if (getView() != null) {
            onLoadData();
        }
    }

    @SuppressWarnings("unchecked")
    private void onItemClick(int position) {
        // -1 is the position of a holder that is no longer bound to a row.
        if (position < 0) {
            return;
        }
        Object item = items.get(position);
        XMultiRadioMainActivity activity = (XMultiRadioMainActivity) requireActivity();
        if (item instanceof RadioModel) {
            // The player gets the list as shown, so next/previous follow this screen.
            activity.requestPlay((RadioModel) item, new ArrayList<>((List<RadioModel>) items.subList(0, shownCount)));
        } else if (item instanceof GenreModel) {
            activity.openGenre((GenreModel) item);
        } else {
            ThemeModel theme = (ThemeModel) item;
            // The theme colours are stored first, then the activity repaints from them.
            AppSettings.setThemeColors(activity, theme.getStartColor(), theme.getEndColor());
            activity.applyTheme();
        }
    }

    private void toggleFavorite(int position) {
        if (position < 0) {
            return;
        }
        RadioModel radio = (RadioModel) items.get(position);
        // The new state is the opposite of the stored one.
        boolean favorite = !dataManager.isFavorite(radio.getId());
        dataManager.setFavorite(radio, favorite);
        // The row is redrawn before the screen refreshes the lists, which may drop it.
        adapter.notifyItemChanged(position);
        ((XRadioFragmentActivity<?>) requireActivity()).notifyDataChanged(5, radio.getId(), favorite);
    }

    private void bind(Holder h, Object item) {
        // Visibility is set on every bind because holders are recycled between rows.
        int radioOnly = item instanceof RadioModel ? View.VISIBLE : View.GONE;
        h.img.setVisibility(radioOnly);
        h.tvTags.setVisibility(radioOnly);
        h.btnFavorite.setVisibility(radioOnly);
        XMultiRadioMainActivity activity = (XMultiRadioMainActivity) requireActivity();
        if (item instanceof RadioModel) {
            RadioModel radio = (RadioModel) item;
            h.tvName.setText(radio.getName());
            h.tvTags.setText(radio.getTags());
            // The artwork URL is built from the activity's urlEndPoint, with the default drawable
            // shown in its place.
            GlideImageLoader.displayImage(activity, h.img, radio.getArtWork(activity.urlEndPoint), R.drawable.ic_rect_img_default);
            h.btnFavorite.setImageResource(dataManager.isFavorite(radio.getId())
                    ? R.drawable.ic_favorite_white_36dp : R.drawable.ic_favorite_border_white_36dp);
        } else if (item instanceof GenreModel) {
            h.tvName.setText(((GenreModel) item).getName());
        } else {
            ThemeModel theme = (ThemeModel) item;
            h.tvName.setText(theme.getName());
            // Angle 0 paints the theme preview left to right.
            h.itemView.setBackground(activity.createGradient(theme.getStartColor(), 0, theme.getEndColor()));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown takes no new tasks but lets a running fetch finish, and that fetch's posted
        // result then finds no view.
        executor.shutdown();
    }

    private static class Holder extends RecyclerView.ViewHolder {
        final ImageView img;
        final TextView tvName;
        final TextView tvTags;
        final ImageButton btnFavorite;

        Holder(View v) {
            super(v);
            img = v.findViewById(R.id.item_img);
            tvName = v.findViewById(R.id.item_tv_name);
            tvTags = v.findViewById(R.id.item_tv_tags);
            btnFavorite = v.findViewById(R.id.item_btn_favorite);
        }
    }

    private class ItemAdapter extends RecyclerView.Adapter<Holder> {
        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Holder h = new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false));
            // Positions are read at click time, so rows inserted after binding do not point the
            // click at the wrong item.
            h.itemView.setOnClickListener(v -> onItemClick(h.getBindingAdapterPosition()));
            h.btnFavorite.setOnClickListener(v -> toggleFavorite(h.getBindingAdapterPosition()));
            return h;
        }

        @Override
        public void onBindViewHolder(@NonNull Holder h, int position) {
            bind(h, items.get(position));
        }

        @Override
        public int getItemCount() {
            // Counts only the revealed rows, not items.size().
            return shownCount;
        }
    }
}
