/*
 * Loads one page of a user's Facebook videos on a background thread and posts the parsed list to a
 * Handler. queryVideos picks the graph path from listType. It fetches the first page together with
 * each video's length in one batch, and later pages through the paging cursor of the response it
 * stored in lastResponse, followed by a separate length lookup. Both parsers turn the "data" array
 * into FBVideoInfo items, and publishResult hands the FBVideoResult to the Handler on the UI
 * thread. An AsyncTask runs only once, so recreate copies lastResponse into a new task and the
 * next page continues where the last one stopped.
 */
package com.brimeno.zzfv.fb;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.brimeno.android.utils.FileUtils;
import com.brimeno.zzfv.MainApplication;
import com.brimeno.zzfv.R;
import com.brimeno.zzfv.vo.FBVideoInfo;
import com.brimeno.zzfv.vo.VideoQualityInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QueryVideosTask extends AsyncTask {

	private final String userId;
	private final String listType;
	/**
	 * Response of the last page that loaded; null means the next run fetches the first page,
	 * otherwise the run asks this response for the following page.
	 */
	private GraphResponse lastResponse;
	/**
	 * Both set from the execute params in queryVideos and read again in publishResult on the UI
	 * thread.
	 */
	private Activity activity;
	private Handler handler;

	public QueryVideosTask(String userId, String listType) {
		this.userId = userId;
		this.listType = listType;
	}

	/**
	 * Adds one FBVideoInfo per entry of the "data" array, skipping entries with no "source" URL or
	 * no "picture" thumbnail. The title falls back from title to description to id, and anything
	 * longer than 50 characters is cut to 50 plus "...", so a 60-character title becomes 53
	 * characters. Each kept video gets exactly one quality entry with an empty quality label and
	 * size -1.
	 */
	private void parseVideos(ArrayList<FBVideoInfo> videos, JSONObject response)
			throws JSONException {
		JSONArray data = response.getJSONArray("data");
		int i = 0;
		while (true) {
			if (i >= data.length()) {
				return;
			}
			JSONObject item = data.getJSONObject(i);
			FBVideoInfo video = new FBVideoInfo();
			video.setId(item.getString("id"));
			String title = item.isNull("title") ? "" : item.getString("title");
			if (TextUtils.isEmpty(title)) {
				title = item.isNull("description") ? "" : item.getString("description");
			}
			if (TextUtils.isEmpty(title)) {
				title = video.getId();
			}
			if (title.length() > 50) {
				title = title.substring(0, 50) + "...";
			}
			video.setTitle(title);
			String url = item.isNull("source") ? "" : item.getString("source");
			if (!TextUtils.isEmpty(url)) {
				String ext = FileUtils.getFileExtension(url);
				if (TextUtils.isEmpty(ext)) {
					ext = ".mp4";
				}
				// Drops a query string that the extension lookup may carry over from the URL, so
				// ".mp4?x=1" becomes ".mp4".
				int pos = ext.indexOf('?');
				if (pos > -1) {
					ext = ext.substring(0, pos);
				}
				VideoQualityInfo videoQualityInfo = new VideoQualityInfo();
				videoQualityInfo.setUrl(url);
				videoQualityInfo.setFileExt(ext);
				videoQualityInfo.setQuality("");
				videoQualityInfo.setSize(-1L);
				video.setQualities(new VideoQualityInfo[] { videoQualityInfo });

				String thumbnailUrl = item.isNull("picture") ? "" : item.getString("picture");
				if (!TextUtils.isEmpty(thumbnailUrl)) {
					video.setThumbnail(thumbnailUrl);
					video.setTime(item.isNull("updated_time") ? "" : item.getString("updated_time"));
					videos.add(video);
				}
			}
			++i;
		}
	}

	/**
	 * Same parsing as parseVideos, but also looks each kept video's id up in the durations object
	 * and stores its length in milliseconds. durations may be null when the batch's second entry
	 * returned no JSON, and then no duration is set.
	 */
	private void parseVideosWithDurations(ArrayList<FBVideoInfo> videos,
			JSONObject response, JSONObject durations)
					throws JSONException {
		JSONArray data = response.getJSONArray("data");
		int i = 0;
		while (true) {
			if (i >= data.length()) {
				return;
			}
			JSONObject item = data.getJSONObject(i);
			FBVideoInfo video = new FBVideoInfo();
			video.setId(item.getString("id"));
			String title = item.isNull("title") ? "" : item.getString("title");
			if (TextUtils.isEmpty(title)) {
				title = item.isNull("description") ? "" : item.getString("description");
			}
			if (TextUtils.isEmpty(title)) {
				title = video.getId();
			}
			if (title.length() > 50) {
				title = title.substring(0, 50) + "...";
			}
			video.setTitle(title);
			String url = item.isNull("source") ? "" : item.getString("source");
			if (!TextUtils.isEmpty(url)) {
				String ext = FileUtils.getFileExtension(url);
				if (TextUtils.isEmpty(ext)) {
					ext = ".mp4";
				}
				int pos = ext.indexOf('?');
				if (pos > -1) {
					ext = ext.substring(0, pos);
				}
				VideoQualityInfo videoQualityInfo = new VideoQualityInfo();
				videoQualityInfo.setUrl(url);
				videoQualityInfo.setFileExt(ext);
				videoQualityInfo.setQuality("");
				videoQualityInfo.setSize(-1L);
				video.setQualities(new VideoQualityInfo[] { videoQualityInfo });

				String thumbnailUrl = item.isNull("picture") ? "" : item.getString("picture");
				if (!TextUtils.isEmpty(thumbnailUrl)) {
					video.setThumbnail(thumbnailUrl);
					video.setTime(item.isNull("updated_time") ? "" : item.getString("updated_time"));
					JSONObject lengthInfo = durations != null && durations.has(video.getId()) ? durations.getJSONObject(video.getId()) : null;
					if (lengthInfo != null) {
						// "length" is in seconds and may be fractional, so 12.5 becomes 12500
						// milliseconds; a null length yields 0.
						video.setDuration((long) (1000.0D * (lengthInfo.isNull("length") ? 0.0D : lengthInfo.getDouble("length"))));
					}
					videos.add(video);
				}
			}
			++i;
		}
	}

	/**
	 * Sets durations on already parsed videos from an object keyed by video id, the same shape the
	 * batched request returns; videos whose id is missing from it keep their duration unchanged.
	 */
	private void applyDurations(ArrayList<FBVideoInfo> videos, JSONObject durations)
			throws JSONException {
		// The duration request may have failed; keep the videos without durations
		if (durations == null) {
			return;
		}
		Iterator<FBVideoInfo> iterator = videos.iterator();
		while (true) {
			if (!iterator.hasNext()) {
				return;
			}
			FBVideoInfo video = iterator.next();
			JSONObject lengthInfo = durations.has(video.getId()) ? durations.getJSONObject(video.getId()) : null;
			if (lengthInfo != null) {
				video.setDuration((long) (1000.0D * (lengthInfo.isNull("length") ? 0.0D : lengthInfo.getDouble("length"))));
			}
		}
	}

	/**
	 * params[0] must be the Activity and params[1] the Handler. When there is no active access
	 * token, this method sets neither videos nor an error on the result.
	 */
	protected FBVideoResult queryVideos(Object[] params) {
		activity = (Activity) params[0];
		handler = (Handler) params[1];

		FBVideoResult result = new FBVideoResult();
		String path;
		if ("uploaded".equals(listType)) {
			path = "/" + userId + "/videos/uploaded";
		} else {
			path = "/" + userId + "/videos";
		}
		AccessToken accessToken = MainApplication.getApplication().getActiveToken();
		if (accessToken != null) {
			ArrayList<FBVideoInfo> videos = new ArrayList();
			Bundle bundle = new Bundle();
			if (lastResponse == null) {
				// First page, fetched together with the video lengths in one batch
				bundle.putString("fields", "id,title,description,picture,source,updated_time");
				bundle.putString("date_format", "Y-m-d H:i:s");
				bundle.putInt("limit", 10);
				GraphRequest videosRequest = new GraphRequest(accessToken, path,
						bundle, HttpMethod.GET);
				videosRequest.setBatchEntryName("get-videos");
				// Keeps the first entry's body in the batch result; the Graph batch API otherwise
				// leaves out the results of entries that others depend on, and lastResponse would
				// then have no page data to parse or page from.
				videosRequest.setBatchEntryOmitResultOnSuccess(false);
				Bundle durationParams = new Bundle();
				// The JSONPath reference makes the server fill "ids" with every id from the
				// "get-videos" entry's data array, so the lengths for the whole page come back in
				// one object keyed by id.
				durationParams.putString("ids", "{result=get-videos:$.data.*.id}");
				durationParams.putString("fields", "id,length");
				GraphRequest durationsRequest = new GraphRequest(accessToken, "/", durationParams,
						HttpMethod.GET);
				durationsRequest.setBatchEntryDependsOn("get-videos");

				GraphRequestBatch batch = new GraphRequestBatch(new GraphRequest[] {
						videosRequest, durationsRequest });
				// Runs synchronously on this background thread; responses come back in the order
				// the requests were added, so index 0 is the video page and index 1 the lengths.
				List<GraphResponse> responses = batch.executeAndWait();
				lastResponse = responses.get(0);
				if (lastResponse.getError() != null) {
					result.mError = lastResponse.getError().getErrorMessage();
					// Clearing lastResponse keeps the next run on the first page instead of paging
					// from a failed response.
					lastResponse = null;
					return result;
				} else {
					JSONObject videosJson = lastResponse.getJSONObject();
					if (videosJson == null) {
						result.mError = activity.getString(R.string.network_error);
						lastResponse = null;
						return result;
					} else {
						JSONObject durationsJson = responses.get(1).getJSONObject();
						try {
							parseVideosWithDurations(videos, videosJson, durationsJson);
						} catch (JSONException e) {
							result.mError = e.getMessage();
							return result;
						}
					}
				}
			} else {
				// Next page, then a separate request for the video lengths
				GraphRequest nextRequest = lastResponse.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
				// No next page means the list is exhausted; an empty list without an error tells
				// the caller there is nothing more to load.
				if (nextRequest == null) {
					result.mVideos = new ArrayList();
					return result;
				} else {
					// The previous page is kept so that on failure lastResponse is restored and a
					// retry asks for the same next page again.
					GraphResponse loadedResponse = lastResponse;
					lastResponse = nextRequest.executeAndWait();
					if (lastResponse.getError() != null) {
						result.mError = lastResponse.getError().getErrorMessage();
						lastResponse = loadedResponse;
						return result;
					} else {
						JSONObject videosJson = lastResponse.getJSONObject();
						if (videosJson == null) {
							result.mError = activity.getString(R.string.network_error);
							lastResponse = loadedResponse;
							return result;
						} else {
							try {
								parseVideos(videos, videosJson);
							} catch (JSONException e) {
								result.mError = e.getMessage();
								return result;
							}

							// Builds the comma separated id list, e.g. "11,22,33", that the
							// separate lengths request needs.
							StringBuilder ids = new StringBuilder();
							for (FBVideoInfo video : videos) {
								if (ids.length() > 0) {
									ids.append(",");
								}
								ids.append(video.getId());
							}

							Bundle durationParams = new Bundle();
							durationParams.putString("ids", ids.toString());
							durationParams.putString("fields", "id,length");
							GraphRequest durationsRequest = new GraphRequest(accessToken, "/", durationParams, HttpMethod.GET);
							// Runs only after the page is parsed, so a failed lengths request
							// cannot lose the page's videos.
							GraphResponse durationsResponse = durationsRequest.executeAndWait();
							JSONObject durationsJson = durationsResponse.getJSONObject();
							try {
								applyDurations(videos, durationsJson);
							} catch (JSONException e) {
								result.mError = e.getMessage();
								return result;
							}
						}
					}
				}
			}
			result.mVideos = videos;
		}

		return result;
	}

	/**
	 * Delivers the result as an R.id.videos_queried message with the result as its obj. Nothing is
	 * sent if the task was cancelled, no Handler was given, or the activity is finishing.
	 */
	protected void publishResult(FBVideoResult result) {
		if (!isCancelled() && handler != null && !this.activity.isFinishing()) {
			Message message = handler.obtainMessage(R.id.videos_queried, result);
			handler.sendMessage(message);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object doInBackground(Object[] params) {
		return queryVideos(params);
	}

	/**
	 * Runs on the UI thread with the value queryVideos returned.
	 */
	@Override
	protected void onPostExecute(Object result) {
		publishResult((FBVideoResult) result);
	}

	/**
	 * Creates a new task that continues from the last loaded page.
	 */
	public QueryVideosTask recreate() {
		QueryVideosTask newInstance = new QueryVideosTask(userId, listType);
		// Sharing the response means the new task pages from exactly where this one stopped; the
		// Activity and Handler come from the new task's own execute params.
		newInstance.lastResponse = this.lastResponse;
		return newInstance;
	}
}
