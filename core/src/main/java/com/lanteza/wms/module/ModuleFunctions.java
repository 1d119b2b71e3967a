/*
 * Dispatches named events to registered module objects through reflection. Each typed wrapper
 * passes its event name and arguments to call. For every module, in registration order, call
 * invokes the first public method whose name equals the event and whose parameter types accept the
 * arguments. The module list is guarded by the instance's monitor, and call iterates a snapshot,
 * so a module added during a dispatch receives only later events. An exception thrown inside a
 * handler is logged with the module's class name and does not stop the remaining modules from
 * receiving the event.
 */
package com.lanteza.wms.module;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class ModuleFunctions
{
	/**
	 * Registration order is dispatch order; the same object added twice receives every event
	 * twice.
	 */
	private List<Object> modules = new ArrayList<Object>();

	public synchronized void addModule(Object module)
	{
		modules.add(module);
	}

	public synchronized List<Object> getModules()
	{
		// Returns a copy, so call can iterate it while addModule runs on another thread.
		return new ArrayList<Object>(modules);
	}

	public void call(String eventName, Object... args)
	{
		for (Object module : getModules())
		{
			// getMethods lists public methods, inherited ones included, in no fixed order. When a
			// name is overloaded, the first accepting overload found is the one invoked.
			for (Method method : module.getClass().getMethods())
			{
				if (!method.getName().equals(eventName) || !accepts(method.getParameterTypes(), args))
					continue;
				try
				{
					method.invoke(module, args);
				}
				catch (InvocationTargetException e)
				{
					// getCause is the handler's own exception, logged with its stack trace; the
					// IllegalAccessException branch below logs only its text.
					WMSLoggerFactory.getLogger(ModuleFunctions.class).error("ModuleFunctions." + eventName + "[" + module.getClass().getName() + "]: " + e.getCause(), e.getCause());
				}
				catch (IllegalAccessException e)
				{
					WMSLoggerFactory.getLogger(ModuleFunctions.class).error("ModuleFunctions." + eventName + "[" + module.getClass().getName() + "]: " + e);
				}
				// At most one method runs per module: the loop stops after the first invocation
				// attempt, even when that attempt failed.
				break;
			}
		}
	}

	/**
	 * Matches on argument count first, then position by position. A null argument fits any
	 * parameter, and a primitive parameter is never type-checked here; both cases are left to
	 * invoke, which rejects a mismatch with IllegalArgumentException.
	 */
	private static boolean accepts(Class<?>[] types, Object[] args)
	{
		if (types.length != args.length)
			return false;
		for (int i = 0; i < types.length; i++)
		{
			if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i]))
				return false;
		}
		return true;
	}

	public void onAppStart(Object appInstance)
	{
		call("onAppStart", appInstance);
	}

	public void onAppStop(Object appInstance)
	{
		call("onAppStop", appInstance);
	}

	public void onHTTPCupertinoEncryptionKeyCreateLive(Object appInstance, String streamName, byte[] encKey)
	{
		call("onHTTPCupertinoEncryptionKeyCreateLive", appInstance, streamName, encKey);
	}

	public void onHTTPCupertinoEncryptionKeyCreateVOD(Object httpSession, byte[] encKey)
	{
		call("onHTTPCupertinoEncryptionKeyCreateVOD", httpSession, encKey);
	}

	public void onHTTPCupertinoEncryptionKeyData(Object httpSession, Object req, Object resp, byte[] encKey)
	{
		call("onHTTPCupertinoEncryptionKeyData", httpSession, req, resp, encKey);
	}

	public void onHTTPCupertinoEncryptionKeyRequest(Object httpSession, Object req, Object resp)
	{
		call("onHTTPCupertinoEncryptionKeyRequest", httpSession, req, resp);
	}

	public void onHTTPCupertinoEncryptionKeyLiveChunk(Object liveStreamPacketizer, String streamName, Object encInfo, long chunkId, int mode)
	{
		// Through varargs, chunkId and mode arrive boxed as Long and Integer; accepts passes them
		// to primitive long and int parameters without a check, and invoke unboxes them.
		call("onHTTPCupertinoEncryptionKeyLiveChunk", liveStreamPacketizer, streamName, encInfo, chunkId, mode);
	}

	public void onHTTPCupertinoEncryptionKeyVODChunk(Object httpSession, Object index, Object encInfo, long chunkId, int mode)
	{
		call("onHTTPCupertinoEncryptionKeyVODChunk", httpSession, index, encInfo, chunkId, mode);
	}

	public void onHTTPSanJoseEncryptionKeyCreateLive(Object appInstance, String streamName, byte[] encKey)
	{
		call("onHTTPSanJoseEncryptionKeyCreateLive", appInstance, streamName, encKey);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateLive(Object appInstance, String streamName, Object playReadyKeyInfo)
	{
		call("onHTTPSmoothStreamingPlayReadyCreateLive", appInstance, streamName, playReadyKeyInfo);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(Object httpSession, Object playReadyKeyInfo)
	{
		call("onHTTPSmoothStreamingPlayReadyCreateVOD", httpSession, playReadyKeyInfo);
	}
}
