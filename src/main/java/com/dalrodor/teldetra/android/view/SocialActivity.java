package com.dalrodor.teldetra.android.view;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.talravia.teldetra.android.R;

/**
 * Social screen, opened from the side menu. The program holds no data or request for it, so it
 * shows its title only.
 */
public class SocialActivity extends TeldetraBaseActivity {

	private ImageView imageViewSocialBack;

	public SocialActivity() {
		super(R.layout.social);
	}

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {

		findViewById(R.id.layoutMainContainerSocial).setBackgroundDrawable(
				new BitmapDrawable(getResources(), UiEngine.Bitmaps.APP_BACKGROUND));

		imageViewSocialBack = (ImageView) findViewById(R.id.imageViewSocialBack);

		imageViewSocialBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
