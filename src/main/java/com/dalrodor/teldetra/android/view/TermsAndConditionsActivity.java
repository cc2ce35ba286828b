/*
 * Renders the terms stored in UserManager as HTML in a text view with a back button; the text is
 * read once, when the screen is created.
 */
package com.dalrodor.teldetra.android.view;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.TermsAndConditions;

/**
 * Shows the terms and conditions that AuthenticateUserOperation saved at login, opened from the
 * link in LoginOptionsActivity's terms dialog.
 */
public class TermsAndConditionsActivity extends TeldetraBaseActivity {

	private ImageView imageViewTermsAndConditionsBack;
	private TextView textViewTermsAndConditionsContent;

	public TermsAndConditionsActivity() {
		super(R.layout.terms_and_conditions, false);
	}

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {

		findViewById(R.id.layoutMainContainerTermsAndConditions).setBackgroundDrawable(
				new BitmapDrawable(getResources(), UiEngine.Bitmaps.APP_BACKGROUND));

		imageViewTermsAndConditionsBack = (ImageView) findViewById(R.id.imageViewTermsAndConditionsBack);
		textViewTermsAndConditionsContent = (TextView) findViewById(R.id.textViewTermsAndConditionsContent);

		// The terms are saved only for a user who must accept them; otherwise the text stays empty.
		TermsAndConditions termsAndConditions = UserManager.getInstance().getTermsAndConditions();
		if (termsAndConditions != null) {
			// Html.fromHtml turns the stored markup into styled text, so tags show as formatting
			// rather than raw text.
			textViewTermsAndConditionsContent.setText(Html.fromHtml(termsAndConditions.getHtmlContent()));
		}

		imageViewTermsAndConditionsBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only closes; nothing is accepted or recorded on this screen.
				finish();
			}
		});
	}
}
