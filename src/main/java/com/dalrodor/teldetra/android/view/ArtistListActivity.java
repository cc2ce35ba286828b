/*
 * Shows the artists layout over the shared app background, with a back image that closes the
 * screen; nothing else is wired up.
 */
package com.dalrodor.teldetra.android.view;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.talravia.teldetra.android.R;

/**
 * Artists screen, opened from the side menu. The program holds no data or request for it, so it
 * shows its title only.
 */
public class ArtistListActivity extends TeldetraBaseActivity {

	private ImageView imageViewArtistListBack;

	public ArtistListActivity() {
		super(R.layout.artist_list);
	}

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {

		// The shared bitmap is wrapped in a new BitmapDrawable, so screens share the pixels but
		// each owns its drawable.
		findViewById(R.id.layoutMainContainerArtistList).setBackgroundDrawable(
				new BitmapDrawable(getResources(), UiEngine.Bitmaps.APP_BACKGROUND));

		imageViewArtistListBack = (ImageView) findViewById(R.id.imageViewArtistListBack);

		imageViewArtistListBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back only finishes this activity, so the screen underneath shows again.
				finish();
			}
		});
	}
}
