/*
 * Starts the server with an application that lists three key modules by class name. It checks that
 * each module is refused with a WARN line naming a LicensingException, that the application keeps
 * no modules, and that a live key event afterwards leaves its key info empty. An appender on the
 * root logger records each event as level plus message so these lines can be searched.
 */
package com.lanteza.wms.drm.module;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

// The three key modules listed for an application: the start creates each by class name, each refuses (licence), the server runs on.
public class DRMModulesLoadingTest
{
	static final String[] MODULES = { "com.lanteza.wms.drm.module.buydrm.ModuleDRMBuyDRM", "com.lanteza.wms.drm.module.ezdrm.ModuleDRMEZDRM", "com.lanteza.wms.drm.module.verimatrix.ModuleDRMVerimatrix" };

	@TempDir
	Path home;

	@Test
	public void modulesRefuseAndServerRunsOn() throws Exception
	{
		final List<String> warnings = new ArrayList<String>();
		AppenderSkeleton appender = new AppenderSkeleton()
		{
			protected void append(LoggingEvent event)
			{
				// Events may arrive from server threads, so additions are serialised on the list.
				synchronized (warnings)
				{
					warnings.add(event.getLevel() + " " + event.getRenderedMessage());
				}
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				return false;
			}
		};
		Logger.getRootLogger().addAppender(appender);
		Bootstrap bootstrap = new Bootstrap(BootstrapTest.writeConf(home, "applications=drm\napplication.drm.modules=" + String.join(", ", MODULES) + "\n"));
		bootstrap.start();
		try
		{
			IApplicationInstance appInstance = bootstrap.getVHost().getApplication("drm").getAppInstance(null);
			assertTrue(appInstance.getModFunctions().getModules().isEmpty());
			// Each module needs its own matching line, and its class name is the failure message.
			for (String className : MODULES)
				assertTrue(warnings.stream().anyMatch(w -> w.startsWith("WARN") && w.contains("module " + className + " not loaded: com.lanteza.wms.server.LicensingException")), className);

			// the events reach no module: the key stays empty
			PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
			appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, "stream1", keyInfo);
			assertNull(keyInfo.getKeyId());
		}
		finally
		{
			bootstrap.stop();
			// Removed last so the root logger does not keep feeding this list in later tests of
			// the same JVM.
			Logger.getRootLogger().removeAppender(appender);
		}
	}
}
