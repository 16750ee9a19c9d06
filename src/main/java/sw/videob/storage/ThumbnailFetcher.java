/*
 * Builds a bookmark for one video page in the background: it checks the page URI for a known video
 * site, gets the title and a thumbnail URL from that site's JSON API or page HTML, downloads the
 * thumbnail into app-private storage, and then stores a bookmark through
 * BookmarkStore.addBookmark. The constructor fixes all the bookmark's other values, and the date
 * and time are taken when the task is built, not when it runs. A broadcast goes out whenever
 * addBookmark returns non-null. Network, parse and file errors are caught and logged inside each
 * site method rather than thrown.
 */
package sw.videob.storage;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.format.Time;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import sw.videob.R;
import sw.videob.util.AppLogger;
import sw.videob.parser.DailymotionResolver;
import sw.videob.parser.FootprintResolver;
import sw.videob.parser.UstreamHandler;
import sw.videob.parser.VimeoHandler;
import sw.videob.parser.YahooHandler;
import sw.videob.parser.YouTubeResolver;

/**
 * Raw AsyncTask whose doInBackground reads params as a String array holding one page URI and
 * returns null, so no result reaches the UI thread. The site methods run one after another on the
 * worker thread and read the same instance fields.
 */
public class ThumbnailFetcher extends AsyncTask {

	private static boolean initialized = false;

	private Context context;

	/**
	 * Passed unchanged as the fourth argument of every addBookmark call, next to the site-specific
	 * watch URL.
	 */
	private String globalUri;

	/**
	 * Day/month/two-digit-year text, such as 07/03/24, stored as the bookmark date.
	 */
	private String date;

	/**
	 * Hour-minute-second text used as the prefix of every thumbnail file name. A task built at
	 * 14:05:09 for YouTube id abc writes thumbnail_14-05-09_youtube_abc.jpg, so the same video
	 * fetched at another second gets a new file.
	 */
	private String time;

	private String fileSize;

	private String filePath;

	private String duration;

	public ThumbnailFetcher(Context context, String globalUri, String filePath,
			String fileSize, String duration) {
		super();
		this.globalUri = globalUri;
		this.context = context;
		this.filePath = filePath;
		this.fileSize = fileSize;
		this.duration = duration;

		// Read once here, so a task that waits before running still records the time it was
		// created.
		Time now = new Time();
		now.setToNow();
		date = now.format("%d/%m/%y");
		time = now.format("%H-%M-%S");
	}

	// Downloads the thumbnail into app-private storage unless it is already there
	private void saveThumbnail(String thumbnailUrl, String fname)
			throws IOException {
		// A file's presence is tested by opening and closing it. Only FileNotFoundException marks
		// it as absent; any other IOException goes to the caller.
		boolean fileExists = true;
		try {
			context.openFileInput(fname).close();
		} catch (FileNotFoundException e) {
			fileExists = false;
		}
		if (!fileExists) {
			// The output file is created before the connection opens, so a failed connect or read
			// can leave a partial file under this name.
			FileOutputStream fos = context.openFileOutput(fname,
					Context.MODE_PRIVATE);
			URL url = new URL(thumbnailUrl);
			URLConnection connection = url.openConnection();
			InputStream in = connection.getInputStream();

			// Copies in chunks of up to 100 KB. The loop ends on the first read that returns zero
			// or less, which is -1 at end of stream.
			byte[] buf = new byte[100 * 1024];
			int read = -1;
			while ((read = in.read(buf)) > 0) {
				fos.write(buf, 0, read);
			}
			fos.close();
			in.close();
		}
	}

	/**
	 * Queries the YouTube Data API v3 with part=snippet for one id, using the API key stored in
	 * the app's string resources.
	 */
	private boolean fetchYoutubeInfo(Context context, String videoId) {
		String uri = "https://www.googleapis.com/youtube/v3/videos?part=snippet&id="
				+ videoId
				+ "&key="
				+ context.getResources().getString(R.string.youtube_api_key);
		boolean result = false;
		HttpEntity respEntity = null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(uri);

		try {
			HttpResponse response = httpClient.execute(request);
			// The body is read for every status, but it is parsed only on 200, so an error
			// response is read and then dropped without a log entry.
			int httpRespCode = response.getStatusLine().getStatusCode();
			respEntity = response.getEntity();
			InputStream stream = respEntity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					stream));

