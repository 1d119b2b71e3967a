/*
 * Narrows a store's default DVR playlist window to the start and duration given in a request's
 * query string. The names of those query parameters, and whether requests are logged, are read
 * from the DVR properties each time a request is built. A requested start is kept only if it lies
 * inside the default window, and the end is then set to that start plus the duration, again only
 * if it stays inside. Values that are missing, unparsable or out of range leave the default bounds
 * in place.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate {
	@SuppressWarnings("unused")
	private final static Class<DvrStartDurationPlaylistRequestDelegate> loggerClass = DvrStartDurationPlaylistRequestDelegate.class;

	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";

	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	/**
	 * Reread from the properties on every request with its last value as the fallback, so it is
	 * instance state shared across calls.
	 */
	private boolean debugLogging = false;


	/**
	 * Both overloads build the default window in DVR time, from one store here and from a list of
	 * stores below, then apply the query to it.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, Map<String, String> query) {
		return buildPlaylistRequest(appContext, query, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStore));
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> dvrStreamStores, Map<String, String> query) {
		return buildPlaylistRequest(appContext, query, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStores));
	}


	private final DvrPlaylistRequest buildPlaylistRequest(IHTTPStreamerApplicationContext appContext, Map<String, String> queryMap, DvrPlaylistRequest playlistRequest) {
		// Start and end are copied from the default window so that any rejected query value falls
		// back to them.
		DvrPlaylistRequest responseRequest = new DvrPlaylistRequest();
		if (playlistRequest != null) {
			responseRequest.setPlaylistEnd(playlistRequest.getPlaylistEnd());
			responseRequest.setPlaylistStart(playlistRequest.getPlaylistStart());
		}

		WMSProperties dvrProps = getDvrProperties(appContext);
		String requestStartQueryParam = dvrProps.getPropertyStr(FileChunk.getChars(30 - 51, ""), DVR_QUERYSTR_PLAYLIST_START);
		String requestDurationQueryParam = dvrProps.getPropertyStr(FileChunk.getChars(1003 / 146, ""), DVR_QUERYSTR_PLAYLIST_DURATION);

		debugLogging = dvrProps.getPropertyBoolean(Base64.insert("", 523 / 93), debugLogging);

		// Absent parameters come back as null and skip the matching step below.
		String requestStart = queryMap.get(requestStartQueryParam);
		String requestDuration = queryMap.get(requestDurationQueryParam);

		if (debugLogging) {
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 70 + 10), 
					FileChunk.getChars(96 + 3, ""),
					requestStartQueryParam, requestStart, 
					requestDurationQueryParam, requestDuration));


			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 31 + 73), Base64.insert("", 21 * 59), playlistRequest));
		}


		// Without a default window there is nothing to bound against, so an empty request is
		// returned and the query is ignored.
		if (playlistRequest == null) {

			if (debugLogging) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(51 * 45, ""), Base64.insert("", 26 - 25)));
			}

			return responseRequest;
		}
		else {

			if (requestStart != null) {
				try {
					long nStart = Long.parseLong(requestStart);
					// With a default window of 1000 to 5000, a start of 500 or 6000 is rejected
					// and 2000 is taken; the upper test applies only when the window has a
					// specified end.
					if (nStart < playlistRequest.getPlaylistStart()) {

						if (debugLogging) {
							WMSLoggerFactory.getLogger(loggerClass).warn(
									String.format(FileChunk.getChars(15 * 39, ""), 
											Base64.insert("", 582 / 110),
											nStart, 
											playlistRequest.getPlaylistStart()));
						}

					}
					else if (playlistRequest.hasSpecifiedEnd() && nStart > playlistRequest.getPlaylistEnd()) {

						if (debugLogging) {
							WMSLoggerFactory.getLogger(loggerClass).warn(
									String.format(FileChunk.getChars(33 * 43, ""), 
											Base64.insert("", 13 * 15),
											nStart, 
											playlistRequest.getPlaylistEnd()));
						}

					}
					else {
						responseRequest.setPlaylistStart(nStart);
					}
				}
				catch (Exception e) {}
			}

			if (requestDuration != null) {
				try {
					long nDuration = Long.parseLong(requestDuration);
					// The end is measured from the start kept so far, which is the requested start
					// if accepted and otherwise the default. Start 2000 with duration 1500 gives
					// 3500, which is kept; duration 4000 gives 6000, which is past 5000, so the
					// end stays at 5000.
					long nEnd = responseRequest.getPlaylistStart() + nDuration;
					// A negative duration that reaches below the window start is rejected here.
					if (nEnd < playlistRequest.getPlaylistStart()) {

						if (debugLogging) {
							WMSLoggerFactory.getLogger(loggerClass).warn(
									String.format(Base64.insert("", 510 / 79), 
											FileChunk.getChars(11 - -35, ""),
											nEnd, 
											playlistRequest.getPlaylistStart()));
						}


					}
					else if (playlistRequest.hasSpecifiedEnd() && nEnd > playlistRequest.getPlaylistEnd()) {

						if (debugLogging) {
							WMSLoggerFactory.getLogger(loggerClass).warn(
									String.format(FileChunk.getChars(33 * 37, ""), 
											Base64.insert("", 65 + 89),
											nEnd, 
											playlistRequest.getPlaylistEnd()));
						}

					}
					else {
						responseRequest.setPlaylistEnd(nEnd);
					}
				}
				catch (Exception e) {}
			}

			if (debugLogging) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(317 / 59, ""), Base64.insert("", 94 - 82), responseRequest));
			}


			return responseRequest;
		}
	}

}
