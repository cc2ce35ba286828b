/*
 * Reads the cached Home category collection from CachingManager, keeps the categories whose item
 * type is RADIO and lists each one with a name and an image. A tap starts a
 * DownloadCollectionOperation for that channel, with this activity as its observer.
 * handleRequestFinished recognizes the reply by its request id, a CategoryInfo, and hands that id
 * and the downloaded collection to PlayerManager.playRadioChannel. Nothing is downloaded when the
 * screen opens; if the cache holds no category collection, the list stays empty.
 */
package com.dalrodor.teldetra.android.view;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.backend.robocon.DownloadCollectionOperation;
import com.dalrodor.teldetra.android.controller.managers.CachingManager;
import com.dalrodor.teldetra.android.controller.player.PlayerManager;
import com.dalrodor.teldetra.android.model.robbocon.CategoryCollection;
import com.dalrodor.teldetra.android.model.robbocon.CategoryInfo;
import com.dalrodor.teldetra.android.model.robbocon.CollectionCachingInfo;
import com.dalrodor.teldetra.android.model.robbocon.ContentCollection;
import com.dalrodor.teldetra.android.model.robbocon.HomeCollectionInfo;
import com.s2c.android.bitmaploader.ImageConfiguration;
import com.s2c.android.bitmaploader.ImageLoaderManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Radio screen, opened from the side menu: the radio channels of the category list that the
 * startup downloaded. A tap loads the channel's songs as Home loads a category and plays them as
 * a radio.
 */
public class RadioChannelsActivity extends TeldetraBaseActivity {

	private ImageView imageViewRadioChannelsBack;
	private ListView listViewRadioChannels;

	public RadioChannelsActivity() {
		super(R.layout.radio_channels);
	}

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {

		findViewById(R.id.layoutMainContainerRadioChannels).setBackgroundDrawable(
				new BitmapDrawable(getResources(), UiEngine.Bitmaps.APP_BACKGROUND));

		imageViewRadioChannelsBack = (ImageView) findViewById(R.id.imageViewRadioChannelsBack);
		listViewRadioChannels = (ListView) findViewById(R.id.listViewRadioChannels);

		imageViewRadioChannelsBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		List<CategoryInfo> radioChannels = new ArrayList<CategoryInfo>();
		// Read from the cache only; null leaves radioChannels empty and the list blank.
		CategoryCollection categories = (CategoryCollection) CachingManager.getInstance().loadCollection(
				new CollectionCachingInfo(CategoryCollection.class, new HomeCollectionInfo()));
		if (categories != null) {
			for (CategoryInfo category : categories.getCategoryList()) {
				if (category.getItemsType() == CategoryInfo.ItemType.RADIO) {
					radioChannels.add(category);
				}
			}
		}

		// One configuration is built per screen and captured by the adapter, so every row loads
		// its image at the same square size from the dimension resource.
		int imageSize = getResources().getDimensionPixelSize(R.dimen.radio_channel_image_size);
		final ImageConfiguration imageConfiguration = new ImageConfiguration(false, false, imageSize, imageSize,
				getApplicationContext(), R.drawable.place_holder);
		// getView is overridden, so ArrayAdapter's default text binding is skipped and the layout
		// id is used only through the inflate below.
		listViewRadioChannels.setAdapter(new ArrayAdapter<CategoryInfo>(this, R.layout.radio_channel_item, radioChannels) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused, and the name and image are set again for every
				// position, so a recycled row does not keep the previous channel's name.
				View row = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.radio_channel_item, parent, false);
				((TextView) row.findViewById(R.id.textViewRadioChannelName)).setText(getItem(position).getName());
				ImageLoaderManager.loadRadioImage(getItem(position),
						(ImageView) row.findViewById(R.id.imageViewRadioChannel), imageConfiguration);
				return row;
			}
		});

		listViewRadioChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition returns the adapter's CategoryInfo for that row, so no
				// separate list field is needed.
				CategoryInfo radio = (CategoryInfo) parent.getItemAtPosition(position);
				DownloadCollectionOperation operation = new DownloadCollectionOperation(radio, RadioChannelsActivity.this,
						new CollectionCachingInfo(radio.getItemsCollectionClass(), radio, 24));
				// Registered before execute so the result cannot be missed.
				operation.addRequestObserver(RadioChannelsActivity.this);
				operation.execute();
			}
		});
	}

	@Override
	public void handleRequestFinished(Object requestId, Throwable error, Object resultObject) {
		// Each tap starts its own operation, so every successful reply with a CategoryInfo id
		// starts playback; errors and other ids go to the base class.
		if (error == null && requestId instanceof CategoryInfo) {
			PlayerManager.getInstance().playRadioChannel((CategoryInfo) requestId, (ContentCollection) resultObject);
		} else {
			super.handleRequestFinished(requestId, error, resultObject);
		}
	}
}
