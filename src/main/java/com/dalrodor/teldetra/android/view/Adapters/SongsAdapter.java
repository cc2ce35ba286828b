/*
 * Binds a collection of tracks to a ListView, one row per track, with a swipe-out panel of actions
 * for each row. setContentCollectionTracks sorts the list returned by the collection's
 * getContentList by name, then keeps songsList from that getter for the now-playing check. getView
 * fills each row, wires its playlist, favorite, download, ringback and share buttons, and installs
 * a swipe touch listener. That listener reads and writes this adapter's selectedPosition and
 * selected panel, so at most one row shows its panel at a time. Tapping a row plays the collection
 * from that position, and the row whose content code matches the player's current content shows a
 * playing indicator.
 */
package com.dalrodor.teldetra.android.view.Adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.robbocon.Content;
import com.dalrodor.teldetra.android.model.robbocon.ContentCollection;
import com.dalrodor.teldetra.android.view.AddPlaylistActivity;
import com.dalrodor.teldetra.android.view.TeldetraBaseActivity;
import com.dalrodor.teldetra.android.view.QuickMenuSwipeTouchListener;
import com.dalrodor.teldetra.android.view.UiEngine;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.cysalix.android.common.helper.FontUtils;

public class SongsAdapter extends BaseAdapter {
    private final TeldetraBaseActivity activity;
    ContentCollection contentCollectionTracks;
    /**
     * Index of the row whose options panel is swiped open; -1 means none. The swipe listener sets
     * it through setSelectedPosition.
     */
    int selectedPosition = -1;
    /**
     * Options panel of the open row. getView also reassigns it when a recycled row view is bound
     * at selectedPosition, so it follows the row that is actually on screen.
     */
    View linearLayoutTracksFormOptionsSelected;
    int screenWidth;
    ListView listViewSongs;

    /**
     * Passed to the player with the collection when a row is tapped; it stays empty unless
     * setCollectionName is called.
     */
    String collectionName = "";
    List<Content> songsList;

