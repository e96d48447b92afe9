package jp.ne.tordavel.things.com;

/** SKELETON */
public class GDataUtils {
	public static final String CLIENT_ID = "";
	public static final String CLIENT_SECRET = "";
	public static final String REDIRECT_URL = "";

	public static String getTasksAuthorizationUri() {
		return "";
	}
}
