/*
 * Fetches articles, categories, tags and sources over HTTP GET, building each query on a base URL
 * from UriUtils and sending the stored auth token as an X-CSRF-Token header. JSON bodies are
 * parsed by one shared Gson whose Date adapter reads Unix seconds. Each fetch returns a
 * WebServiceResponse that carries the HTTP status, and it sets data only on 200 when parsing gives
 * a non-null list. A 403 is thrown as ForbiddenException, any other status returns the response
 * without data, and an IOException returns null. The three article query builders all send their
 * request through getArticles.
 */
package be.fennetia.diamondloupe.ws;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import be.fennetia.diamondloupe.Constants;
import be.fennetia.diamondloupe.R;
import be.fennetia.diamondloupe.model.Article;
import be.fennetia.diamondloupe.model.Category;
import be.fennetia.diamondloupe.model.Source;
import be.fennetia.diamondloupe.model.Tag;
import be.fennetia.diamondloupe.sync.SyncAdapter;
import be.fennetia.diamondloupe.util.SharedPreferencesController;
import be.fennetia.diamondloupe.util.UriUtils;
import be.fennetia.diamondloupe.ws.exception.ForbiddenException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ArticlesWebService {
	private final Context context;
	/**
	 * Built once in the static block and shared by every instance.
	 */
	private static final Gson gson;
	static {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
			@Override
			public Date deserialize(JsonElement json, Type typeOfT,
					JsonDeserializationContext context) throws JsonParseException {
				// Timestamps come as seconds since the epoch; e.g. 1500 becomes a Date of 1500000
				// ms, and the multiply runs on a long so it cannot overflow an int.
				return new Date(json.getAsJsonPrimitive().getAsLong() * 1000);
			}
		});
		gson = gsonBuilder.create();
	}

	public ArticlesWebService(final Context context) {
		this.context = context;
	}

	/**
	 * Calls the ws to get a single article by its nid
	 * @param articleId
	 * @return
	 * @throws ForbiddenException
	 * @throws Exception
	 */
	public WebServiceResponse<List<Article>> getArticleById(String articleId)
			throws ForbiddenException, Exception{
		Log.e("ArticlesWebService", "getArticleById " + articleId);
		Uri uri = UriUtils.generateUri(context, Constants.WS_VIEWS_URL);
		Uri.Builder builder = uri.buildUpon();
		builder.appendPath("articles");
		// Filters the articles view on a single node id; the result is still a list.
		builder.appendQueryParameter("nid", articleId);
		uri = builder.build();

		return getArticles(uri);
	}

	/**
	 * Retrieves articles changed since the last sync for the active categories
	 *
	 * @param activeCategoryIds the categories to retrieve articles for
	 * @param reloadType for a category change, all articles are retrieved regardless of the last
	 *                   sync
	 * @return list of articles
	 */
	public WebServiceResponse<List<Article>> getArticlesSync(ArrayList<String> activeCategoryIds, int reloadType)
			throws ForbiddenException, Exception {
		Uri uri = UriUtils.generateUri(context, Constants.WS_VIEWS_URL);
		Uri.Builder builder = uri.buildUpon();
		builder.appendPath("articles");
		// One sync fetches at most 63 articles.
		builder.appendQueryParameter("limit", "63");

		for (String categoryId : activeCategoryIds) {
			// Repeats the bracketed name once per category so the server gets a list; an empty
			// list adds no category filter.
			builder.appendQueryParameter("field_category_tid[]", categoryId);
		}

		// Sorting by change time, newest first, means a truncated sync keeps the most recently
		// changed articles.
		builder.appendQueryParameter("sort_by", "changed");
		builder.appendQueryParameter("sort_order", "DESC");

		// A category change keeps the lower bound at epoch 0, so every article matches. Otherwise the
		// stored last sync is multiplied by 1000L as a long to get milliseconds without int
		// overflow.
		long lastSyncArticles = 0;
		if(reloadType != SyncAdapter.RELOAD_TYPE_CATEGORY_CHANGE) {
			lastSyncArticles = SharedPreferencesController
					.getLastSyncArticles(context) * 1000L;
		} 

		// One formatter serves both bounds, so since[min] and since[max] use the same pattern and
		// zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("CET")); // GMT is one hour behind
		builder.appendQueryParameter("since[min]",
				sdf.format(new Date(lastSyncArticles)));
		
		// The upper bound is the device's current time plus one day, formatted in the same zone as
		// the lower bound.
		Calendar now = Calendar.getInstance();
        now.add(Calendar.DAY_OF_MONTH, 1);
		
		builder.appendQueryParameter("since[max]", sdf.format(now.getTime()));

		uri = builder.build();
		return getArticles(uri);
	}

	/**
	 * Retrieves a page of archived articles matching the given filters,
	 * null filters are left out
	 *
	 * @return list of articles
	 */
	public WebServiceResponse<List<Article>> getArticlesArchive(String keyword, String categoryId, String tagId,
			String fromDate, String untilDate, String offset)
			throws ForbiddenException, Exception {
		Uri uri = UriUtils.generateUri(context, Constants.WS_VIEWS_URL);
		Uri.Builder builder = uri.buildUpon();
		builder.appendPath("articles");
		// The archive is paged 20 articles at a time, with the offset parameter picking the page.
		builder.appendQueryParameter("limit",
				"20");

		// Each filter is appended only when non-null, and date strings are passed through as
		// given, unlike the formatted bounds in getArticlesSync.
		if (keyword != null) {
			builder.appendQueryParameter("keys", keyword);
		}
		if (categoryId != null) {
			builder.appendQueryParameter("field_category_tid[]", categoryId);
		}
		if (tagId != null) {
			builder.appendQueryParameter("field_tags_tid[]", tagId);
		}
		if (fromDate != null) {
			builder.appendQueryParameter("since[min]", fromDate);
		}
		if (untilDate != null) {
			builder.appendQueryParameter("since[max]", untilDate);
		}
		if (offset != null) {
			builder.appendQueryParameter("offset", offset);
		}
		builder.appendQueryParameter("sort_by", "changed");
		builder.appendQueryParameter("sort_order", "DESC");

		uri = builder.build();

		return getArticles(uri);
	}

	/**
	 * Retrieves articles for the given api url, as built by getArticleById,
	 * getArticlesSync or getArticlesArchive
	 *
	 * @param uri the api url to call
	 * @return list with articles
	 */
	public WebServiceResponse<List<Article>> getArticles(Uri uri) throws ForbiddenException, Exception {
		Log.e("uri", "" + uri.toString());
		HttpURLConnection connection = null;
		try {
			WebServiceResponse<List<Article>> webServiceResponse =
				new WebServiceResponse<List<Article>>();
			connection = setupConnection(uri);
			connection.connect();

			// The status is stored before the switch, so callers can read it even when no data is
			// set.
			int status = connection.getResponseCode();
			webServiceResponse.setStatusCode(status);
			switch (status) {
				case HttpURLConnection.HTTP_OK:
					JsonReader jsonReader =
							new JsonReader(new InputStreamReader(connection
								.getInputStream(), "UTF-8"));
					// The TypeToken keeps the generic List<Article> type so Gson knows the element
					// class.
					Type responseType = new TypeToken<List<Article>>() { }.getType();
					final List<Article> articles =
						gson.fromJson(jsonReader, responseType);
					// Gson returns null for an empty body, and data then stays unset.
					if (articles != null) {
						webServiceResponse.setData(articles);
					}
					jsonReader.close();
					break;
				case HttpURLConnection.HTTP_FORBIDDEN:
					// ForbiddenException is not an IOException, so it leaves the method past the
					// catch, while finally still disconnects.
					throw new ForbiddenException();
				default:
					break;
			}

			return webServiceResponse;
		} catch (IOException e) {
			// Only I/O failures land here, and they give null rather than a response, so callers
			// must check for null before reading the status; Gson parse errors are runtime
			// exceptions and propagate.
			return null;
		} finally {
			// Runs on every exit path, including the ForbiddenException throw.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public WebServiceResponse<List<Category>> getCategories() throws ForbiddenException, Exception {
		Uri uri = UriUtils.generateUri(context, Constants.WS_CATEGORIES_URL);
		Uri.Builder builder = uri.buildUpon();
		builder.appendQueryParameter("fields", "tid,name,weight");
		// A page size of 1000 fetches every category in one request.
		builder.appendQueryParameter("pagesize", "1000");
		// The language parameter is sent twice, once as "und" and once with the value from
		// resources, so the server can match categories of either language.
		builder.appendQueryParameter("parameters[language][]", "und");
		builder.appendQueryParameter("parameters[language][]", context.getString(R.string.category_language_parameter));
		uri = builder.build();

		HttpURLConnection connection = null;
		try {
			WebServiceResponse<List<Category>> webServiceResponse =
				new WebServiceResponse<List<Category>>();
			connection = setupConnection(uri);
			connection.connect();

			int status = connection.getResponseCode();
			webServiceResponse.setStatusCode(status);
			switch (status) {
				case HttpURLConnection.HTTP_OK:
					JsonReader jsonReader =
							new JsonReader(new InputStreamReader(connection
								.getInputStream(), "UTF-8"));
					Type responseType = new TypeToken<List<Category>>() { }.getType();
					final List<Category> categories =
						gson.fromJson(jsonReader, responseType);
					if (categories != null) {
						webServiceResponse.setData(categories);
					}
					jsonReader.close();
					break;
				case HttpURLConnection.HTTP_FORBIDDEN:
					throw new ForbiddenException();
				default:
					break;
			}

			return webServiceResponse;
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

	}

	public WebServiceResponse<List<Tag>> getTags() throws ForbiddenException, Exception {
		Uri uri = UriUtils.generateUri(context, Constants.WS_TAGS_URL);
		Uri.Builder builder = uri.buildUpon();
		builder.appendQueryParameter("fields", "tid,name");
		// Like categories, one request with page size 1000 fetches all tags.
		builder.appendQueryParameter("pagesize", "1000");
		uri = builder.build();
		HttpURLConnection connection = null;
		try {
			WebServiceResponse<List<Tag>>webServiceResponse =
					new WebServiceResponse<List<Tag>>();
			connection = setupConnection(uri);
			connection.connect();

			int status = connection.getResponseCode();
			webServiceResponse.setStatusCode(status);
			switch (status) {
				case HttpURLConnection.HTTP_OK:
					JsonReader jsonReader =
							new JsonReader(new InputStreamReader(connection
								.getInputStream(), "UTF-8"));
					Type responseType = new TypeToken<List<Tag>>() { }.getType();
					final List<Tag> tags =
						gson.fromJson(jsonReader, responseType);
					if (tags != null) {
						webServiceResponse.setData(tags);
					}
					jsonReader.close();
					break;
				case HttpURLConnection.HTTP_FORBIDDEN:
					throw new ForbiddenException();
				default:
					break;
			}

			return webServiceResponse;
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	public WebServiceResponse<List<Source>> getSources() throws ForbiddenException, Exception {
		Uri uri = UriUtils.generateUri(context, Constants.WS_ENTITIES_URL);
		Uri.Builder builder = uri.buildUpon();
		builder.appendQueryParameter("parameters[type]", "source");
		// The stored last source sync value is sent as is, not scaled like the article sync time.
		builder.appendQueryParameter("parameters[since]", String.valueOf(SharedPreferencesController
						.getLastSyncSources(context)));
		uri = builder.build();

		Log.d("ArticlesWebService", "getSources (line 260): " + uri.toString());

		HttpURLConnection connection = null;
		try {
			WebServiceResponse<List<Source>> webServiceResponse =
				new WebServiceResponse<List<Source>>();
			connection = setupConnection(uri);
			connection.connect();

			int status = connection.getResponseCode();
			Log.d("ArticlesWebService", "getSources (line 269): statuscode: " + status);

			webServiceResponse.setStatusCode(status);
			switch (status) {
				case HttpURLConnection.HTTP_OK:
					JsonReader jsonReader = 
							new JsonReader(new InputStreamReader(connection.getInputStream()
							, "UTF-8"));
					Type responseType = new TypeToken<List<Source>>() { }.getType();
					final List<Source> data = 
						gson.fromJson(jsonReader, responseType);
					if (data != null) {
						webServiceResponse.setData(data);
					}
					jsonReader.close();
					break;
				case HttpURLConnection.HTTP_FORBIDDEN:
					throw new ForbiddenException();
				default:
					break;
			}

			return webServiceResponse;
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Opens but does not connect the connection; callers must call connect() after any further
	 * setup.
	 */
	private HttpURLConnection setupConnection(Uri uri) throws IOException {
		URL url;

		url = new URL(uri.toString());

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("X-CSRF-Token", getAuthToken());

		// Request properties can only be read before connecting, which is why the headers are
		// logged here and not after connect().
		Map<String, List<String>> headers = connection.getRequestProperties();

		for (String key : headers.keySet()) {
			List<String> headerList = headers.get(key);
			for (String string : headerList) {
				// Keep the auth token out of the log
				String value = "X-CSRF-Token".equalsIgnoreCase(key) ? "***" : string;
				Log.e("Connection Headers", key + ": " + value);
			}
		}

		return connection;
	}

	private String getAuthToken() {
		// Reads the token on each request, so a token stored after construction is still used.
		return SharedPreferencesController.getAuthToken(context);
	}
	private void logJson(String tag, InputStream inputStream) {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder total = new StringBuilder();
			for (String line; (line = r.readLine()) != null; ) {
			    total.append(line);
			}

			Log.e("ArticlesWebService", tag + ": " + total.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
