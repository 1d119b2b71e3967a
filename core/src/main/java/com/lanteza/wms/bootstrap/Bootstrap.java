/*
 * Starts and stops the server from a conf folder. start sets up logging and reads
 * server.properties, then registers readers, writers, stream types, HTTP providers and casters on
 * one vhost from keys sorted by name. It then adds packetizers, HTTP streamers and the listed
 * applications, publishes each application's configured streams, and finally opens the HTTP
 * listener. stop undoes this and releases a latch, which lets main, waiting after a shutdown hook
 * is registered, return. The static getters only hold values after start has run.
 */
package com.lanteza.wms.bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.server.HTTPListener;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

public class Bootstrap
{
	/**
	 * Set by start and read through the static getters; both are null until a start has run.
	 */
	private static String nativeLibPath = null;
	private static String configURL = null;

	private File confDir;
	private Properties settings = new Properties();
	private VHost vhost;
	private HTTPListener httpListener;
	private List<Stream> streams = new ArrayList<Stream>();
	/**
	 * Released by stop so that waitForStop, and with it main, can return.
	 */
	private CountDownLatch stopped = new CountDownLatch(1);

	public Bootstrap(File confDir)
	{
		this.confDir = confDir;
	}

	public static String getNativeLibPath()
	{
		return nativeLibPath;
	}

	public static String getConfigURL()
	{
		return configURL;
	}

	public VHost getVHost()
	{
		return vhost;
	}

	public int getHTTPPort()
	{
		return httpListener.getPort();
	}

	public String getSetting(String name, String defaultValue)
	{
		// defaultValue must not be null, since a missing key with a null default would fail on
		// trim.
		return settings.getProperty(name, defaultValue).trim();
	}

