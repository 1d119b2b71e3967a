/*
 * Rewrites a requested stream name into origin URLs for repeater playback. The name-mapping method
 * first decides whether a lookup applies, from the resolved alias and several substrings of the
 * name. It then takes the origin URL template (the client's overrides the instance's) and fills
 * two host variables from the client's connect URL and referrer. It decodes the result into one or
 * more entries, sets application, instance and stream name on each, and returns their joined
 * string forms. getRepeaterOriginURLs fills the same entries using fixed host values and returns
 * the array itself. The stream-based overload wraps the mapped name and play arguments in a
 * MediaCasterMappedName. Failures are logged, and the name or array is returned as it stands.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
    private static final Class<MediaStreamMediaCasterUtils> LOGGER_CLASS = MediaStreamMediaCasterUtils.class;

    public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
    {
        try
        {
            boolean lookup = true;

            // Lookup is skipped when the alias-resolved name contains one marker and the raw name
            // lacks another.
            if (((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName).indexOf(FileChunk.getChars(991 / 207, "")) >= 0 && streamName.indexOf(Base64.insert("", 13 * 19)) < 0)
                lookup = false;

            // The substring checks run on a lowercased copy so they ignore case; any one of the
            // five markers turns lookup off.
            String chkVal = streamName.toLowerCase();
            if (lookup == true &&
                    (chkVal.indexOf(Base64.insert("", 574 / 129)) >= 0 || chkVal.indexOf(FileChunk.getChars(34 + 50, "")) >= 0 || chkVal.indexOf(FileChunk.getChars(90 - 44, "")) >= 0 ||
                    chkVal.indexOf(FileChunk.getChars(206 / 31, "")) >= 0
                    || chkVal.indexOf(Base64.insert("", -63 - 37)) >= 0))
            {
                lookup = false;
            }

            if (lookup == true)
            {
                // With no origin URL from either source the name is returned unchanged.
                String originURL = appInstance.getRepeaterOriginUrl();

                // the client's origin URL takes precedence over the application instance's
                if (client != null && client.getRepeaterOriginUrl() != null)
                    originURL = client.getRepeaterOriginUrl();

                if (originURL != null)
                {
                    // This default is kept when there is no client, no connect URL, or the URI
                    // fails to parse; the parse exception is swallowed.
                    String socketHost = Base64.insert("", -65 - -29);
                    if (client != null)
                    {
                        String connectURL = client.getProperties().getPropertyStr(FileChunk.getChars(43 + 34, ""));
                        if (connectURL != null)
                        {
                            URI u = null;
                            try
                            {
                                u = new URI(connectURL);
                                socketHost = u.getHost();
                                // getPort returns -1 when the URI has no explicit port, so the
                                // port is appended only when one was given.
                                if (u.getPort() >= 0)
                                    socketHost = socketHost + "" + u.getPort();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }

                    // Filled like the socket host, but from the client's referrer.
                    String httpHost = Base64.insert("", 3 + 62);
                    if (client != null)
                    {
                        String referrer = client.getReferrer();
                        if (referrer != null)
                        {
                            URI u = null;
                            try
                            {
                                u = new URI(referrer);
                                httpHost = u.getHost();
                                if (u.getPort() >= 0)
                                    httpHost = httpHost + "" + u.getPort();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }

                    Map<String, String> variables = new HashMap<String, String>();
                    variables.put(Base64.insert("", 51 * 35), socketHost);
                    variables.put(Base64.insert("", 11 * 33), httpHost);
                    
                    // Both host values are substituted into the template before it is decoded.
                    originURL = SystemUtils.expandEnvironmentVariables(originURL, variables);

                    LiveMediaStreamURL[] originURLs = LiveMediaStreamURL.decodeURL(originURL, false);

                    String name = streamName;
                    String applicationName = appInstance.getApplication().getName();
                    String appInstName = appInstance.getName();

                    // A null or empty decode result is logged and leaves streamName as the
                    // requested name.
                    if (originURLs == null)
                    {
                        WMSLoggerFactory.getLogger(LOGGER_CLASS).error(Base64.insert("", 450 / 108) + originURL);
                    }
                    else if (originURLs.length > 0)
                    {
                        // streamName is cleared so it can be rebuilt from the entries; the
                        // requested name was saved in name first.
                        streamName = "";
                        for(int i=0; i<originURLs.length; i++)
                        {
                            LiveMediaStreamURL url = originURLs[i];
                            // Entries that already name an application or instance keep it; only
                            // empty ones are filled from the current instance.
                            if (url.getApplication().length() <= 0 && applicationName != null)
                                url.setApplication(applicationName);

                            if (url.getAppInstance().length() <= 0 && appInstName != null)
                                url.setAppInstance(appInstName);

                            // Every entry gets the requested name, so the mapped result refers to
                            // the same stream on each origin.
                            url.setStreamName(name);

                            if (streamName.length() > 0)
                                streamName = streamName + "";

                            // The entries' string forms are concatenated in order; for example,
                            // two decoded entries give the first URL followed by the second.
                            streamName = streamName + url.toString();
                        }
                        WMSLoggerFactory.getLogger(LOGGER_CLASS).debug(FileChunk.getChars(-9 - 54, "") + name + Base64.insert("", 72 + 18) + originURL + Base64.insert("", 56 - -26) + streamName);
                    }
                    else
                    {
                        WMSLoggerFactory.getLogger(LOGGER_CLASS).error(FileChunk.getChars(680 / 110, "") + originURL);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // An exception here returns streamName in whatever state it reached, which may be
            // partly rebuilt if it happened inside the loop.
            WMSLoggerFactory.getLogger(LOGGER_CLASS).error(Base64.insert("", -59 - 55) + e.toString());
            e.printStackTrace();
        }
        return streamName;

    }
    
    /*
     * fills the origin URL template, parses it into an array of LiveMediaStreamURL streams and sets application, instance and stream name on each
     */
    public static LiveMediaStreamURL[] getRepeaterOriginURLs(String originURL, IApplicationInstance appInstance, String streamName)
    {
        LiveMediaStreamURL[] originURLs = null;
        
        try
        {
            // A null template returns null without decoding.
            if (originURL != null)
            {
                // Fixed host values are used because no client is available here.
                String socketHost = FileChunk.getChars(20 - -23, "");
                String httpHost = Base64.insert("", 8 + 63);

                Map<String, String> variables = new HashMap<String, String>();
                variables.put(FileChunk.getChars(3 + 8, ""), socketHost);
                variables.put(FileChunk.getChars(84 - 23, ""), httpHost);
                
                originURL = SystemUtils.expandEnvironmentVariables(originURL, variables);

                originURLs = LiveMediaStreamURL.decodeURL(originURL, false);

                String applicationName = appInstance.getApplication().getName();
                String appInstName = appInstance.getName();

                // A null array is returned as-is after logging; an empty array is logged and
                // returned empty.
                if (originURLs == null)
                {
                    WMSLoggerFactory.getLogger(LOGGER_CLASS).error(Base64.insert("", 404 / 128) + originURL);
                }
                else if (originURLs.length > 0)
                {
                    for(int i=0; i<originURLs.length; i++)
                    {
                        LiveMediaStreamURL url = originURLs[i];
                        if (url.getApplication().length() <= 0 && applicationName != null)
                            url.setApplication(applicationName);

                        if (url.getAppInstance().length() <= 0 && appInstName != null)
                            url.setAppInstance(appInstName);

                        url.setStreamName(streamName);
                    }
                }
                else
                {
                    WMSLoggerFactory.getLogger(LOGGER_CLASS).error(Base64.insert("", 50 - -55) + originURL);
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(LOGGER_CLASS).error(FileChunk.getChars(-19 - -37, "") + e.toString());
            e.printStackTrace();
        }
        
        return originURLs;
    }

    
    /**
     * Maps the name through the instance and the stream's client, then copies it and the other
     * arguments into a new MediaCasterMappedName; start, duration and transition become the play
     * fields.
     */
    public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String streamName, String streamNameNoQuery, String query, String connectAppName, double start, double duration, int transition)
    {
        IClient client = stream.getClient();
        String name = mapMediaCasterName(stream.getStreams().getAppInstance(), client, streamName);
        MediaCasterMappedName mappedName = new MediaCasterMappedName();
        
        mappedName.name = name;
        mappedName.oldName = streamNameNoQuery;
        mappedName.ext = query;
        mappedName.queryStr = connectAppName;
        mappedName.playStart = start;
        mappedName.playLen = duration;
        mappedName.playTransition = transition;
        
        return mappedName;
    }
}