			String responseString = null;
			StringBuilder sb = new StringBuilder();
			String line;
			line = reader.readLine();
			while (line != null) {
				sb.append(line);
				line = reader.readLine();
			}
			responseString = sb.toString();

			if (httpRespCode == 200) {
				JSONObject jsObj = new JSONObject(responseString);
				// An unknown id gives an empty items array, so getJSONObject(0) throws and the
				// catch below logs it.
				JSONArray jsArr = jsObj.getJSONArray("items");
				JSONObject videoObj = jsArr.getJSONObject(0).getJSONObject(
						"snippet");
				String title = videoObj.getString("title");
				// Takes the medium-size thumbnail from the snippet's thumbnails object.
				String thumbnail = videoObj.getJSONObject("thumbnails")
						.getJSONObject("medium").getString("url");
				String fname = "thumbnail_" + time + "_youtube_" + videoId
						+ ".jpg";
				saveThumbnail(thumbnail, fname);
				// The bookmark stores the mobile watch URL built from the id, not the URI the task
				// was given.
				if (BookmarkStore.addBookmark(this.context, title,
						"http://m.youtube.com/watch?v=" + videoId, this.globalUri, fname,
						this.filePath, this.fileSize, this.duration, this.date) != null) {
					// Tells other components that a bookmark was added; it is sent only when
					// addBookmark returns non-null.
					Intent i = new Intent();
					i.setAction("shoelacewireless.videobee.videodownload.ADDED_VIDEO_BOOKMARK_ACTION");
					this.context.sendBroadcast(i);
				}
			}
		} catch (Exception ex) {
			AppLogger.error(ThumbnailFetcher.class,
					"Error fetching data of a YouTube video" + ex.toString());
		} finally {
			// Consuming the entity releases the response stream. It runs whether or not parsing
			// succeeded, and any IOException here is ignored.
			if (respEntity != null) {
				try {
					respEntity.consumeContent();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	/**
	 * The fields parameter limits the reply to title and thumbnail_180_url, both read from the
	 * top-level object.
	 */
	private boolean fetchDailymotionInfo(String videoId) {
		String uri = "https://api.dailymotion.com/video/" + videoId
				+ "?fields=title,thumbnail_180_url";
		boolean result = false;
		HttpEntity respEntity = null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(uri);

		try {
			HttpResponse response = httpClient.execute(request);
			int httpRespCode = response.getStatusLine().getStatusCode();
			respEntity = response.getEntity();
			InputStream stream = respEntity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					stream));

			String responseString = null;
			StringBuilder sb = new StringBuilder();
			String line;
			line = reader.readLine();
			while (line != null) {
				sb.append(line);
				line = reader.readLine();
			}
			responseString = sb.toString();

			if (httpRespCode == 200) {
				JSONObject jsObj = new JSONObject(responseString);
				String title = jsObj.getString("title");
				String thumbnail = jsObj.getString("thumbnail_180_url");
				String fname = "thumbnail_" + time + "_dailymotion_" + videoId
						+ ".jpg";
				saveThumbnail(thumbnail, fname);
				if (BookmarkStore.addBookmark(this.context, title,
						"http://www.dailymotion.com/video/" + videoId, this.globalUri,
						fname, this.filePath, this.fileSize, this.duration, this.date) != null) {
					Intent i = new Intent();
					i.setAction("shoelacewireless.videobee.videodownload.ADDED_VIDEO_BOOKMARK_ACTION");
					this.context.sendBroadcast(i);
				}
			}
		} catch (Exception ex) {
			AppLogger.error(ThumbnailFetcher.class,
					"Error fetching data of a Dailymotion video"
							+ ex.toString());
		} finally {
			if (respEntity != null) {
				try {
					respEntity.consumeContent();
				} catch (IOException ex) {
				}
			}
		}
		return result;
	}

	/**
	 * Reads title and the medium image URL from "results". This bookmark passes "0" for
	 * file size and duration instead of this task's fields.
	 */
	private boolean fetchUstreamInfo(Context context, String cid) {
		String apiKey = context.getString(R.string.ustream_api_key);
		// The channel id goes into the path and the key into the query string of the getInfo JSON
		// call.
		String uri = "http://api.ustream.tv/json/channel/" + cid
				+ "/getInfo?key=" + apiKey;
		boolean result = false;
		HttpEntity respEntity = null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(uri);
		try {
			HttpResponse response = httpClient.execute(request);
			int httpRespCode = response.getStatusLine().getStatusCode();
			respEntity = response.getEntity();
			InputStream stream = respEntity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					stream));

			String responseString = null;
			StringBuilder sb = new StringBuilder();
			String line;
			line = reader.readLine();
			while (line != null) {
				sb.append(line);
				line = reader.readLine();
			}
			responseString = sb.toString();

			if (httpRespCode == 200) {
				JSONObject jsObj = new JSONObject(responseString);
				JSONObject dataObj = jsObj.getJSONObject("results");
				JSONObject imgUrl = dataObj.getJSONObject("imageUrl");
				String title = dataObj.getString("title");
				String thumbnail = imgUrl.getString("medium");
				// The file name uses the channel id, not a video id.
				String fname = "thumbnail_" + time + "_ustream_" + cid + ".jpg";
				saveThumbnail(thumbnail, fname);
				if (BookmarkStore.addBookmark(this.context, title,
						"http://m.ustream.tv/channel/" + cid, this.globalUri, fname,
						this.filePath, "0", "0", this.date) != null) {
					Intent i = new Intent();
					i.setAction("shoelacewireless.videobee.videodownload.ADDED_VIDEO_BOOKMARK_ACTION");
					this.context.sendBroadcast(i);
				}
			}
		} catch (Exception ex) {
			AppLogger.error(ThumbnailFetcher.class,
					"Error fetching data of a Ustream channel" + ex.toString());
		} finally {
			if (respEntity != null) {
				try {
					respEntity.consumeContent();
				} catch (IOException ex) {
				}
			}
		}
		return result;
	}

	private boolean fetchVimeoInfo(String videoId) {
		// This v2 endpoint answers with a JSON array rather than an object, so the first element
		// holds the clip data.
		String uri = "http://vimeo.com/api/v2/video/" + videoId + ".json";
		boolean result = false;
		HttpEntity respEntity = null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(uri);
		try {
			HttpResponse response = httpClient.execute(request);
			int httpRespCode = response.getStatusLine().getStatusCode();
			respEntity = response.getEntity();
			InputStream stream = respEntity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					stream));

			String responseString = null;
			StringBuilder sb = new StringBuilder();
			String line;
			line = reader.readLine();
			while (line != null) {
				sb.append(line);
				line = reader.readLine();
			}
			responseString = sb.toString();

			if (httpRespCode == 200) {
				JSONArray jsArr = new JSONArray(responseString);
				JSONObject dataObj = jsArr.getJSONObject(0);
				String title = dataObj.getString("title");
				// Uses the medium thumbnail field of that first element.
				String thumbnail = dataObj.getString("thumbnail_medium");
				String fname = "thumbnail_" + time + "_vimeo_" + videoId
						+ ".jpg";
				saveThumbnail(thumbnail, fname);
				if (BookmarkStore.addBookmark(this.context, title,
						"http://vimeo.com/" + videoId, this.globalUri, fname, this.filePath,
						this.fileSize, this.duration, this.date) != null) {
					Intent i = new Intent();
					i.setAction("shoelacewireless.videobee.videodownload.ADDED_VIDEO_BOOKMARK_ACTION");
					this.context.sendBroadcast(i);
				}
			}
		} catch (Exception ex) {
			AppLogger.error(ThumbnailFetcher.class,
					"Error fetching data of a Vimeo video" + ex.toString());
		} finally {
			if (respEntity != null) {
				try {
					respEntity.consumeContent();
				} catch (IOException ex) {
				}
			}
		}
		return result;
	}
	
	private boolean fetchMetacafeInfo(String watchUri) {
		String thumbnailUrl = null;
		String title = null;
		if (watchUri != null && watchUri.length() != 0 && watchUri.contains("www.metacafe.com/watch/")) {
			String videoId = FootprintResolver.extractWatchId(watchUri);
			// The title comes from the watch URI through FootprintResolver, not from the
			// downloaded page.
			title = FootprintResolver.toTitleCase(watchUri);
			String uri = "http://www.metacafe.com/watch/" + videoId;
			
			HttpEntity respEntity = null;
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet(uri);
			try {
				HttpResponse response = httpClient.execute(request);
				// The status code is read and ignored, so the page body is scanned whatever the
				// response.
				response.getStatusLine().getStatusCode();
				respEntity = response.getEntity();
				InputStream stream = respEntity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						stream));

				String responseString = null;
				StringBuilder sb = new StringBuilder();
				String line;
				line = reader.readLine();
				while (line != null) {
					sb.append(line);
					line = reader.readLine();
				}
				responseString = sb.toString();
				// The video id is placed directly into the regex. Group 1 captures the quoted
				// mcstatic thumb URL for that id, up to the closing quote.
				Pattern p = Pattern.compile("\"(http://..\\.mcstatic\\.com/thumb/" + videoId + "/[^\"]+)");
				Matcher matcher = p.matcher(responseString);
				if (matcher.find()) {
					thumbnailUrl = matcher.group(1);
				}
			} catch (Exception ex) {
				AppLogger.error(ThumbnailFetcher.class,
						"Error fetching metacafe thumbnail" + ex.getMessage());
			} finally {
				if (respEntity != null) {
					try {
						respEntity.consumeContent();
					} catch (IOException ex) {
					}
				}
			}
			// A bookmark is made only when both title and thumbnail were found; otherwise the
			// method returns without any further log entry.
			if (title != null && thumbnailUrl != null) {
				// A separate try keeps storage and bookmark failures apart from fetch failures in
				// the log.
				try {
					String fname = "thumbnail_" + time + "_metacafe_" + videoId + ".jpg";
					saveThumbnail(thumbnailUrl, fname);
					if (BookmarkStore.addBookmark(this.context, title,
							"http://www.metacafe.com/watch/" + videoId, this.globalUri,
							fname, this.filePath, this.fileSize,
							this.duration, this.date) != null) {
						Intent i = new Intent();
						i.setAction("shoelacewireless.videobee.videodownload.ADDED_VIDEO_BOOKMARK_ACTION");
						this.context.sendBroadcast(i);
					}
				} catch (Exception ex) {
					AppLogger.error(ThumbnailFetcher.class,
							"Error writing metacafe thumbnail to storage" + ex.getMessage());
				}
			}
		} else {
			AppLogger.error(ThumbnailFetcher.class, "Failed to fetch metacafe video data");
		}

		return false;
	}
	
	private boolean fetchYahooInfo(String watchUri) {
		String thumbnailUrl = null;
		String title = null;
		// Only URIs containing screen.yahoo.com pass. The title is derived from the URI by
		// YahooHandler before any request is made.
		if (watchUri != null && watchUri.length() != 0 && watchUri.contains("screen.yahoo.com")) {
			title = YahooHandler.extractYahooTitle(watchUri);
			
			HttpEntity respEntity = null;
			HttpClient httpClient = new DefaultHttpClient();
			// Requests the watch URI itself, unchanged.
			HttpGet request = new HttpGet(watchUri);
			try {
				HttpResponse response = httpClient.execute(request);
				// The status is only logged, at error level, and scanning goes on for any status.
				AppLogger.error(ThumbnailFetcher.class, "Fetching Yahoo uri got status " + response.getStatusLine().getStatusCode());
				respEntity = response.getEntity();
				InputStream stream = respEntity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						stream));

				String line;
				// The match is tried line by line and stops at the first hit, so the whole meta
				// tag must sit on one line of the page.
				Pattern p = Pattern.compile("<meta itemprop=\"thumbnailUrl\" content=\"([^\"]+)");
				line = reader.readLine();
				while (line != null) {
					Matcher matcher = p.matcher(line);
					if (matcher.find()) {
						thumbnailUrl = matcher.group(1);
						break;
					}
					line = reader.readLine();
				}
				if (thumbnailUrl != null) {
					// The URL comes from an HTML attribute, so "&amp;" has to become "&" before it
					// can be requested.
					thumbnailUrl = thumbnailUrl.replace("&amp;", "&");
				}
			} catch (Exception ex) {
				AppLogger.error(ThumbnailFetcher.class,
						"Error fetching Yahoo thumbnail" + ex.getMessage());
			} finally {
				if (respEntity != null) {
					try {
						respEntity.consumeContent();
					} catch (IOException ex) {
					}
				}
			}
			if (title != null && thumbnailUrl != null) {
				try {
					// Spaces in the title become underscores, and other characters are kept. The
					// title My Clip at 14:05:09 gives thumbnail_14-05-09_yahoo_My_Clip.jpg.
					String fname = "thumbnail_" + time + "_yahoo_" + title.replace(" ", "_") + ".jpg";
					saveThumbnail(thumbnailUrl, fname);
					if (BookmarkStore.addBookmark(this.context, title,
							watchUri, this.globalUri, fname, this.filePath, this.fileSize,
							this.duration, this.date) != null) {
						Intent i = new Intent();
						i.setAction("shoelacewireless.videobee.videodownload.ADDED_VIDEO_BOOKMARK_ACTION");
						this.context.sendBroadcast(i);
					}
				} catch (Exception ex) {
					AppLogger.error(ThumbnailFetcher.class,
							"Error writing Yahoo thumbnail to storage " + ex.getMessage());
				}
			}
		} else {
			AppLogger.error(ThumbnailFetcher.class, "Failed to fetch Yahoo video data");
		}
		return false;
	}
	
	private boolean fetchZingInfo(String watchUri) {
		String thumbnailUrl = null;
		String title = null;
		if (watchUri != null &&
				watchUri.length() != 0 &&
				watchUri.contains("m.mp3.zing.vn")) {
			// The desktop page is scraped, while the bookmark keeps the original mobile watchUri.
			String pageUri = watchUri.replace("m.mp3.zing.vn", "mp3.zing.vn");

			HttpURLConnection con = null;
			try {
				// set url for connection
				URL url = new URL(pageUri);
				con = (HttpURLConnection) url.openConnection();
	
				// Read response
				int responseCode = con.getResponseCode();
				// Any non-200 code returns false at once. The finally block still disconnects, and
				// no bookmark is made.
				if (responseCode == 200) {
					InputStream stream = con.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							stream));
	
					StringBuilder sb = new StringBuilder();
					String line;
					line = reader.readLine();
					while (line != null) {
						sb.append(line);
						// Line breaks are put back so the whole page text is matched as one
						// string.
						sb.append("\n");
						line = reader.readLine();
					}
					Pattern p = Pattern.compile("name=\"title\" content=\"([^\"]+)");
					Matcher matcher = p.matcher(sb.toString()); 
					if (matcher.find()) {
						title = matcher.group(1);
						// The title is cut at the first pipe, preferring " |" so the trailing
						// space goes too. Song | Site becomes Song, and A|B becomes A.
						if (title.contains(" |")) {
							title = title.substring(0, title.indexOf(" |"));
						} else if (title.contains("|")) {
							title = title.substring(0, title.indexOf("|"));
						}
					}
					// Group 1 captures the first quoted URL under the thumb_video path of that
					// image host.
					p = Pattern.compile("\"(http://image.mp3.zdn.vn/thumb_video/[^\"]+)");
					matcher = p.matcher(sb.toString());
					if (matcher.find()) {
						thumbnailUrl = matcher.group(1);
					}
				} else {
					AppLogger.error(ThumbnailFetcher.class,
							"Fetch Metadata UI RANGE query failed. Response code is: "
									+ responseCode);
					return false;
				}
	
			} catch (Exception ex) {
				AppLogger.error(ThumbnailFetcher.class,
						"Error fetching Zing title & thumbnail " + ex.getMessage());
			} finally {
				if (con != null) {
					con.disconnect();
				}
			}
			
			// Both values are needed. A missing one, or an exception in the fetch above, leaves
			// the method with no bookmark.
			if (title != null && thumbnailUrl != null) {
				try {
					// The file name is built from the trimmed title with spaces turned into
					// underscores, as in the Yahoo case.
					String fname = "thumbnail_" + time + "_zing_" + title.replace(" ", "_") + ".jpg";
					saveThumbnail(thumbnailUrl, fname);
					if (BookmarkStore.addBookmark(this.context, title,
							watchUri, this.globalUri, fname, this.filePath, this.fileSize,
							this.duration, this.date) != null) {
						Intent i = new Intent();
						i.setAction("shoelacewireless.videobee.videodownload.ADDED_VIDEO_BOOKMARK_ACTION");
						this.context.sendBroadcast(i);
					}
				} catch (Exception ex) {
					AppLogger.error(ThumbnailFetcher.class,
							"Error writing zing thumbnail to storage "
									+ ex.getMessage());
				}
			}
		} else {
			AppLogger.error(ThumbnailFetcher.class, "Failed to fetch Zing video data. Invalid uri");
		}

		return false;
	}
	
	private boolean fetchNctInfo(String watchUri) {
		String thumbnailUrl = null;
		String title = null;
		if (watchUri != null &&
				watchUri.length() != 0 &&
				watchUri.contains("nhaccuatui.com")) {
			String pageUri = watchUri.replace("m.nhaccuatui.com", "www.nhaccuatui.com");
			HttpURLConnection con = null;
			try {
				// set url for connection
				URL url = new URL(pageUri);
				con = (HttpURLConnection) url.openConnection();
				// Sends a mobile browser User-Agent header with the page request.
				con.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 4.4; Nexus 5 Build/BuildID) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36");
	
				// Read response
				int responseCode = con.getResponseCode();
				if (responseCode == 200) {
					InputStream stream = con.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							stream));
	
					StringBuilder sb = new StringBuilder();
					String line;
					line = reader.readLine();
					while (line != null) {
						sb.append(line);
						sb.append("\n");
						line = reader.readLine();
					}
					// Takes the text of the title element up to the next '<', then cuts it at the
					// first pipe, as in the Zing case.
					Pattern p = Pattern.compile("<title>([^<]+)");
					Matcher matcher = p.matcher(sb.toString()); 
					if (matcher.find()) {
						title = matcher.group(1);
						if (title.contains(" |")) {
							title = title.substring(0, title.indexOf(" |"));
						} else if (title.contains("|")) {
							title = title.substring(0, title.indexOf("|"));
						}
					}
					// The thumbnail is the content of the og:image meta property.
					p = Pattern.compile("property=\"og:image\" content=\"([^\"]+)");
					matcher = p.matcher(sb.toString());
					if (matcher.find()) {
						thumbnailUrl = matcher.group(1);
					}
				} else {
					AppLogger.error(ThumbnailFetcher.class,
							"Fetch Metadata UI RANGE query failed. Response code is: "
									+ responseCode);
					return false;
				}
	
			} catch (Exception ex) {
				AppLogger.error(ThumbnailFetcher.class,
						"Error fetching NCT title & thumbnail " + ex.getMessage());
			} finally {
				if (con != null) {
					con.disconnect();
				}
			}
			
			if (title != null && thumbnailUrl != null) {
				try {
					// The title as trimmed above, with spaces turned into underscores, names the
					// thumbnail file.
					String fname = "thumbnail_" + time + "_nct_" + title.replace(" ", "_") + ".jpg";
					saveThumbnail(thumbnailUrl, fname);
					if (BookmarkStore.addBookmark(this.context, title,
							watchUri, this.globalUri, fname, this.filePath, this.fileSize,
							this.duration, this.date) != null) {
						Intent i = new Intent();
						i.setAction("shoelacewireless.videobee.videodownload.ADDED_VIDEO_BOOKMARK_ACTION");
						this.context.sendBroadcast(i);
					}
				} catch (Exception ex) {
					AppLogger.error(ThumbnailFetcher.class,
							"Error writing nct thumbnail to storage "
									+ ex.getMessage());
				}
			}
		} else {
			AppLogger.error(ThumbnailFetcher.class, "Failed to fetch NCT video data. Invalid uri");
		}

		return false;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// Assumes execute was given String values. Any other argument type fails on this cast
		// before any check runs.
		String[] uris = (String[]) params;

		// Only exactly one URI is handled. Null, zero or more than one URI does nothing.
		if ((uris != null) && (uris.length == 1)) {
			String uri = uris[0];
			// Tests run in order and the first matching substring wins, so a URI that matches two
			// sites goes to the earlier branch. URIs that match no site are ignored without a log
			// entry.
			if (uri.contains("youtube.com/")) {
				String videoId = YouTubeResolver.extractVideoId(uri);
				fetchYoutubeInfo(context, videoId);
			} else if (uri.contains("vimeo.com") || uri.contains("vimeocdn.com")) {
				String videoId = VimeoHandler.extractVimeoClipId(uri);
				fetchVimeoInfo(videoId);
			} else if (uri.contains("metacafe.com/")) {
				fetchMetacafeInfo(uri);
			} else if (uri.contains("dailymotion.com/")) {
				String videoId = DailymotionResolver.extractVideoId(uri);
				fetchDailymotionInfo(videoId);
			} else if (uri.contains("ustream.tv/")) {
				String cid = UstreamHandler.extractCid(uri);
				fetchUstreamInfo(context, cid);
			} else if (uri.contains("screen.yahoo.com")) {
				fetchYahooInfo(uri);
			} else if (uri.contains("mp3.zing.vn")) {
				fetchZingInfo(uri);
			} else if (uri.contains("nhaccuatui.com")) {
				fetchNctInfo(uri);
			}
		}

		// The site methods' boolean results are dropped, and no result is passed on to the UI
		// thread.
		return null;
	}
}