	public void start() throws IOException
	{
		// A log4j.properties in the conf folder wins. Otherwise a console setup is added only when
		// the root logger has no appenders yet, so logging already configured by the host program
		// is kept.
		File log4jConf = new File(confDir, "log4j.properties");
		if (log4jConf.exists())
			PropertyConfigurator.configure(log4jConf.getPath());
		else if (!Logger.getRootLogger().getAllAppenders().hasMoreElements())
			BasicConfigurator.configure();
		WMSLogger logger = WMSLoggerFactory.getLogger(Bootstrap.class);

		// server.properties must exist; a missing file makes start throw before anything is built.
		try (InputStream in = new FileInputStream(new File(confDir, "server.properties")))
		{
			settings.load(in);
		}
		// The default home is the conf folder's parent, so /srv/wms/conf gives /srv/wms.
		File home = new File(getSetting("homePath", confDir.getAbsoluteFile().getParent()));
		nativeLibPath = resolve(home, getSetting("nativeLibPath", "lib-native")).getPath();
		configURL = confDir.getAbsoluteFile().toURI().toString();
		VHostUtils.loadNativeLibraries(nativeLibPath);

		vhost = new VHost(getSetting("vhost.name", "default"), home.getPath());
		vhost.getProperties().setProperty("contentPath", resolve(home, getSetting("contentPath", "content")).getPath());
		// in name order: a stream type comes before its properties (streamType.<name>.property.<X>)
		for (String name : new TreeSet<String>(settings.stringPropertyNames()))
		{
			int property = name.indexOf(".property.");
			if (name.startsWith("mediaReader."))
			{
				// 12 is the length of "mediaReader.", so "mediaReader.MP4" registers the extension
				// "mp4".
				String ext = name.substring(12).toLowerCase();
				vhost.getMediaReaders().put(ext, new MediaReaderItem(ext, getSetting(name, ""), new WMSProperties()));
			}
			else if (name.startsWith("mediaWriter."))
			{
				String ext = name.substring(12).toLowerCase();
				vhost.getMediaWriters().put(ext, new MediaWriterItem(ext, getSetting(name, "")));
			}
			else if (name.startsWith("streamType.") && property > 0)
			{
				// 11 and 10 are the lengths of "streamType." and ".property.". So
				// "streamType.live.property.x" sets x on type live, but only when a def of exactly
				// that name comes back.
				StreamItem streamDef = vhost.getStreamTypes().getStreamDef(name.substring(11, property));
				if (streamDef != null && streamDef.getName().equals(name.substring(11, property)))
					streamDef.getProperties().setProperty(name.substring(property + 10), getSetting(name, ""));
			}
			else if (name.startsWith("streamType."))
			{
				// Padding with three commas and keeping empty parts guarantees at least four
				// entries: "a,b" yields a, b and blanks, and the blanks become null.
				String[] classes = (getSetting(name, "") + ",,,").split(",", -1);
				vhost.getStreamTypes().addStreamDef(new StreamItem(name.substring(11), classOrNull(classes[0]), classOrNull(classes[1]), classOrNull(classes[2]), classOrNull(classes[3])));
			}
			else if (name.startsWith("httpProvider."))
			{
				// The value must hold two comma-separated parts. One without a comma fails on
				// provider[1] and is logged and skipped like any other failure.
				String[] provider = getSetting(name, "").split(",");
				try
				{
					vhost.addHTTPProvider(provider[0].trim(), provider[1].trim(), new WMSProperties());
				}
				catch (Exception e)
				{
					logger.error("HTTP provider " + name + " not created: " + e);
				}
			}
			else if (name.startsWith("mediaCaster.") && name.indexOf('.', 12) > 0)
			{
				// For "mediaCaster.rtp.timeout" the caster is "rtp" and the property is "timeout";
				// 13 skips "mediaCaster." and the dot after the name. Keys without that second dot
				// match no branch and are ignored.
				String casterName = name.substring(12, name.indexOf('.', 12));
				MediaCasterItem mediaCaster = vhost.getMediaCasterList().getMediaCasterDef(casterName);
				// A def is created the first time its caster appears, so every property of one
				// caster lands on the same def.
				if (mediaCaster == null)
				{
					mediaCaster = new MediaCasterItem(casterName);
					vhost.getMediaCasterList().addMediaCasterDef(mediaCaster);
				}
				mediaCaster.getProperties().setProperty(name.substring(casterName.length() + 13), getSetting(name, ""));
			}
		}

		vhost.getLiveStreamPacketizerList().addFromSettings(settings);
		for (HTTPStreamerItem item : HTTPStreamerItem.fromSettings(settings))
			vhost.addHTTPStreamer(item);

		// Applications are built only for names in the comma-separated "applications" setting.
		// "application.<name>.X" keys for unlisted names are ignored.
		for (String appName : getSetting("applications", "").split(","))
		{
			appName = appName.trim();
			if (appName.length() == 0)
				continue;
			Application application = new Application(vhost, appName);
			String prefix = "application." + appName + ".";
			// All settings are copied before getAppInstance is called, because an
			// ApplicationInstance copies its application's settings and loads modules only when
			// constructed.
			for (String name : settings.stringPropertyNames())
			{
				if (name.startsWith(prefix))
					application.getProperties().setProperty(name.substring(prefix.length()), getSetting(name, ""));
			}
			vhost.addApplication(application);
			application.getAppInstance(null);
			logger.info("Application created: " + appName);
		}

		// Each application setting "stream.<name>" publishes a stream of that name from the
		// setting's value. The streams are kept so that stop can close them.
		for (IApplication application : vhost.getApplications())
		{
			for (String name : application.getProperties().keySet())
			{
				if (!name.startsWith("stream."))
					continue;
				String streamName = name.substring(7);
				String item = application.getProperties().getPropertyStr(name);
				Stream stream = Stream.createInstance(application.getAppInstance(null), streamName);
				stream.play(item, 0, -1, true);
				streams.add(stream);
				logger.info("Stream published: " + application.getName() + "/" + streamName + " from " + item);
			}
		}

		httpListener = new HTTPListener(vhost, getSetting("http.address", "127.0.0.1"), Integer.parseInt(getSetting("http.port", "8086")));
		httpListener.start();
		logger.info("Server started");
	}

	private static String classOrNull(String className)
	{
		// Blank entries become null, and the others are trimmed.
		return className.trim().length() == 0 ? null : className.trim();
	}

	private static File resolve(File home, String path)
	{
		// Relative paths are taken against home, so "content" under /srv/wms gives
		// /srv/wms/content; absolute paths are kept as given.
		File file = new File(path);
		return file.isAbsolute() ? file : new File(home, path);
	}

	public void stop()
	{
		// Published streams close first, then the listener stops, then each application shuts
		// down. Every application added by start is an Application, which the cast relies on.
		for (Stream stream : streams)
			stream.closeAndWait();
		if (httpListener != null)
			httpListener.stop();
		if (vhost != null)
		{
			for (IApplication application : vhost.getApplications())
				((Application)application).shutdown();
		}
		stopped.countDown();
		WMSLoggerFactory.getLogger(Bootstrap.class).info("Server stopped");
	}

	public void waitForStop() throws InterruptedException
	{
		stopped.await();
	}

	public static void main(String[] args) throws Exception
	{
		final Bootstrap bootstrap = new Bootstrap(new File(args.length > 0 ? args[0] : "conf"));
		bootstrap.start();
		// The hook runs stop when the JVM exits, releasing the latch that main waits on below.
		Runtime.getRuntime().addShutdownHook(new Thread(bootstrap::stop));
		bootstrap.waitForStop();
	}
}
