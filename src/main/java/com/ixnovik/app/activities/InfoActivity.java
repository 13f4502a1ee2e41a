/*
 * Shows a restaurant's contact details and attributes, plus one ad campaign banner picked at
 * random. onCreate reads the restaurant id, logs a view event, loads the contact record and fills
 * each row through bindInfoRow. The website and email rows open external apps through the intent
 * handlers. Attribute rows turn id lists into text with joinMappedValues and the lookup tables.
 * popupReceiver is registered in onCreate and unregistered in onDestroy, so the two calls must
 * stay paired.
 */
package com.ixnovik.app.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixnovik.app.R;
import com.ixnovik.app.activities.abstracts.AlamesaActivity;
import com.ixnovik.app.database.Campaign;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.database.LookupTables;
import com.ixnovik.app.database.RestaurantDatabase;
import com.ixnovik.app.database.SearchFilters;
import com.ixnovik.app.util.AppUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class InfoActivity extends AlamesaActivity
{
	//region Variables
	int restaurantId;
	//endregion

	//region About Activity Lifecycle
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // The field is fetched here only if it is still null, so an instance that is already set
        // is kept.
        if (analytics == null)
            analytics = FirebaseAnalytics.getInstance(this);

		setupLayout(false, false, R.layout.info_activity, -1);
		toolbar.hideAllButtons();
		toolbar.showView(toolbar.backNavIcon);
		toolbar.setBackListener();

		toolbar.title.setText(R.string.moreinformation_toolbar_title);
		toolbar.showView(toolbar.title);

		// getExtras() is dereferenced directly, so the launching intent must carry extras; if the
		// key is absent, getInt yields 0.
		restaurantId = getIntent().getExtras().getInt("restaurantId");

        Bundle bundle = new Bundle();
        bundle.putInt("restaurant_id", restaurantId);
        bundle.putString("action", "show_info");
        if (analytics != null)
            analytics.logEvent("restaurant", bundle);

		// The email and groupName fields are dereferenced below with isEmpty(), so the record must
		// supply non-null strings.
		SearchFilters contact = RestaurantDatabase.getRestaurantContact(restaurantId);

		// The same action string is passed to AppUtils.openByType when the campaign is clicked.
		LocalBroadcastManager.getInstance(this).registerReceiver(popupReceiver, new IntentFilter("show_tip_broadcast_info"));

		View webSite = findViewById(R.id.restaurant_more_info_website);
		// The website row is always shown, even with no URL, unlike the email and group rows,
		// which hide when their text is empty.
		bindInfoRow(R.id.restaurant_more_info_website, getString(R.string.moreinformation_website_title), contact.website, "", true, true, false, true);
		webSite.setOnClickListener(v -> openWebsite(contact, v));

		bindInfoRow(R.id.restaurant_more_info_mail, getString(R.string.moreinformation_email_title), contact.email, "", !contact.email.isEmpty(), true, false, true);
		findViewById(R.id.restaurant_more_info_mail).setOnClickListener(v -> sendEmail(contact, v));

		// These rows stay visible even when an id list is empty; they then show an empty string.
		bindInfoRow(R.id.restaurant_more_info_servicetype, getString(R.string.moreinformation_servicetype_title), joinMappedValues(contact.serviceTypeIds, LookupTables.serviceTypes), "", true, true, false, false);
		bindInfoRow(R.id.restaurant_more_info_details, getString(R.string.moreinformation_details_title), joinMappedValues(contact.placeOptionIds, LookupTables.placeOptions), "", true, true, false, false);
		bindInfoRow(R.id.restaurant_more_info_paymentoptions, getString(R.string.moreinformation_payment_options), joinMappedValues(contact.paymentTypeIds, LookupTables.paymentOptions), "", true, true, false, false);
		bindInfoRow(R.id.restaurant_more_info_group, getString(R.string.moreinformation_group_title), contact.groupName, "", !contact.groupName.isEmpty(), false, false, true);

		// This fixed row is shown only when debug mode is on and is hidden otherwise.
		bindInfoRow(R.id.restaurant_more_info_chef, "CHEF", "Mario Ortega Ruiz", "ASOCIACIÓN CULINARIA DE CUBA", AppPreferences.isDebugMode(), false, false, false);

		// Ad
		View campaignView = findViewById(R.id.campaign_item);
		ImageView campaignImage = findViewById(R.id.campaign_image);
		int loadHeight, loadWidth;
		loadHeight = getResources().getDimensionPixelSize(R.dimen.discover_image_height);
		// The banner is sized to the full screen width and the fixed discover image height.
		loadWidth = getResources().getDisplayMetrics().widthPixels;

		List<Campaign> campaigns = RestaurantDatabase.getCampaigns();
		if (campaigns.size() > 0) {
			// The list from getCampaigns is shuffled in place, so get(0) is a random campaign each
			// time the screen opens.
			Collections.shuffle(campaigns);
			Campaign ad = campaigns.get(0);
            Bundle campaignBundle = new Bundle();
            campaignBundle.putInt("campaign_id", ad.getCampaignId());
            campaignBundle.putInt("banner_id", ad.getBannerId());
            campaignBundle.putString("screen", "restaurant_info");
            campaignBundle.putString("action", "show");
            if (analytics != null)
                analytics.logEvent("adv_campaign", campaignBundle);

			String bannerUri = String.format("alm://campaign/%s", ad.getBannerId());
            RequestCreator request = Picasso.get().load(bannerUri);
            request.placeholder(R.drawable.discover_bg);
            request.resize(loadWidth, loadHeight);
            request.centerCrop();
            // With onlyScaleDown, images smaller than the target are not enlarged.
            request.onlyScaleDown();
            request.into(campaignImage);

			// The click handler keeps this same bundle, and trackCampaignClick changes its action
			// in place.
			campaignImage.setOnClickListener(v -> trackCampaignClick(campaignBundle, ad, v));
			campaignView.setVisibility(View.VISIBLE);
		} else {
			campaignView.setVisibility(View.GONE);
		}
	}

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before super.onDestroy(), which mirrors the registration
        // made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(popupReceiver);
        super.onDestroy();
    }

    //endregion

	//region Intent Handlers
	private void openWebsite(SearchFilters contact, View v)
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse(contact.website));
		startActivity(browserIntent);
	}

	private void sendEmail(SearchFilters contact, View v)
	{
		Intent send = new Intent(Intent.ACTION_SENDTO);
		Uri data = Uri.parse("mailto:");
		send.setData(data);
		// EXTRA_EMAIL needs a String array, so the single recipient is wrapped in one.
		send.putExtra(Intent.EXTRA_EMAIL, new String[]{contact.recipient});
		send.putExtra(Intent.EXTRA_CC, contact.ccRecipients);
		send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.moreinformation_mail_subject));
		send.putExtra(Intent.EXTRA_TEXT, getString(R.string.moreinformation_mail_body));
		startActivity(Intent.createChooser(send, getString(R.string.moreinformation_mail_intent_title)));
	}
	//endregion

	//region Individual
	public void bindInfoRow(int resource, String title, String content, String rightNote, boolean visible, boolean split, boolean displayLogo, boolean theme)
	{
		View infoView = findViewById(resource);
		// A visible row is never set to VISIBLE here, so it relies on the visibility given in the
		// layout.
		if (visible)
		{
			TextView contentTextView = infoView.findViewById(R.id.info_content_tv);
			contentTextView.setText(content);
			if (theme)
				contentTextView.setTextColor(getResources().getColor(R.color.alamesa_offers_title_text));

			TextView titleTextView = infoView.findViewById(R.id.info_title_tv);
			titleTextView.setText(title);

			TextView rightNoteView = infoView.findViewById(R.id.info_right_note_tv);
			rightNoteView.setText(rightNote);

			infoView.findViewById(R.id.bottom_line).setVisibility(split ? View.VISIBLE : View.GONE);
			// The logo uses INVISIBLE, so its space stays reserved, while the bottom line uses
			// GONE and gives up its space.
			infoView.findViewById(R.id.restaurant_item_logo).setVisibility(displayLogo ? View.VISIBLE:View.INVISIBLE);
		}
		else
		{
			infoView.setVisibility(View.GONE);
		}
	}
	//endregion

	//region Private Helpers
	private String joinMappedValues(ArrayList<Integer> ids, HashMap<Integer, String> map) {
		// Each id is looked up and the names are joined with ", ". For example, ids [2, 5] with
		// the map {2:"Bar", 5:"Grill"} give "Bar, Grill". An id missing from the map appends
		// "null", and an empty list returns "".
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			result.append(map.get(ids.get(i)));
			if (i < ids.size() - 1)
				result.append(", ");
		}
		return result.toString();
	}

    private void trackCampaignClick(Bundle bundle, Campaign entity, View v) {
        // The show bundle is overwritten in place, so every later click also logs "click".
        bundle.putString("action", "click");
        if (analytics != null)
            analytics.logEvent("adv_campaign", bundle);
        AppUtils.openByType(InfoActivity.this, getResources(), entity.getType(), entity.getValue(), "show_tip_broadcast_info");
    }
}
//endregion
