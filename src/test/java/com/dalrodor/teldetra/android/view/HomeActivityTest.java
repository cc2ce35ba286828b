/*
 * Drives the home screen as a signed-in user sees it, against the test server held in the base
 * class's server field. Each test signs in, opens the screen and reads its views back by resource
 * id. The helpers walk the container that holds category fragments and ad layouts in screen order,
 * find a category by the text of its name view, and list a category's song names. Server stops and
 * restarts, cache file ages and configuration flags are set before the screen opens, because the
 * screen reads them while it loads.
 */
package com.dalrodor.teldetra.android.view;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrodor.teldetra.android.controller.Engine;
import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.controller.managers.AdsManager;
import com.dalrodor.teldetra.android.controller.managers.CachingManager;
import com.dalrodor.teldetra.android.controller.managers.NotificationViewManager;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.controller.player.PlayerManager;
import com.dalrodor.teldetra.android.model.Configuration;
import com.dalrodor.teldetra.android.model.robbocon.CategoryCollection;
import com.dalrodor.teldetra.android.model.robbocon.CategoryInfo;
import com.dalrodor.teldetra.android.model.robbocon.CollectionCachingInfo;
import com.dalrodor.teldetra.android.model.robbocon.ContentCollection;
import com.dalrodor.teldetra.android.model.robbocon.HomeCollectionInfo;
import com.dalrodor.teldetra.android.view.component.AdLayout;
import com.talravia.teldetra.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import teldetra.start.Host;
import teldetra.test.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class HomeActivityTest extends AppTest {

    /**
     * The container where category fragments and ad layouts sit side by side in screen order; the
     * index checks in the tests rely on that order.
     */
    private static ViewGroup contents(HomeActivity home) {
        return (ViewGroup) home.findViewById(R.id.linearLayoutHomeFormHomePageCategoriesContents);
    }

    /** The category of that name, as its fragment shows it. */
    private static View category(HomeActivity home, String name) {
        ViewGroup contents = contents(home);
        // Ad layouts have no name view, so the null check skips them. When no child matches, null
        // comes back, which the first test uses to show that a category is left out.
        for (int i = 0; i < contents.getChildCount(); i++) {
            TextView nameView = (TextView) contents.getChildAt(i).findViewById(R.id.textViewCategoryFragmentName);
            if (nameView != null && nameView.getText().toString().equals(name)) {
                return contents.getChildAt(i);
            }
        }
        return null;
    }

    private static List<String> songs(View category) {
        LinearLayout items = (LinearLayout) category.findViewById(R.id.linearLayoutCategoryFragmentItems);
        List<String> songs = new ArrayList<String>();
        // Every item must carry a name view or the cast chain throws; the list keeps the on-screen
        // order.
        for (int i = 0; i < items.getChildCount(); i++) {
            songs.add(((TextView) items.getChildAt(i).findViewById(R.id.textViewCategoryItemName)).getText().toString());
        }
        return songs;
    }

    private static View reload(View category) {
        return category.findViewById(R.id.textViewReloadCategoryFragment);
    }

    private boolean isMenuOpen(HomeActivity home) {
        // The drawer slides open or shut over many frames, so a thousand frames run first; without
        // them the open state would be read mid-slide.
        host.runFrames(1000);
        return ((DrawerLayout) home.findViewById(R.id.drawerLayoutHomeForm)).isDrawerOpen(Gravity.LEFT);
    }

    @Test
    public void showsEachCategoryButBrowseWithItsSongs() {
        HomeActivity home = signInAndOpen("anna@example.com", "anna1234", HomeActivity.class);

        assertTrue(Host.describe(home).contains("Download this app to get future updates"));
        ViewGroup contents = contents(home);
        View first = category(home, "Top Songs");
        // Identity, not equality: the first child of the contents must be the first category's own
        // view.
        assertTrue(first == contents.getChildAt(0));
        // The first category is padded down by the upper layer's height, so it starts below that
        // layer.
        assertEquals((int) home.getResources().getDimension(R.dimen.home_upper_layer_height), first.getPaddingTop());
        assertEquals(Arrays.asList("Desert Wind", "Harbour Lights", "Old City Morning"), songs(first));
        assertEquals(Arrays.asList("Salt and Honey", "Night Market", "Slow River"), songs(category(home, "New Releases")));
        assertEquals(3, songs(category(home, "Oud Radio")).size());
        // The browsing category is never drawn as a fragment; its constant id is pinned so that
        // this check stays tied to it.
        assertEquals(null, category(home, "Browse"));
        assertEquals("100", Engine.ROBOCON_CAT_ID_BROWSING);
    }

    @Test
    public void withNothingCachedAndServerDownRetryShowsAndLoadsOnceServerAnswers() throws Exception {
        // Starts without the signInAndOpen shortcut so that the cache can be cleared and the
        // server stopped before the screen opens.
        startUp();
        signIn("anna@example.com", "anna1234");
        // as a push that asks for fresh catalogue data does
        NotificationViewManager.getInstance().clearCacheFromNotification();
        server.stop();
        HomeActivity home = open(HomeActivity.class, null);

        View retry = home.findViewById(R.id.homePageEmptyDataReload);
        // With nothing cached and no answer, the whole page shows its retry view and no categories
        // at all.
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(0, contents(home).getChildCount());

        restartServer();
        // Retry loads only once the server is back; idle lets the request and its callbacks finish
        // before the checks.
        retry.performClick();
        host.idle(30000);
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(3, songs(category(home, "Top Songs")).size());
    }

    @Test
    public void cachedCategoriesShowForADayAndAFailedOneReloadsAlone() throws Exception {
        signInAndOpen("anna@example.com", "anna1234", HomeActivity.class);
        // The first open filled the cache; the category list is read back from it to build each
        // category's cache key.
        CategoryCollection categories = (CategoryCollection) CachingManager.getInstance().loadCollection(
                new CollectionCachingInfo(CategoryCollection.class, new HomeCollectionInfo()));
        // 25 hours back, which is 90,000,000 ms: one hour past the 24 given to each category's
        // caching info, so every category file but the first one's is older than a day.
        long dayAgo = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        for (CategoryInfo category : categories.getCategoryList()) {
            if (!category.getName().equals("Top Songs")) {
                new File(Engine.DataFolder.COLLECTION_CACHE,
                        new CollectionCachingInfo(ContentCollection.class, category, 24).getCacheKey() + ".dat").setLastModified(dayAgo);
            }
        }
        // With the server down, only a fresh cache file can fill a category; each stale one shows
        // its own reload control and no songs.
        server.stop();
        HomeActivity home = open(HomeActivity.class, null);

        assertEquals(3, songs(category(home, "Top Songs")).size());
        assertEquals(View.GONE, reload(category(home, "Top Songs")).getVisibility());
        View newReleases = category(home, "New Releases");
        assertEquals(View.VISIBLE, reload(newReleases).getVisibility());
        assertEquals(0, songs(newReleases).size());

        restartServer();
        // Reloading one category loads that category alone.
        reload(newReleases).performClick();
        host.idle(30000);
        assertEquals(View.GONE, reload(newReleases).getVisibility());
        assertEquals(3, songs(newReleases).size());
        // The other stale category still shows its reload control, so the earlier reload did not
        // touch it.
        assertEquals(View.VISIBLE, reload(category(home, "Oud Radio")).getVisibility());
    }

    @Test
    public void tapOnSongPlaysItsCategoryFromItAndUnpaidUserGetsRenewDialog() {
        // Streams are set up to play, but this user is unpaid, so the tap both sets the current
        // content and brings up the expired-package alert.
        letStreamsPlay(200000, 0);
        HomeActivity home = signInAndOpen("anna@example.com", "anna1234", HomeActivity.class);
        // A dialog is up after sign-in; it is dismissed so that the tap reaches the song row.
        Host.shownDialog().dismiss();

        ((ViewGroup) category(home, "New Releases").findViewById(R.id.linearLayoutCategoryFragmentItems)).getChildAt(1).performClick();
        host.idle(30000);

        // Child 1 of the category's items was tapped, so the current content is that category's
        // second song.
        assertEquals("Night Market", PlayerManager.getInstance().getCurrentContent().getName());
        assertTrue(Host.describe(home).contains(home.getString(R.string.bundle_package_expired_alertmsg)));
    }

    @Test
    public void searchOpensSearchScreenOverBlurredHome() {
        HomeActivity home = signInAndOpen("anna@example.com", "anna1234", HomeActivity.class);

        home.findViewById(R.id.imageViewHomeSearch).performClick();
        assertTrue(host.advance(3000, 20000));

        assertTrue(host.front() instanceof SearchActivity);
        // The blurred snapshot of home lives in a static field, and the search screen uses that
        // very drawable as its background, which the identity check proves.
        assertNotNull(HomeActivity.bitmapDrawableHomeBlurred);
        assertTrue(HomeActivity.bitmapDrawableHomeBlurred == host.front().findViewById(R.id.layoutMainContainerSearch).getBackground());
    }

    @Test
    public void menuButtonAndKeyOpenMenuAndHelpShowsFirstTimeAndFromMenu() {
        HomeActivity home = signInAndOpen("anna@example.com", "anna1234", HomeActivity.class);
        View help = home.findViewById(R.id.relativeLayoutHomeFormHelper);
        // The help overlay shows on the first open; a click on it hides it.
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        assertEquals(View.GONE, help.getVisibility());

        home.findViewById(R.id.imageViewHomeFormMenu).performClick();
        assertTrue(isMenuOpen(home));
        // The menu's help entry closes the drawer and brings the overlay back.
        home.findViewById(R.id.linearLayoutMenuHelp).performClick();
        assertFalse(isMenuOpen(home));
        assertEquals(View.VISIBLE, help.getVisibility());

        // The hardware menu key, sent straight to onKeyUp, opens the drawer as the menu button
        // does.
        home.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(isMenuOpen(home));

        // A second open no longer shows the overlay: it appears on the first run only.
        HomeActivity again = open(HomeActivity.class, null);
        assertEquals(View.GONE, again.findViewById(R.id.relativeLayoutHomeFormHelper).getVisibility());
    }

    @Test
    public void adsOfEachWindowShowBetweenCategoriesRotateAndOpenTheirTarget() {
        HomeActivity home = signInAndOpen("anna@example.com", "anna1234", HomeActivity.class);

        // One ad window: the contents alternate category, ad, category, ad, so children 1 and 3
        // are ads around the second category.
        assertEquals(1, AdsManager.getInstance().getAdsBaseWindowDTOList().size());
        ViewGroup contents = contents(home);
        assertTrue(category(home, "New Releases") == contents.getChildAt(2));
        AdLayout rotating = (AdLayout) contents.getChildAt(1);
        AdLayout still = (AdLayout) contents.getChildAt(3);
        // An ad with two images flips between them, while an ad with a single image stays still.
        assertEquals(2, rotating.getViewflipperAd().getChildCount());
        assertTrue(rotating.getViewflipperAd().isFlipping());
        assertEquals(1, still.getViewflipperAd().getChildCount());
        assertFalse(still.getViewflipperAd().isFlipping());

        Host.shownDialog().dismiss();
        // Tapping the ad image now shown opens that ad's target, here the radio channels screen.
        rotating.getViewflipperAd().getCurrentView().performClick();
        assertTrue(host.advance(3000, 20000));
        assertTrue(host.front() instanceof RadioChannelsActivity);
    }

    @Test
    public void googleAdsShowOneBannerAfterTheFirstCategory() {
        startUp();
        // as a server configuration with Google ads would have it
        UiEngine.getSystemConfiguration().setAdsType(Configuration.AdsType.GOOGLE_ADS);
        signIn("anna@example.com", "anna1234");
        HomeActivity home = open(HomeActivity.class, null);

        ViewGroup contents = contents(home);
        // Four children: three categories and a single banner at index 1, which shows its
        // placeholder while its flipper stays hidden.
        assertEquals(4, contents.getChildCount());
        AdLayout banner = (AdLayout) contents.getChildAt(1);
        assertEquals(View.VISIBLE, banner.findViewById(R.id.imageviewAdPlaceHolder).getVisibility());
        assertEquals(View.GONE, banner.getViewflipperAd().getVisibility());
    }

    @Test
    public void playlistSongsComeFromTheCatalogueAndThenFromTheContentCache() {
        signInAndOpen("anna@example.com", "anna1234", HomeActivity.class);
        // Opening home fills each playlist's songs with catalogue content, so the second song of
        // playlist p2 already has a name.
        assertEquals("Old City Morning", UserManager.getInstance().getPlaylist("p2").getSongList().get(1).getContent().getName());

        server.stop();
        // An operation whose main step does nothing, built only to call downloadContentListDetails
        // while the server is stopped.
        TeldetraBaseOperation<Void> operation = new TeldetraBaseOperation<Void>(null, false, null) {
            @Override
            public Void doMain() {
                return null;
            }
        };
        // With no server, the known id is answered from the content cache; the unknown id x is
        // asked for alongside it, and the result is read by key.
        assertEquals("Slow River", operation.downloadContentListDetails(Arrays.asList("1006", "x")).get("1006").getName());
    }
}
