/*
 * Runs the Google OAuth 2 authorization-code flow inside a WebView. When a loaded page's URL
 * contains "oauth2/approval", it hides the WebView and starts a worker thread. That thread takes
 * the code from the page title, exchanges it for tokens and stores them through AppSettings.
 * Results go back to the main thread through mHandler: on success a toast, SynchronizerService and
 * StartupActivity; on failure a toast and finish.
 */
package jp.ne.tordavel.things.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessTokenRequest;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson.JacksonFactory;

import java.io.IOException;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.AppSettings;
import jp.ne.tordavel.things.com.GDataUtils;
import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.service.SynchronizerService;

public class OAuthActivity extends ThingsBaseActivity {

	private WebView mWebView;
	private WebViewClient mWebViewClient;
	private WebChromeClient mWebChromeClient;
	
	/**
	 * Created on the main thread while the activity is constructed, so runnables posted from the
	 * worker run on the UI thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oauth);

		mWebViewClient = new WebViewClient() {

			@Override
			public void onPageFinished(final WebView view, final String url) {
				super.onPageFinished(view, url);

				if (url.contains("oauth2/approval")) {
					mWebView.setVisibility(View.INVISIBLE);
					// The title is read here on the UI thread, because WebView may only be used on
					// that thread; the worker gets it as a plain string.
					final String title = view.getTitle();
					// The token exchange is blocking network I/O, so it runs off the main thread.
					Thread t = new Thread() {
						@Override
						public void run() {
							doOAuth(title, url);
						}
					};
					t.start();

				}
			}

			private void doOAuth(String title, final String url) {
				// ここではUIはタッチ禁止

				ThingsToDoUtils.log("finished: " + url);

				// 認可コードはページタイトルに入っている
				String[] parts = title.split("code=");
				if (parts.length < 2) { // access denied: the title holds the error
					failed();
					return;
				}
				// Everything after the first "code=" is used; a title "Success code=4/abc" gives
				// "4/abc". Text after a second "code=" would be dropped.
				String authorizationCode = parts[1];

				final NetHttpTransport transport = new NetHttpTransport();
				final JacksonFactory jsonFactory = new JacksonFactory();
				AppSettings settings = new AppSettings(OAuthActivity.this);

				try {
					// トークン取得
					final GoogleAccessTokenRequest.GoogleAuthorizationCodeGrant authRequest = new GoogleAccessTokenRequest.GoogleAuthorizationCodeGrant(
							transport, jsonFactory, GDataUtils.CLIENT_ID,
							GDataUtils.CLIENT_SECRET, authorizationCode, GDataUtils.REDIRECT_URL);
					// Blocks until the token endpoint answers; an IOException goes to failed() and
					// nothing is stored.
					final AccessTokenResponse response = authRequest.execute();

					// トークン保存
					SharedPreferences.Editor editor = settings.edit();
					// "gtasks_token1" holds the access token and "gtasks_token2" the refresh
					// token; commit writes them synchronously on this worker thread.
					editor.putString("gtasks_token1", response.accessToken);
					editor.putString("gtasks_token2", response.refreshToken);
					editor.commit();
					
				} catch (IOException e) {
					failed();
					return;
				}

				// The authorization code itself is stored only after the token exchange succeeds.
				settings.putGtaskToken(authorizationCode);
				
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(OAuthActivity.this, "Authorization succeeded. Synchronizing...", Toast.LENGTH_LONG).show();
						startService(new Intent(OAuthActivity.this, SynchronizerService.class));

						// 最初からやり直し
						final Intent intent = new Intent(OAuthActivity.this,
								StartupActivity.class);
						// Starts StartupActivity again; this activity is not finished on the
						// success path.
						startActivity(intent);
					}
				});

			}

			private void failed() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(OAuthActivity.this, "Authorization failed.", Toast.LENGTH_LONG).show();
						finish();
					}
				});
			}
		};

		mWebChromeClient = new WebChromeClient() {

		};

		mWebView = (WebView) findViewById(R.id.web);
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.setWebChromeClient(mWebChromeClient);
		// The authorization page is loaded with JavaScript enabled.
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Starts the flow; the rest is driven by onPageFinished above.
		mWebView.loadUrl(GDataUtils.getTasksAuthorizationUri());
	}
}
