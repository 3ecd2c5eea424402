package be.fennetia.diamondloupe;

/**
 * Endpoint paths, account settings and service identifiers, plus a helper that can redirect
 * absolute server URLs to a base chosen at run time.
 */
public class Constants {

	/**
	 * A server URL as the code gives it, or, when system property "diamondloupe.portal" holds a
	 * base URL (e.g. http://127.0.0.1:8080/, the portal stand-in), that base plus the URL's path.
	 */
	public static String portalUrl(String url) {
		String base = System.getProperty("diamondloupe.portal");
		// The pattern removes the scheme, the host and the slash after it, so a login URL becomes
		// the base followed by "api/user/login/". Relative paths such as WS_ENTITIES_URL do not
		// match and are appended unchanged.
		return base == null ? url : base + url.replaceFirst("^https?://[^/]+/", "");
	}

	public static final String WS_LOGIN_URL = "https://news-portal.example/api/user/login/";
	public static final String WS_ENTITIES_URL= "api/entity_node/";
	public static final String WS_VIEWS_URL= "api/views/";
	public static final String WS_TAGS_URL = "api/entity_taxonomy_term?parameters[vid]=3";
	public static final String WS_CATEGORIES_URL = "api/entity_taxonomy_term?parameters[vid]=2";

	public static final String BASIC_AUTH_USER = "";
	public static final String BASIC_AUTH_PWD = "";

	public static final String ACCOUNT = "api";
	public static final String ACCOUNT_PASS = "YOUR_ACCOUNT_PASSWORD";
	public static final String ACCOUNT_TYPE = "diamondloupe.fennetia.be";

	public static final String GA_TRACKING_ID = "YOUR_GA_TRACKING_ID";

	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String WS_PUSH_REGISTER_DEVICE = "https://news-portal.example/push_notifications/";
	public static final String WS_PUSH_UNREGISTER_DEVICE = "https://news-portal.example/";
	public static final String WS_SUGGEST_ARTICLE_URL = "https://news-portal.example/api/suggest-an-article/";

}