    public SongsAdapter(TeldetraBaseActivity activity, int screenWidth, ListView listViewSongs) {
        this.activity = activity;
        this.screenWidth = screenWidth;
        this.listViewSongs = listViewSongs;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public ContentCollection getContentCollection() {
        return contentCollectionTracks;
    }

    public List<Content> getSongsList() {
        return songsList;
    }

    /**
     * Passing null clears the list, so getCount returns 0 and getItem returns null.
     */
    public void setContentCollectionTracks(ContentCollection contentCollectionTracks) {
        this.contentCollectionTracks = contentCollectionTracks;
        if (this.contentCollectionTracks != null) {
            // sort the collection list
            Collections.sort(this.contentCollectionTracks.getContentList(), new Comparator<Content>() {
                @Override
                public int compare(Content content1, Content content2) {
                    // The comparator splits both names into alternating runs of digits and
                    // non-digits and compares them run by run, so numbers inside names sort by
                    // value.
                    String stringA = content1.getName();
                    String stringB = content2.getName();
                    if (stringB != null && stringA != null) {
                        int aLen = stringA.length();
                        int bLen = stringB.length();
                        int aNum = 0, bNum = 0, diff;
                        char[] tmpNumA;
                        char[] tmpNumB;
                        char chA, chB;
                        // Example: "Track 2" against "Track 10". The first runs "Track " are
                        // equal, then the digit runs 2 and 10 give -1, so "Track 2" sorts first,
                        // where plain string order would put "Track 10" first.
                        while (aNum < aLen && bNum < bLen) {
                            chA = stringA.charAt(aNum);
                            chB = stringB.charAt(bNum);
                            // Each buffer holds a whole name, so a run can never overflow it.
                            // Slots the run doesn't fill stay '\0' and are stripped below.
                            tmpNumA = new char[aLen];
                            tmpNumB = new char[bLen];
                            // collect a run of digits or non-digits from each name
                            for (int i = 0; ; i++) {
                                tmpNumA[i] = chA;
                                if (++aNum >= aLen) {
                                    break;
                                }
                                chA = stringA.charAt(aNum);
                                if (Character.isDigit(chA) != Character.isDigit(tmpNumA[0])) {
                                    break;
                                }
                            }

                            for (int i = 0; ; i++) {
                                tmpNumB[i] = chB;
                                if (++bNum >= bLen) {
                                    break;
                                }
                                chB = stringB.charAt(bNum);
                                if (Character.isDigit(chB) != Character.isDigit(tmpNumB[0])) {
                                    break;
                                }
                            }

                            // Without the '\0' padding, so runs compare by their own text.
                            String tmpNumAString = new String(tmpNumA).replace("\0", "");
                            String tmpNumBString = new String(tmpNumB).replace("\0", "");

                            // Leading zeros are ignored, so "007" equals "7". A digit run of any
                            // length compares by its value.
                            if (Character.isDigit(tmpNumA[0]) && Character.isDigit(tmpNumB[0])) {
                                BigInteger iA = new BigInteger(tmpNumAString);
                                BigInteger iB = new BigInteger(tmpNumBString);

                                diff = iA.compareTo(iB);
                            } else {
                                diff = tmpNumAString.compareTo(tmpNumBString);
                            }
                            if (diff != 0) {
                                return diff;
                            }
                        }
                        // Every compared run was equal but one name ran out first, so the shorter
                        // name sorts first. Example: "a1" against "a1b" returns 2 - 3 = -1.
                        // Likewise "7" against "007" gives 1 - 3 = -2, which puts "7" first even
                        // though the runs are equal.
                        return aLen - bLen;
                    } else {
                        // A null name on either side counts as equal to the other item, so it
                        // keeps no fixed place in the order.
                        return 0;
                    }
                }

                // Returns the leading digits of letters, stopping at the first char that
                // Integer.parseInt rejects. Example: "12ab3" gives "12", and a name starting with
                // a letter gives "".
                private String extractNumberPrefix(String letters) {
                    String prefix = "";
                    for (int i = 0; i < letters.length(); i++) {
                        try {
                            Integer.parseInt(letters.substring(i, i + 1));
                            prefix += letters.substring(i, i + 1);
                        } catch (Exception e) {
                            break;
                        }
                    }
                    return prefix;
                }
            });
        }
        songsList = this.contentCollectionTracks != null ? this.contentCollectionTracks.getContentList() : null;
    }

    @Override
    public int getCount() {
        // Returns 0 with no collection, so the ListView asks for no rows and getView's unguarded
        // access to the collection is never reached.
        int size = 0;
        if (contentCollectionTracks != null) {
            size = contentCollectionTracks.getContentList().size();
        }
        return size;
    }

    public void setSelectedPosition(int selectedPosition, View linearLayoutTracksFormOptionsSelected) {
        this.selectedPosition = selectedPosition;
        this.linearLayoutTracksFormOptionsSelected = linearLayoutTracksFormOptionsSelected;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public Object getItem(int position) {
        return contentCollectionTracks != null ? contentCollectionTracks.getContentList().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so ids don't follow a track when the list is re-sorted.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old listeners, visibilities and X offset. That is why every
        // listener and visibility below is set again on every bind.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.tracks, parent, false);
        }
        final LinearLayout optionsView = (LinearLayout) view.findViewById(R.id.linearLayoutTracksFormOptions);
        LinearLayout trackView = (LinearLayout) view.findViewById(R.id.linearLayoutTrackFormTrack);
        final ImageView imageViewTracksFavorite = (ImageView) view.findViewById(R.id.imageViewTracksFavorite);
        ImageView imageViewTracksAdd = (ImageView) view.findViewById(R.id.imageViewTracksAdd);
        ImageView imageViewTracksRbt = (ImageView) view.findViewById(R.id.imageViewTracksRbt);
        ImageView imageViewTracksShare = (ImageView) view.findViewById(R.id.imageViewTracksShare);
        final ImageView imageViewTracksDownload = (ImageView) view.findViewById(R.id.imageViewTracksDownload);
        TextView artistDetailsItemDetails = (TextView) view.findViewById(R.id.artistDetailsItemDetails);
        imageViewTracksShare.setVisibility(View.VISIBLE);
        artistDetailsItemDetails.setVisibility(View.GONE);
        final Content song = contentCollectionTracks.getContentList().get(position);
        // The download button is shown only when the system configuration enables downloads.
        if (UiEngine.getSystemConfiguration().isDownloadsEnabled()) {
            imageViewTracksDownload.setVisibility(View.VISIBLE);
        } else {
            imageViewTracksDownload.setVisibility(View.GONE);
        }
        imageViewTracksAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, AddPlaylistActivity.class);
                // The Content object itself goes in the intent as an extra, which putExtra only
                // accepts because Content is Serializable or Parcelable.
                intent.putExtra("content", song);
                activity.startActivity(intent);
            }
        });
        UiEngine.handleFavoriteButtonUI(song, R.drawable.track_like, R.drawable.track_like_selected,
                imageViewTracksFavorite);
        if (song.hasRBT()) {
            imageViewTracksRbt.setVisibility(View.VISIBLE);
        } else {
            imageViewTracksRbt.setVisibility(View.GONE);
        }
        imageViewTracksFavorite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UiEngine.handleFavoriteButtonClick(activity, R.drawable.track_like, R.drawable.track_like_selected,
                        song, imageViewTracksFavorite);
            }
        });
        imageViewTracksDownload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserManager.getInstance().downloadContent(song, activity);
            }
        });
        imageViewTracksRbt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UiEngine.rbtClick(song, activity);
            }
        });
        imageViewTracksShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UiEngine.shareButtonClick(activity, song);
            }
        });
        FontUtils.setCustomFont(trackView, UiEngine.Fonts.HELVETICA_NEUE);
        // A new swipe listener is created on each bind. Its overrides forward selection state to
        // the adapter, so every row shares one selected position and one open panel.
        view.setOnTouchListener(new QuickMenuSwipeTouchListener(optionsView, position, listViewSongs, screenWidth) {

            @Override
            public void setSelectedPosition(int selectedPosition, View linearLayoutTracksFormOptionsSelected) {
                SongsAdapter.this.setSelectedPosition(selectedPosition, linearLayoutTracksFormOptionsSelected);
            }

            @Override
            public View getSelectedView() {
                return SongsAdapter.this.linearLayoutTracksFormOptionsSelected;
            }

            @Override
            public int getSelectedPosition() {
                return SongsAdapter.this.selectedPosition;
            }

            @Override
            public void onItemClicked(int position) {
                // Tapping the row whose panel is open does not start playback.
                if (position != SongsAdapter.this.selectedPosition) {
                    activity.getMediaPlayerService().playCollection(position, contentCollectionTracks, collectionName);
                }
            }

        });
        // Example: with screenWidth 1080, every row except the selected one has its panel at x =
        // -1080, off the left edge. The selected row's panel is at 0, covering the track.
        if (selectedPosition == position) {
            optionsView.setX(0);
            linearLayoutTracksFormOptionsSelected = optionsView;
        } else {
            optionsView.setX((-1) * screenWidth);
        }
        TextView artistDetailsItemName = (TextView) trackView.findViewById(R.id.artistDetailsItemName);
        TextView artistDetailsItemRightInfo = (TextView) trackView.findViewById(R.id.artistDetailsItemRightInfo);
        artistDetailsItemName.setText(song.getName());
        artistDetailsItemRightInfo.setText(song.getDurationString());
        // now playing
        boolean playingNow = false;
        // Both songsList and the collection's list are indexed by the same position.
        final Content contentItem = songsList.get(position);
        final LinearLayout nowPlayinglayoutTracks = (LinearLayout) view.findViewById(R.id.nowPlayinglayoutTracks);
        ImageView imageViewTracksNotPlayingIcon = (ImageView) view
                .findViewById(R.id.imageViewTracksNotPlayingIcon);
        // getCode() is dereferenced directly, so every item needs a non-null code. The indicator
        // shows only while the player is actually playing, not while it is paused on this track.
        if (contentItem.getCode().equals(activity.getMediaPlayerService().getCurrentContentId())) {
            if (activity.getMediaPlayerService().isPlaying()) {
                playingNow = true;
            }
        }
        nowPlayinglayoutTracks.setVisibility(playingNow ? View.VISIBLE : View.GONE);
        imageViewTracksNotPlayingIcon.setVisibility(playingNow ? View.GONE : View.VISIBLE);

        return view;
    }
}
