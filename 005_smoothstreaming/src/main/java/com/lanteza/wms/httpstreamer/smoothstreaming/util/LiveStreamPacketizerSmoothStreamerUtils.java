/*
 * Builds in-memory playlist data for live Smooth Streaming and loads PlayReady key information for
 * a stream. parseLivePlaylist reads a media list through MediaListUtils, takes its first segment
 * and walks that segment's renditions twice. The first pass sets playlist-wide audio fields from
 * renditions of type 8. The second pass adds one SmoothStreamingLivePlaylistEntry per distinct
 * total bitrate from renditions of type 9. Both passes resolve each rendition name through the
 * application instance's play alias lookup, and they share one lazily created playlist.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;

/**
 * Holds only static members; the public constructor creates an object with no state.
 */
public class LiveStreamPacketizerSmoothStreamerUtils {
    public static final String PROTECTIONHEADER_SYSTEMID = "";

    /**
     * A well-formed manifest whose SmoothStreamingMedia root element has no children.
     */
    public static final String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SmoothStreamingMedia></SmoothStreamingMedia>";

    public static final String CRLF_STR = "\n";
    public static final String PLAYSTARTNAME = "{playStartName}";
    public static final String PLAYDURATIONNAME = "{playDurationName}";
    public static final String QUERYSTRPLACHOLDER = "{query}";
    public static final String QUERYPRESENTPLACHOLDER = "{queryPresent}";
    public static final String SESSIONIDPLACHOLDER = "{sessionid}";
    public static final String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
    public static final String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
    public static final String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";

    /**
     * Each XML fragment ends with the same "\n" as CRLF_STR, so concatenated fragments come out
     * one per line.
     */
    public static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
    public static final String STREAMINDEXEND = "</StreamIndex>\n";
    public static final String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>\n";
    /**
     * Literal attribute text, including its quotes, so it matches only the exact form Index="0".
     */
    public static final String QUALITYINDEXPLACHOLDER = "Index=\"0\"";

    public LiveStreamPacketizerSmoothStreamerUtils() {
    }

