/*
 * Shows only its layout and a back button, drawn over Home's blurred screenshot when HomeActivity
 * left one in its static field.
 */
package com.dalrodor.teldetra.android.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.talravia.teldetra.android.R;

/**
 * Search screen, opened from HomeActivity. The program holds no search data or request, so it
 * shows its title only, over the blurred screenshot of Home when HomeActivity made one.
 */
public class SearchActivity extends TeldetraBaseActivity {

	private ImageView imageViewSearchBack;

	public SearchActivity() {
		super(R.layout.search, false);
	}

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {

		// HomeActivity.openSearch sets the blurred screenshot just before it opens this screen.
		if (HomeActivity.bitmapDrawableHomeBlurred != null) {
			// The static drawable object itself is used, so it is always the one HomeActivity set
			// last; without one, the layout keeps its own background.
			findViewById(R.id.layoutMainContainerSearch).setBackgroundDrawable(HomeActivity.bitmapDrawableHomeBlurred);
		}

		imageViewSearchBack = (ImageView) findViewById(R.id.imageViewSearchBack);

		imageViewSearchBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
