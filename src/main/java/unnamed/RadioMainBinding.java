/*
 * Looks up the single-radio screen's views once and exposes them as final fields. The outer class
 * holds the toolbar and background views and hands the layout_root subtree to the nested content
 * binding, which collects the cover, text, playback, volume, link and share views. Only inflate
 * creates the outer binding, and the content binding is built by it.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;

import com.beldedex.radio.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ripple.RippleView;
import com.warkiz.widget.IndicatorSeekBar;

/**
 * View binding of radio_main.xml, written by hand: one field per view the single-radio screen uses.
 */
public class RadioMainBinding implements ViewBinding {
    private final View rootView;
    public final Toolbar toolbar;
    public final View layoutBackground;
    public final ImageView imgBackground;
    public final ContentBinding layoutContent;

    /**
     * Fields for ids absent from the layout come out null, since findViewById returns null rather
     * than throwing.
     */
    private RadioMainBinding(View root) {
        rootView = root;
        toolbar = root.findViewById(R.id.toolbar);
        layoutBackground = root.findViewById(R.id.layout_background);
        imgBackground = root.findViewById(R.id.img_background);
        // Every content field is then searched only inside layout_root, so a view placed outside
        // that subtree would come out null there.
        layoutContent = new ContentBinding(root.findViewById(R.id.layout_root));
    }

    public static RadioMainBinding inflate(LayoutInflater inflater) {
        // With no parent, the root's own layout_ attributes are not turned into layout params, and
        // the returned root is not attached to anything.
        return new RadioMainBinding(inflater.inflate(R.layout.radio_main, null, false));
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    /** The station's player: cover, info, controls, volume and link rows. */
    public static class ContentBinding {
        /**
         * Unlike PlayerBinding, this class does not implement ViewBinding, so this field is its
         * only handle on the subtree root.
         */
        public final View layoutRoot;
        public final ImageView imgCoverArt;
        public final RippleView rippleView;
        public final TextView tvRadioName;
        public final TextView tvGenre;
        public final View layoutControls;
        public final FloatingActionButton fbPlay;
        public final TextView tvInfo;
        /**
         * A ContentLoadingProgressBar delays its show and hide calls, so brief loads do not make
         * the bar flash.
         */
        public final ContentLoadingProgressBar progressLoading;
        public final TextView tvSleepTimer;
        public final ImageView imgVolumeDown;
        public final ImageView imgVolumeUp;
        public final IndicatorSeekBar seekBarVolume;
        /**
         * Each link row and its button are separate fields, so a row can be hidden as a whole
         * while clicks are wired on its button.
         */
        public final View layoutFacebook, layoutInstagram, layoutTwitter, layoutWebsite, layoutPaypal, layoutChat;
        /**
         * The share button has no matching row, so it stays visible whatever the link rows do.
         */
        public final Button btnFacebook, btnInstagram, btnTwitter, btnWebsite, btnPaypal, btnChat, btnShare;

        /**
         * Package-private, so only RadioMainBinding builds it, from the layout_root view it found.
         */
        ContentBinding(View root) {
            layoutRoot = root;
            imgCoverArt = root.findViewById(R.id.img_cover_art);
            rippleView = root.findViewById(R.id.ripple_view);
            tvRadioName = root.findViewById(R.id.tv_radio_name);
            tvGenre = root.findViewById(R.id.tv_genre);
            layoutControls = root.findViewById(R.id.layout_controls);
            fbPlay = root.findViewById(R.id.fb_play);
            tvInfo = root.findViewById(R.id.tv_info);
            progressLoading = root.findViewById(R.id.progress_loading);
            tvSleepTimer = root.findViewById(R.id.tv_sleep_timer);
            imgVolumeDown = root.findViewById(R.id.img_volume_down);
            imgVolumeUp = root.findViewById(R.id.img_volume_up);
            seekBarVolume = root.findViewById(R.id.seek_bar_volume);
            layoutFacebook = root.findViewById(R.id.layout_facebook);
            layoutInstagram = root.findViewById(R.id.layout_instagram);
            layoutTwitter = root.findViewById(R.id.layout_twitter);
            layoutWebsite = root.findViewById(R.id.layout_website);
            layoutPaypal = root.findViewById(R.id.layout_paypal);
            layoutChat = root.findViewById(R.id.layout_chat);
            btnFacebook = root.findViewById(R.id.btn_facebook);
            btnInstagram = root.findViewById(R.id.btn_instagram);
            btnTwitter = root.findViewById(R.id.btn_twitter);
            btnWebsite = root.findViewById(R.id.btn_website);
            btnPaypal = root.findViewById(R.id.btn_paypal);
            btnChat = root.findViewById(R.id.btn_chat);
            btnShare = root.findViewById(R.id.btn_share);
        }
    }
}
