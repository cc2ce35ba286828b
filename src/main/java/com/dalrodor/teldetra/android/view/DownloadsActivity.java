/*
 * Builds a two-line list of content name and artist from UserManager's download list. The Content
 * objects are kept in a field in the same order as the rows, so a row position maps straight back
 * to its content. showDownloads rebuilds the field and the adapter together, once on create and
 * again after every long-press removal, so they never drift apart. A tap copies the whole current
 * list into a new ContentCollection and asks the player to start at the tapped index.
 */
package com.dalrodor.teldetra.android.view;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.robbocon.Content;
import com.dalrodor.teldetra.android.model.robbocon.ContentCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The contents in UserManager's download list, whatever their download status. A tap plays the
 * list from that content (PlayerManager plays the downloaded file when there is one); a long press
 * removes the content from the downloads.
 */
public class DownloadsActivity extends TeldetraBaseActivity {

	private ImageView imageViewDownloadsBack;
	private ListView listViewDownloads;

	/**
	 * In the order of the rows of listViewDownloads.
	 */
	private List<Content> downloads;

	public DownloadsActivity() {
		super(R.layout.downloads);
	}

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {

		findViewById(R.id.layoutMainContainerDownloads).setBackgroundDrawable(
				new BitmapDrawable(getResources(), UiEngine.Bitmaps.APP_BACKGROUND));

		imageViewDownloadsBack = (ImageView) findViewById(R.id.imageViewDownloadsBack);
		listViewDownloads = (ListView) findViewById(R.id.listViewDownloads);

		showDownloads();

		imageViewDownloadsBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listViewDownloads.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContentCollection collection = new ContentCollection();
				// The whole list is copied, not just the tapped item, so next and previous walk
				// the downloads in row order; position indexes this copy because it matches the
				// rows.
				collection.getContentList().addAll(downloads);
				getMediaPlayerService().playCollection(position, collection, getString(R.string.menu_downloads));
			}
		});

		listViewDownloads.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Removal goes by content code, not position, and the list is then reloaded rather
				// than patched, so rows and downloads stay aligned.
				UserManager.getInstance().deleteContentFromDownloads(downloads.get(position).getCode());
				Toast.makeText(DownloadsActivity.this, R.string.downloads_removed, Toast.LENGTH_SHORT).show();
				showDownloads();
				// Returning true consumes the long press, so the item click listener does not also
				// fire and start playback.
				return true;
			}
		});
	}

	private void showDownloads() {
		// The field is replaced before the adapter is set, so the listeners always index the list
		// the current rows were built from.
		downloads = UserManager.getInstance().getListDownloadedContents(false);

		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Content content : downloads) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("name", content.getName());
			row.put("artist", content.getArtist().getName());
			rows.add(row);
		}
		// simple_list_item_2 shows "name" in text1 and "artist" in text2, matched by index across
		// the two arrays.
		listViewDownloads.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "name", "artist" }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}
}
