package com.zalnomex.facecall;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnomex.facecall.controller.ContactWebsiteQuery;

/**
 * The web tab of a company card: shows the company's page. The arguments are the card-back extras;
 * "web_page" is the URL, or "loader" when the URL is the contact's Website row.
 */
public class CardBackFCCWebFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private WebView mWebView;

	public static CardBackFCCWebFragment newInstance(Bundle bundle) {
		CardBackFCCWebFragment fragment = new CardBackFCCWebFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	// Empty constructor, used when the pager restores the fragment
	public CardBackFCCWebFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mWebView = new WebView(getActivity());
		// Links open inside the tab rather than in a browser.
		mWebView.setWebViewClient(new WebViewClient());
		return mWebView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String webPage = getArguments().getString("web_page");
		if ("loader".equals(webPage)) {
			getLoaderManager().initLoader(ContactWebsiteQuery.QUERY_ID, null, this);
		} else {
			mWebView.loadUrl(webPage);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The contact's data rows, reached like its phone rows in PictureZoomActivity.
		Uri uri = Uri.withAppendedPath(Contacts.getLookupUri(
				getArguments().getLong("contactID"), getArguments().getString("lookupKey")),
				Contacts.Data.CONTENT_DIRECTORY);
		return new CursorLoader(getActivity(), uri, ContactWebsiteQuery.PROJECTION,
				ContactWebsiteQuery.SELECTION, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The first Website row is the company's page; without one the tab stays blank.
		if (data != null && data.moveToFirst()) {
			mWebView.loadUrl(data.getString(ContactWebsiteQuery.URL));
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
