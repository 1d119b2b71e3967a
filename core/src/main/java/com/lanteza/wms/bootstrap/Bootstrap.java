package com.lanteza.wms.bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.HTTPListener;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.vhost.VHost;

/**
 * The program's start: reads conf/server.properties, builds the vhost and its applications,
 * serves HTTP and runs until stopped.
 */
public class Bootstrap
{
	private static String nativeLibPath = null;
	private static String configURL = null;

	private File confDir;
	private Properties settings = new Properties();
	private VHost vhost;
	private HTTPListener httpListener;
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
		return settings.getProperty(name, defaultValue).trim();
	}

	public void start() throws IOException
	{
		File log4jConf = new File(confDir, "log4j.properties");
		if (log4jConf.exists())
			PropertyConfigurator.configure(log4jConf.getPath());
		else if (!Logger.getRootLogger().getAllAppenders().hasMoreElements())
			BasicConfigurator.configure();
		WMSLogger logger = WMSLoggerFactory.getLogger(Bootstrap.class);

		try (InputStream in = new FileInputStream(new File(confDir, "server.properties")))
		{
			settings.load(in);
		}
		File home = new File(getSetting("homePath", confDir.getAbsoluteFile().getParent()));
		nativeLibPath = resolve(home, getSetting("nativeLibPath", "lib-native")).getPath();
		configURL = confDir.getAbsoluteFile().toURI().toString();

		vhost = new VHost(getSetting("vhost.name", "_defaultVHost_"), home.getPath());
		vhost.getProperties().setProperty("contentPath", resolve(home, getSetting("contentPath", "content")).getPath());
		for (String name : settings.stringPropertyNames())
		{
			if (name.startsWith("mediaReader."))
			{
				String ext = name.substring(12).toLowerCase();
				vhost.getMediaReaders().put(ext, new MediaReaderItem(ext, getSetting(name, ""), new WMSProperties()));
			}
			else if (name.startsWith("mediaWriter."))
			{
				String ext = name.substring(12).toLowerCase();
				vhost.getMediaWriters().put(ext, new MediaWriterItem(ext, getSetting(name, "")));
			}
		}

		for (String appName : getSetting("applications", "").split(","))
		{
			appName = appName.trim();
			if (appName.length() == 0)
				continue;
			Application application = new Application(vhost, appName);
			String prefix = "application." + appName + ".";
			for (String name : settings.stringPropertyNames())
			{
				if (name.startsWith(prefix))
					application.getProperties().setProperty(name.substring(prefix.length()), getSetting(name, ""));
			}
			vhost.addApplication(application);
			application.getAppInstance(null);
			logger.info("Application created: " + appName);
		}

		httpListener = new HTTPListener(vhost, getSetting("http.address", "127.0.0.1"), Integer.parseInt(getSetting("http.port", "8086")));
		httpListener.start();
		logger.info("Server started");
	}

	private static File resolve(File home, String path)
	{
		File file = new File(path);
		return file.isAbsolute() ? file : new File(home, path);
	}

	public void stop()
	{
		if (httpListener != null)
			httpListener.stop();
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
		Runtime.getRuntime().addShutdownHook(new Thread(bootstrap::stop));
		bootstrap.waitForStop();
	}
}
