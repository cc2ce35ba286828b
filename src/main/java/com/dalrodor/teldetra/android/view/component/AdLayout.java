/*
 * Shows a banner ad slot for one screen and position: a placeholder image first, then a
 * ViewFlipper with one image per ad. init inflates the layout and loads the default banner into
 * the placeholder. Pages are built only once setUpMazAd has an ad, which they look up in
 * AdsManager's checksum map under a key made from the ad's screen and this position. isSetUp stops
 * them from being rebuilt after a successful load. Attach and detach events are passed to an
 * optional watcher.
 */
package com.dalrodor.teldetra.android.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.managers.AdsManager;
import com.dalrodor.teldetra.android.controller.managers.NotificationViewManager;
import com.dalrodor.teldetra.android.model.MazAdDTO;
import com.dalrodor.teldetra.android.model.MazAdsBaseWindowDTO;
import com.dalrodor.teldetra.android.view.TeldetraBaseActivity;
import com.dalrodor.teldetra.android.view.UiEngine;
import com.dalrodor.teldetra.android.view.fragments.HomeAddFragment;
import com.s2c.android.bitmaploader.ImageLoaderManager;

import java.util.List;

import net.cysalix.android.common.helper.Logger;

public class AdLayout extends LinearLayout {
    private AdViewLifeCycleWatcher watcher;
    private MazAdsBaseWindowDTO mazAd;
    private int position;

    private ImageView imageviewAdPlaceHolder;
    private ViewFlipper viewflipperAd;
    private List<String> checkSumList;
    /**
     * Only stored and exposed through its accessors; nothing in this class reads it.
     */
    private boolean needToReDraw = false;
    /** set once the ads list has been loaded into the flipper, so it is not loaded again */
    private boolean isSetUp = false;

    public AdLayout(Context context) {
        super(context);
        init();
    }

    public AdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The inflated layout replaces any children the view already has.
        View content = LayoutInflater.from(getContext()).inflate(R.layout.ad, null);
        viewflipperAd = (ViewFlipper) content.findViewById(R.id.viewflipperAd);
        imageviewAdPlaceHolder = (ImageView) content.findViewById(R.id.imageviewAdPlaceHolder);
        ImageLoaderManager.loadBannerImage(imageviewAdPlaceHolder, getContext(), HomeAddFragment.getBannerImageHash(), UiEngine.ImageConfigs.HOME_PAGE_BANNER);
        removeAllViews();
        addView(content);

        // mazAd is still null while the constructor runs, so this call loads nothing. Pages appear
        // only after a caller passes an ad.
        setUpMazAd(mazAd);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Needs mazAd to be set, since getScreen is called on it.
     */
    public String getKey() {
        return AdsManager.getAdsCheckSumMapKey(mazAd.getScreen(), position);
    }

