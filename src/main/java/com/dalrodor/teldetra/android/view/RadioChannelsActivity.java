package com.dalrodor.teldetra.android.view;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.talravia.teldetra.android.R;

/**
 * Radio screen, opened from the side menu. The program holds no data or request for it, so it
 * shows its title only.
 */
public class RadioChannelsActivity extends TeldetraBaseActivity {

	private ImageView imageViewRadioChannelsBack;

	public RadioChannelsActivity() {
		super(R.layout.radio_channels);
	}

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {

		findViewById(R.id.layoutMainContainerRadioChannels).setBackgroundDrawable(
				new BitmapDrawable(getResources(), UiEngine.Bitmaps.APP_BACKGROUND));

		imageViewRadioChannelsBack = (ImageView) findViewById(R.id.imageViewRadioChannelsBack);

		imageViewRadioChannelsBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