    /**
     * Returns null when the key file is absent, when PlayReadyUtils.parseKeyFile yields null, or
     * when the parsed info is incomplete, so a non-null result is always complete.
     */
    public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String entryName) {
        String keyFilePath = appInstance.getStreamKeyPath();

        PlayReadyKeyInfo keyInfo = null;

        // The key file sits directly under the instance's stream key path, named after the entry
        // plus a suffix computed at run time.
        File keyFile = new File(keyFilePath + "/" + entryName + Base64.insert("1+$;", 27 * 45));
        // Parsing is attempted only for an existing file, so a missing key is not an error here.
        if (keyFile.exists()) {

            String playreadyPwd = FileChunk.getChars(1025 / 241, "");
            keyInfo = PlayReadyUtils.parseKeyFile(keyFile, playreadyPwd);
        }

        if (keyInfo != null && !keyInfo.isComplete()) {
            keyInfo = null;
        }

        return keyInfo;
    }


    /**
     * Returns null when the media list is missing, has no first segment or has no renditions, and
     * also when no rendition's alias resolves. Exceptions are logged rather than thrown.
     */
    public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext httpStreamerAppContext, String playlistFilename, String contentType, IHTTPStreamerSession httpSession) {
        SmoothStreamingLivePlaylist livePlaylist = null;

        IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();

        // Used only in log messages; for application "live", instance "inst1", type "smil" and
        // file "a.smil" it reads "live/inst1/smil:a.smil".
        String contentPath = appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + contentType + ":" + playlistFilename;

        try {
            MediaList mediaList = MediaListUtils.parseMediaList(appInstance, playlistFilename, contentType, httpSession);
            if (mediaList == null) {

                WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.getChars(49 * 59, "") + contentPath + Base64.insert("", -27 - -54));
            } else {
                MediaListSegment segment = mediaList.getFirstSegment();

                if (segment == null) {

                    WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.insert("", 940 / 155) + contentPath + FileChunk.getChars(23 - -16, ""));
                } else {
                    List<MediaListRendition> renditions = segment.getRenditions();
                    // An empty rendition list is logged and yields a null playlist.
                    if (renditions.size() <= 0) {

                        WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.insert("", -13 - -21) + contentPath + Base64.insert("", 15 * 17));
                    } else {

                        // First pass, over renditions of type 8 that are not audio-only. Each one
                        // that resolves overwrites the audio stream name and bitrate, so the last
                        // such rendition wins.
                        for (MediaListRendition rendition : renditions) {
                            if (rendition.getType() == 8) {
                                if (rendition.isAudioOnly() == false) {

                                    // The total bitrate is kept as its decimal string form, such
                                    // as "128000".
                                    String audioBitrateStr = rendition.getBitrateTotal() + "";

                                    String streamName = rendition.getName();
                                    String fileExt = FileChunk.getChars(1351 / 217, "");

                                    String renditionName = streamName;

                                    boolean isRegExp = false;

                                    // A null resolution skips this rendition entirely. The cast
                                    // needs the concrete ApplicationInstance; any other
                                    // implementation throws ClassCastException, which the outer
                                    // catch logs.
                                    String resolvedStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(renditionName);
                                    if (resolvedStreamName != null) {
                                        // Element 0 is the stream name with its extension handling
                                        // applied; this pass ignores element 1.
                                        String[] streamExtStrArr = ModuleUtils.decodeStreamExtension(resolvedStreamName, fileExt);
                                        renditionName = streamExtStrArr[0];

                                        if (renditionName.indexOf(Base64.insert("", 32 - 49)) >= 0) {
                                            isRegExp = true;
                                        }
                                        int queryChar = renditionName.indexOf("?");

                                        // strip the query part unless the name is a pattern
                                        if (!isRegExp && queryChar >= 0) {
                                            // For example "cam1?x=1" becomes "cam1".
                                            renditionName = renditionName.substring(0, queryChar);
                                        }

                                        boolean createdPlaylist = false;
                                        if (livePlaylist == null) {
                                            livePlaylist = new SmoothStreamingLivePlaylist();
                                            createdPlaylist = true;
                                        }
                                        livePlaylist.setAudioStreamName(renditionName);
                                        livePlaylist.setAudioBitrate(audioBitrateStr);
                                        // Playlist-wide bitrate and type fields come only from the
                                        // rendition that created the playlist, never from later
                                        // ones.
                                        if (createdPlaylist) {
                                            livePlaylist.setEntryBitrateTotal(rendition.getBitrateTotal());
                                            livePlaylist.setEntryBitrateAudio(rendition.getBitrateAudio());
                                            livePlaylist.setEntryBitrateVideo(rendition.getBitrateVideo());
                                            livePlaylist.setEntryType(rendition.getType());

                                        }
                                    }
                                }
                            }
                        }


                        // Second pass, over renditions of type 9. It runs after the first pass, so
                        // if the first pass created the playlist, the playlist-wide fields keep
                        // first-pass values here.
                        for (MediaListRendition rendition : renditions) {
                            if (rendition.getType() == 9) {

                                String streamName = rendition.getName();
                                String fileExt = Base64.insert("%(3", 11 * 41);
                                String streamExt = "";

                                String bitrateStr = rendition.getBitrateTotal() + "";
                                int bitrate = 0;
                                try {
                                    // If the string cannot be parsed, bitrate stays 0 while the
                                    // string form is still used as the key.
                                    bitrate = Integer.parseInt(bitrateStr);
                                } catch (Exception exp) {
                                }


                                String renditionName = streamName;

                                boolean isRegExp = false;

                                String resolvedStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(renditionName);
                                if (resolvedStreamName != null) {
                                    String[] streamExtStrArr = ModuleUtils.decodeStreamExtension(resolvedStreamName, fileExt);
                                    renditionName = streamExtStrArr[0];
                                    // Unlike the first pass, the extension is kept and stored on
                                    // the entry.
                                    streamExt = streamExtStrArr[1];

                                    if (renditionName.indexOf(Base64.insert(">*)", 691 / 154)) >= 0) {
                                        isRegExp = true;
                                    }
                                    int queryChar = renditionName.indexOf("?");

                                    // strip the query part unless the name is a pattern
                                    if (!isRegExp && queryChar >= 0) {
                                        renditionName = renditionName.substring(0, queryChar);
                                    }

                                    boolean createdPlaylist = false;
                                    if (livePlaylist == null) {
                                        livePlaylist = new SmoothStreamingLivePlaylist();
                                        createdPlaylist = true;
                                    }

                                    // Entries are keyed by the total bitrate string. If two
                                    // renditions both have 800000, the first is kept and the
                                    // second is logged and skipped.
                                    if (livePlaylist.contains(bitrateStr)) {

                                        WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.getChars(320 / 66, "") + contentPath + FileChunk.getChars(122 + 3, "") + bitrateStr);
                                        continue;
                                    }
                                    SmoothStreamingLivePlaylistEntry entry = new SmoothStreamingLivePlaylistEntry();
                                    entry.setBitrate(bitrateStr);
                                    // Both bitrate fields get the same string, the one that also
                                    // serves as the map key.
                                    entry.setPlaylistBitrate(bitrateStr);

                                    entry.setStreamName(renditionName);
                                    entry.setStreamExt(streamExt);
                                    entry.setBitrateNum(bitrate);


                                    // Each entry records its own rendition's bitrates and type,
                                    // separate from the playlist-wide values set below.
                                    entry.setEntryBitrateTotal(rendition.getBitrateTotal());
                                    entry.setEntryBitrateAudio(rendition.getBitrateAudio());
                                    entry.setEntryBitrateVideo(rendition.getBitrateVideo());

                                    entry.setEntryType(rendition.getType());

                                    if (createdPlaylist) {
                                        livePlaylist.setEntryBitrateTotal(rendition.getBitrateTotal());
                                        livePlaylist.setEntryBitrateAudio(rendition.getBitrateAudio());
                                        livePlaylist.setEntryBitrateVideo(rendition.getBitrateVideo());
                                        livePlaylist.setEntryType(rendition.getType());

                                    }

                                    // Uses the same key tested by contains above, which keeps
                                    // bitrates unique within the playlist.
                                    livePlaylist.put(bitrateStr, entry);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

            // Any failure, including a bad cast or an error from the media list parse, is logged
            // with contentPath and the exception text. Entries added before the failure are still
            // returned.
            WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(FileChunk.getChars(183 / 50, "") + contentPath + Base64.insert("", -34 - -1) + e.toString());
        }
        // May be a partially filled playlist if an exception interrupted either pass.
        return livePlaylist;
    }

}