    /**
     * With no checksums, the flipper shows a single default banner and isSetUp stays false, so
     * a later setUpMazAd loads again. Otherwise it adds one page per checksum.
     */
    private void loadListAd(ViewFlipper viewflipper) {

        String key = AdsManager.getAdsCheckSumMapKey(mazAd.getScreen(), position);
        // The checksum list comes from the ad list stored under the screen-and-position key. That
        // key depends on position, so position must be set before loading.
        checkSumList = AdsManager.getInstance().getAdsCheckSumList(AdsManager.getInstance().getAdsCheckSumMap().get(key));

        Logger.instance().v("TeldetraTest-checkSumList", "loadListAd " + checkSumList + " - ", false);
        if (checkSumList == null || checkSumList.size() == 0 || checkSumList.get(0) == null) {
            Logger.instance().v("TeldetraTest", "checkSumList == null || checkSumList.size()==0||checkSumList.get(0) == null", false);
            ImageView imageviewAd = new ImageView(getContext());
            ImageLoaderManager.loadBannerImage(imageviewAd, getContext(), HomeAddFragment.getBannerImageHash(), UiEngine.ImageConfigs.HOME_PAGE_BANNER);
            viewflipper.removeAllViews();
            viewflipper.addView(imageviewAd);
        } else {
            Logger.instance().v("TeldetraTest", "continue", false);
            viewflipper.removeAllViews();

            // adsList is read by the same index as checkSumList, so both lists must line up entry
            // for entry.
            final List<MazAdDTO> adsList = AdsManager.getInstance().getAdsCheckSumMap().get(key);
            for (int i = 0; i < checkSumList.size(); i++) {
                final String checkSum = checkSumList.get(i);
                ImageView imageviewAd = new ImageView(getContext());
                imageviewAd.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The default banner is loaded first so each page shows something until its ad
                // image arrives from loadAdImage.
                ImageLoaderManager.loadBannerImage(imageviewAd, getContext(), HomeAddFragment.getBannerImageHash(), UiEngine.ImageConfigs.HOME_PAGE_BANNER);
                ImageLoaderManager.loadAdImage(checkSum, imageviewAd, UiEngine.ImageConfigs.HOME_PAGE_BANNER);
                final String target = adsList.get(i).getTarget();
                imageviewAd.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Requires the view's context to be a TeldetraBaseActivity.
                        NotificationViewManager.getInstance().handleNotificationClick((TeldetraBaseActivity) getContext(), target);
                    }
                });
                viewflipper.addView(imageviewAd);
            }
            // Only rotating ads with two or more pages flip. The delay is multiplied by 1000 after
            // the int cast, so a delay of 5 gives a 5000 ms interval and any fractional part is
            // dropped.
            if (mazAd != null && mazAd.isAdRotating() && checkSumList.size() > 1) {
                viewflipperAd.setFlipInterval((int) mazAd.getDelayTime() * 1000);
                viewflipperAd.startFlipping();
            }
            isSetUp = true;
        }

    }

    /**
     * The new ad is always stored, but once pages have loaded it does not rebuild them. The
     * placeholder is hidden only when a load is attempted.
     */
    public void setUpMazAd(MazAdsBaseWindowDTO mazAd) {
        this.mazAd = mazAd;
        if (isSetUp == false && this.mazAd != null) {
            loadListAd(viewflipperAd);
            imageviewAdPlaceHolder.setVisibility(View.GONE);
            viewflipperAd.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Retries loading with the stored ad. This is useful after a load that fell back to the
     * default banner, which leaves isSetUp false.
     */
    public void setUpMazAd() {
        if (isSetUp == false && this.mazAd != null) {
            loadListAd(viewflipperAd);
            imageviewAdPlaceHolder.setVisibility(View.GONE);
            viewflipperAd.setVisibility(View.VISIBLE);
        }
    }

    public void setWatcher(AdViewLifeCycleWatcher watcher) {
        this.watcher = watcher;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Used to build the lookup key, so it must be set before setUpMazAd for the right ads to load.
     */
    public void setPosition(int position) {
        this.position = position;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (watcher != null) {
            watcher.onAdAttached(this);
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        if (watcher != null) {
            // The watcher is told before the superclass detach runs, while the view is still
            // attached.
            watcher.onAdDetached(this);
        }
        super.onDetachedFromWindow();
    }


    public MazAdsBaseWindowDTO getMazAd() {
        return mazAd;
    }

    /**
     * position here is the flipper page index, not this slot's position field.
     */
    public void setDisplayedChild(int position) {
        viewflipperAd.setDisplayedChild(position);
    }


    public ViewFlipper getViewflipperAd() {
        return viewflipperAd;
    }

    public boolean isNeedToReDraw() {
        return needToReDraw;
    }

    public void setNeedToReDraw(boolean needToReDraw) {
        this.needToReDraw = needToReDraw;
    }

    public interface AdViewLifeCycleWatcher {
        void onAdAttached(AdLayout ad);

        void onAdDetached(AdLayout ad);
    }


}
