/*
 * Background thread that calls the module's ping every interval milliseconds (4000 by default) and
 * keeps looping until doStop clears the running flag under the shared lock.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{

	protected boolean running = true;
	protected Object lock = new Object();
	protected ModuleDRMVerimatrix module = null;
    protected int interval = 4000;

	public VerimatrixPinger()
	{
	}

	public void setInterval(int value)
	{
		interval = value;
	}

	public void setModule(ModuleDRMVerimatrix module)
	{
		this.module = module;
	}
	
    public void doStop()
    {
        synchronized(lock)
        {
            running = false;
        }
    }

	@Override
	public void run()
	{
		while(true)
		{
			try
			{
				if(module != null)
					module.ping();

				sleep(interval);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(FileChunk.getChars(43 * 9, "")+e.toString());
			}

            // The stop flag is read only after a ping and sleep, so stopping can take up to one
            // interval. If ping throws, the sleep is skipped and the next ping follows at once.
            synchronized(lock)
            {
                if(!running)
                {
                    break;
                }
            }

		}
	}
	


}
