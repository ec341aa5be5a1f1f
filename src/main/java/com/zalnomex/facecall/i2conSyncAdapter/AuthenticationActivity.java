package com.zalnomex.facecall.i2conSyncAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnomex.facecall.R;
import com.zalnomex.facecall.bitmap.util.Utils;

/**
 * Web login screen. On success it returns the session cookie under AUTH_RESULT_COOKIE with
 * AUTH_RESULT_OK_CODE.
 */
public class AuthenticationActivity extends Activity {
	
	public static final String AUTH_RESULT_COOKIE = "Cookie";
	/**
	 * Custom result codes, distinct from RESULT_OK (-1) and RESULT_CANCELED (0). Callers must
	 * compare against these.
	 */
	public static final int AUTH_REQUEST_CODE = 666;
	public static final int AUTH_RESULT_OK_CODE = 669;
	public static final int AUTH_RESULT_ERR_CODE = 700;

	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authentication);
		webView = (WebView) findViewById(R.id.webView1);
		
		/*
		 * check if external connection is available
		 * othereise fail the operation by returning authentication error
		 * and finishing right away
		 */
		if (NetworkUtilities.checkConnection(this) == false) {
			// Fails fast without a connection, so the login page is never loaded.
			setResult(AUTH_RESULT_ERR_CODE);
			finish();
			return;
		} // end if no external connection conditional

		/*
		 * there is an external connection
		 * let's go ahead with the authentication and activity
		 */
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new MyWebViewClient(this));
		webView.setWebChromeClient(new WebChromeClient());
		webView.loadUrl(NetworkUtilities.AUTH_URI);
						
	} // end onCreate

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No options menu is shown.
		return false;
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

	/*
	 * AuthenticationActivity.MyWebViewClient
	 * 
	 * Handle web navigation to set URL and collecting cookie
	 */
	private class MyWebViewClient extends WebViewClient {
		private Context mContext;

		public MyWebViewClient(Context c) {
			mContext = c;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// Returning false lets the WebView follow every navigation and redirect itself, so
			// onPageFinished sees the final URL.
			return false;
		}

		@SuppressLint("NewApi") 
		@Override
		public void onPageFinished(WebView webView, String url) {    

			/*
			 * if final URL is the authentication page get Cookie from CookieManager
			 */
			if (url.equalsIgnoreCase(NetworkUtilities.AUTH_URI)) {
				CookieManager cookieManager = CookieManager.getInstance();
				String cookieValue = cookieManager.getCookie(NetworkUtilities.AUTH_URI);
				if (!TextUtils.isEmpty(cookieValue)) {
					// The cookie is already copied into the result, so cache and cookies can be
					// wiped and the next login starts fresh.
					webView.clearCache(true);
					Intent intent = new Intent();
					intent.putExtra(AUTH_RESULT_COOKIE, cookieValue);
					setResult(AUTH_RESULT_OK_CODE, intent);
					
					// From Lollipop on, cookie removal is asynchronous, so finish() waits in the
					// callback until removal is done.
					if (Utils.hasLOLLIPOP()) {
						cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
						    @Override
						    public void onReceiveValue(Boolean value) {
						      finish();
						    }
						});						
					}
					else {
						cookieManager.removeAllCookie();
						finish();
					}
				}
			}
		} // end onPageFinished

        /**
         * Load errors are ignored. The screen stays open, and backing out gives the caller
         * RESULT_CANCELED.
         */
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        } // end onReceivedError

	} // end class AuthenticationActivity.MyWebViewClient

} // end class AuthenticationActivity
