/*
 * Feeds a list view with album rows. setAlbumCollection takes the collection's list and sorts it
 * newest release year first; getView then reuses or inflates a row and fills in name, year, star
 * rating and cover. A tap on the row opens AlbumActivity with that album. Until setAlbumCollection
 * runs, the adapter reports zero rows.
 */
package com.dalrodor.teldetra.android.view.Adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.model.robbocon.AlbumCollection;
import com.dalrodor.teldetra.android.model.robbocon.AlbumInfo;
import com.dalrodor.teldetra.android.view.AlbumActivity;
import com.dalrodor.teldetra.android.view.TeldetraBaseActivity;
import com.dalrodor.teldetra.android.view.UiEngine;
import com.s2c.android.bitmaploader.ImageConfiguration;
import com.s2c.android.bitmaploader.ImageLoaderManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlbumsAdapter extends BaseAdapter {

	List<AlbumInfo> albumsList;
	TeldetraBaseActivity context;
	ImageConfiguration imageConfiguration;

	private static final Integer VIEW_TYPE_HEADER = 0;

	public AlbumsAdapter(TeldetraBaseActivity context) {
		super();
		this.context = context;
		// getDimension returns pixels as a float. The value is truncated to int and used as both
		// width and height, so covers are requested as squares.
		int imageThumbSize = (int) context.getResources().getDimension(R.dimen.albums_item_album_img_width);
		imageConfiguration = new ImageConfiguration(false, false, imageThumbSize, imageThumbSize, context, R.drawable.place_holder);
	}

	public void setAlbumCollection(AlbumCollection albumCollection) {
		this.albumsList = albumCollection.getAlbumList();
		// albumCollection must not be null. The returned list is sorted in place, so its order
		// changes for every holder of the same list.
		Collections.sort(this.albumsList, COMPARATOR_ALBUMS_YEAR);
	}

	@Override
	public int getCount() {
		// A null list means no collection has been set yet, so the adapter shows an empty list.
		return albumsList != null ? albumsList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return albumsList != null ? albumsList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled view is reused unless its tag equals the header view type; in that case a
		// fresh albums_item row is inflated.
		if ((view == null) || (view.getTag() == VIEW_TYPE_HEADER)) {
			view = LayoutInflater.from(context).inflate(R.layout.albums_item, parent, false);
		}
		LinearLayout linearlayoutAlbumsItemLayoutItem = (LinearLayout) view.findViewById(R.id.linearlayoutAlbumsItemLayoutItem);

		ImageView imageViewAlbumsItemAlbumImage = (ImageView) view.findViewById(R.id.imageViewAlbumsItemAlbumImage);
		TextView textViewAlbumsItemFormAlbumName = (TextView) view.findViewById(R.id.textViewAlbumsItemFormAlbumName);
		TextView textViewAlbumsItemFormAlbumYear = (TextView) view.findViewById(R.id.textViewAlbumsItemFormAlbumYear);
		// set font

		textViewAlbumsItemFormAlbumName.setTypeface(UiEngine.Fonts.HELVETICA_NEUE);
		textViewAlbumsItemFormAlbumYear.setTypeface(UiEngine.Fonts.HELVETICA_NEUE_LIGHT);

		// rating
		ImageView imageViewAlbumsItemstar1 = (ImageView) view.findViewById(R.id.imageViewAlbumsItemstar1);
		ImageView imageViewAlbumsItemstar2 = (ImageView) view.findViewById(R.id.imageViewAlbumsItemstar2);
		ImageView imageViewAlbumsItemstar3 = (ImageView) view.findViewById(R.id.imageViewAlbumsItemstar3);
		ImageView imageViewAlbumsItemstar4 = (ImageView) view.findViewById(R.id.imageViewAlbumsItemstar4);
		ImageView imageViewAlbumsItemstar5 = (ImageView) view.findViewById(R.id.imageViewAlbumsItemstar5);
		// The five stars are passed in order to AlbumActivity's shared helper, which sets how they
		// look for this album's rating.
		AlbumActivity.handleRatingAppearance(albumsList.get(position).getRating(), imageViewAlbumsItemstar1, imageViewAlbumsItemstar2,
				imageViewAlbumsItemstar3, imageViewAlbumsItemstar4, imageViewAlbumsItemstar5);

		textViewAlbumsItemFormAlbumYear.setText(albumsList.get(position).getReleaseYear());
		textViewAlbumsItemFormAlbumName.setText(albumsList.get(position).getName());

		ImageLoaderManager.loadAlbumCover(albumsList.get(position), imageViewAlbumsItemAlbumImage, imageConfiguration);

		// The listener is rebuilt on every bind, so a recycled row always opens the album for its
		// current position. putExtra needs AlbumInfo to be Serializable or Parcelable.
		linearlayoutAlbumsItemLayoutItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AlbumActivity.class);
				intent.putExtra("AlbumInfo", albumsList.get(position));
				context.startActivity(intent);

			}
		});

		return view;
	}

	private Comparator<AlbumInfo> COMPARATOR_ALBUMS_YEAR = new Comparator<AlbumInfo>() {

		// Note: this comparator imposes orderings that are inconsistent with
		// equals.
		public int compare(AlbumInfo object1, AlbumInfo object2) {
			// Arguments are compared in reverse, giving descending order: with years 2010 and
			// 2015, the 2015 album sorts first.
			return (object2.getReleaseYear().compareTo(object1.getReleaseYear()));
		}
	};

}
