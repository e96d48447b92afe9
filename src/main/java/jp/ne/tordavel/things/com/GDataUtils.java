package jp.ne.tordavel.things.com;

import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAuthorizationRequestUrl;

/**
 * Google Tasks の OAuth2 設定.
 */
public class GDataUtils {

	/** OAuth2 client id (placeholder: put the app's registered id here) */
	public static final String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";

	/** OAuth2 client secret (placeholder) */
	public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

	/** installed app: the code is shown in the approval page's title */
	public static final String REDIRECT_URL = "urn:ietf:wg:oauth:2.0:oob";

	private static final String TASKS_SCOPE = "https://www.googleapis.com/auth/tasks";

	/**
	 * Google Tasks の認可ページの URL を返します。
	 */
	public static String getTasksAuthorizationUri() {
		return new GoogleAuthorizationRequestUrl(CLIENT_ID, REDIRECT_URL, TASKS_SCOPE).build();
	}
}
