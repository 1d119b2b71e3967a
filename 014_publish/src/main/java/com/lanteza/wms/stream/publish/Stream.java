/*
 * Plays a list of media items, one after another, into a single published stream. Work is done by
 * a worker thread that the first play or addToPlaylist call starts. Public methods change the
 * playlist, or ask for a jump by setting nextItem, while holding lock. The worker's run loop picks
 * these changes up, hands each item to startItem to swap the active publishing provider, and polls
 * that provider until it reports the item is finished. Listeners, guarded by their own monitor,
 * hear each item stop and start. After close, the run loop ends and then closes the provider and
 * the publisher.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Stream implements Runnable
{
	/**
	 * When true, startItem logs one info line each time it starts an item.
	 */
	private boolean switchLog = true;
	private Publisher publisher = null;
	private IPublishingProvider provider = null;
	private String streamName = null;
	private boolean closed = false;
	private Thread worker = null;
	private boolean running = false;

	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();

	private PlaylistItem currentItem = null;
	private PlaylistItem nextItem = null;

	private boolean repeat = true;
	/**
	 * Milliseconds the worker sleeps between polls. initialize may replace it from the application
	 * instance's stream properties.
	 */
	private int pollingInterval = 75;

	/**
	 * Guards the playlist, currentItem, nextItem, provider, publisher, closed, running and repeat.
	 */
	private Object lock = new Object();

	private List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();

	/**
	 * True until the worker starts its first item, or again after a reset play. With repeat off, a
	 * finished playlist leaves currentItem null and fresh false, so the worker idles instead of
	 * restarting at item 0.
	 */
	private boolean fresh = true;
	private boolean sendOnMetadata = false;
	private boolean timesInMilliseconds = false;
	/**
	 * Passed to live providers as their start-on-previous buffer time.
	 */
	private long startBufferTime = 4100;
	private boolean startOnKeyFrame = false;

	/**
	 * Added to the publisher's max timecode when a new item starts, so its timestamps follow the
	 * previous item's.
	 */
	private int timeOffsetBetweenItems = 0;

	public static Stream createInstance(IVHost vhost, String applicationName, String streamName)
	{
		// Delegates to the four-argument overload, using an instance name returned by
		// Base64.insert.
		return createInstance(vhost, applicationName, Base64.insert("", 897 / 184), streamName);
	}

	public static Stream createInstance(IVHost vhost, String applicationName, String appInstanceName, String streamName)
	{
		Stream streamObj = null;		
		
		// Returns null without building a Stream when no Publisher could be created.
		Publisher publisher = Publisher.createInstance(vhost, applicationName, appInstanceName);
		if (publisher != null)
		{
			streamObj = new Stream();
			streamObj.initialize(publisher,streamName);
		}
						
		return streamObj;		
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public static Stream createInstance(IApplicationInstance appInstance, String streamName)
	{
		Stream streamObj = null;		
		
		Publisher publisher = Publisher.createInstance(appInstance);
		if (publisher != null)
		{
			streamObj = new Stream();
			streamObj.initialize(publisher,streamName);
		}
						
		return streamObj;		
	}

	private final void initialize(Publisher publisher, String streamName)
	{
		// Keeps the current 75 ms as the default when the property is absent. The stream name is
		// then published at once, even though no item plays until the worker starts.
		this.pollingInterval = publisher.getAppInstance().getStreamProperties().getPropertyInt(FileChunk.getChars(-63 - 53, ""),this.pollingInterval);
		this.streamName = streamName;
		this.publisher = publisher;
		this.publisher.publish(this.streamName);
	}

	public void run()
	{
		try
		{
			while (true)
			{
				// Stays true when currentItem is already set and no jump is pending. In that case
				// the local nextItem is null, so no item is started and the loop goes on polling
				// the current provider.
				boolean playlistNew = true;
				PlaylistItem nextItem = null;	// next item we want to play from app command
				PlaylistItem notifyStopItem = null;
				
				synchronized(lock)
				{
					//
					// handle next
					//
					if (this.nextItem != null)
					{
						playlistNew = true;
						nextItem = this.nextItem;			
						notifyStopItem = currentItem;
						currentItem = nextItem;
						this.nextItem = null;
					}
					else if (currentItem == null)
					{
						if (this.playlist.size()>0)
						{
							// After the first pass, with repeat off, a playlist that ran to its
							// end is not restarted.
							if(!this.fresh && !this.repeat)
							{
								playlistNew = false;															
							}
							else						
							{
								playlistNew = true;
								nextItem = this.playlist.get(0);			
								notifyStopItem = currentItem;
								currentItem = nextItem;							
							}
						}
						else
						{
							playlistNew = false;							
						}
					}
				}
				
				// Notifications are sent outside lock, so listener code can call back into this
				// Stream without deadlocking.
				if (notifyStopItem != null)
				{
					notifyItemStop(notifyStopItem);			
				}
				
				//
				// start next item
				//
				if (!closed)
				{
					if (!playlistNew)
					{
						Thread.sleep(pollingInterval);
						continue;
					}
					else
					{
						if (nextItem != null)
							startItem(nextItem);
					}
								
					// Cleared after the first start attempt, so a later end of playlist is judged
					// by repeat.
					fresh = false;
				}
				
				Publisher publisher = null;
				IPublishingProvider currentProvider = null;
				
				//
				// play current item
				//
				synchronized(lock)
				{
					// Closing is checked under lock; the loop breaks here and falls through to the
					// cleanup below.
					if (closed)
						break;
					currentProvider = this.provider;
					publisher = this.publisher;					
				}
				
				// No provider exists yet, for example when startItem found no publisher, so the
				// loop waits and retries.
				if (publisher == null || currentProvider == null)
				{
					Thread.sleep(pollingInterval);
					continue;
				}
				
				// A false return from play means the provider has finished its item. A true return
				// only leads to a sleep of pollingInterval.
				if (!currentProvider.play(publisher))
				{
					PlaylistItem startItemObj = null;
					PlaylistItem endItemObj = null;
					
					//
					// get the next item
					//
					synchronized(lock)
					{
						if (currentItem!=null)
						{
							int currentIdx = currentItem.getIndex();
							int nextIdx = currentIdx + 1;
							// Past the last item, the loop wraps to item 0 when repeat is on.
							// Otherwise currentItem becomes null and the worker idles until a new
							// item or jump arrives. Example: with 3 items and current index 2,
							// nextIdx is 3, so item 0 plays with repeat on, or nothing does with
							// it off.
							if (nextIdx >= playlist.size())
							{
								if (playlist.size() > 0 && repeat)
								{
									startItemObj = playlist.get(0);
									endItemObj = currentItem;
									currentItem = startItemObj;
								}
								else
								{
									// done with playlist
									endItemObj = currentItem;
									currentItem = null;
								}
							}
							else
							{
								startItemObj = playlist.get(nextIdx);	
								endItemObj = currentItem;			
								currentItem = startItemObj;
							}
						}
					}
	
					//
					// stop and start events
					//
					if (endItemObj != null)
					{
						notifyItemStop(endItemObj);			
					}
					
					if (startItemObj != null)
					{
						startItem(startItemObj);
					}					
				}
				else
				{
					Thread.sleep(pollingInterval);
				}
			}
		}
		catch (InterruptedException e)
		{
			// An interrupt counts as a close and still runs the cleanup.
			closed = true;
		}
		
		IPublishingProvider providerObj = null;
		Publisher publisherObj = null;

		// References are taken and cleared under lock, but close and publish are called outside
		// it. After this, playlist is null and running is false, which ends the wait in
		// closeAndWait.
		synchronized(lock)
		{
			providerObj = this.provider;
			publisherObj = this.publisher;
			playlist.clear();
			this.provider = null;
			this.publisher = null;
			playlist = null;
			running = false;
		}

		if (providerObj!=null)
			providerObj.close();

		if (publisherObj != null)
		{
			publisherObj.publish(null);
			publisherObj.close();
		}
	}

	public List<PlaylistItem> getPlaylist()
	{
		// Returns a new list holding the same PlaylistItem objects, so callers can iterate it
		// without holding lock.
		List<PlaylistItem> p = new ArrayList<PlaylistItem>();

		synchronized(lock)
		{
			p.addAll(playlist);

		}
		return p;
	}

	public PlaylistItem getCurrentItem()
	{
		PlaylistItem i = null;
				
		synchronized(lock)
		{
			i = currentItem;
		}

		return i;
	}

	public boolean play(String name, int start, int length, boolean resetFlag)
	{
		boolean start_thread = false;

		PlaylistItem notifyItemStop = null;
		synchronized(lock)
		{
			if (closed)
				return false;

			// A reset empties the playlist and drops the current item, and sets fresh so the
			// worker restarts from item 0. The old item gets a stop notification.
			if (resetFlag)
			{
				playlist.clear();
				notifyItemStop = currentItem;
				currentItem = null;
				fresh = true;
			}
			
			int playlistCount = playlist.size();

			// The new item's index equals the count before adding. Example: on an empty or
			// just-reset playlist it becomes index 0.
			playlist.add(new PlaylistItem(name,start,length,playlistCount));

			// Only the first successful call creates and starts the worker. It is started after
			// lock is released.
			if (worker == null)
			{
				worker = new Thread(this);
				running = true;
				start_thread = true;
			}
		}
		
		if (notifyItemStop != null)
		{
			notifyItemStop(notifyItemStop);			
		}

		if (start_thread)
		{
			worker.start();
		}

		return true;
	}

	public boolean addToPlaylist(int index, String name, int start, int length)
	{
		boolean start_thread = false;

		synchronized(lock)
		{
			if (closed)
				return false;

			// The index is clamped to the range 0 to size. Example: with 3 items, index 7 becomes
			// 3, which appends.
			if (index<0)
				index=0;
			else if (index>playlist.size())
				index = playlist.size();

			playlist.add(index, new PlaylistItem(name,start,length,index));

			int p_size = playlist.size();
			// Every item from the insertion point on is renumbered, so each getIndex matches its
			// list position.
			for(int i=index;i<p_size;i++)
				playlist.get(i).setIndex(i);

			if (worker == null)
			{
				worker = new Thread(this);
				running = true;
				start_thread = true;
			}
		}

		if (start_thread)
		{
			worker.start();
		}

		return true;
	}

	/**
	 * Inserts after the first item whose name equals afterName. It returns false and adds nothing
	 * when no item matches. Unlike the index overload, it does not check closed.
	 */
	public boolean addToPlaylist(String afterName, String name, int start, int length)
	{
		int foundIdx = -1;

		boolean start_thread = false;
		boolean success = false;

		synchronized(lock)
		{
			int playlistCount = playlist.size();

			for(int i=0;i<playlistCount;i++)
			{
				if (playlist.get(i).getName().equals(afterName))
				{
					foundIdx = i;
					break;
				}
			}

			if (foundIdx>=0)
			{
				playlist.add(foundIdx+1,new PlaylistItem(name,start,length,foundIdx+1));
				success = true;
				int p_size = playlist.size();
				for(int i=foundIdx+1;i<p_size;i++)
					playlist.get(i).setIndex(i);

				if (worker == null)
				{
					worker = new Thread(this);
					running = true;
					start_thread = true;
				}
			}
		}

		if (start_thread)
		{
			worker.start();
		}
		return success;
	}

	public boolean removeFromPlaylist(int index)
	{
		boolean success = false;

		synchronized(lock)
		{
			int currentIdx = currentItem==null?-1:currentItem.getIndex();
			int nextIdx = nextItem==null?-1:nextItem.getIndex();

			if (index<playlist.size())
			{
				PlaylistItem i = playlist.get(index);

				// Neither the playing item nor a pending jump target can be removed; a warning is
				// logged instead.
				if (index!=currentIdx && index!=nextIdx)
				{
					playlist.remove(index);
					success = true;
				}
				else
				{
					WMSLoggerFactory.getLogger(Stream.class).warn(FileChunk.getChars(7 * 27, "") + index + FileChunk.getChars(39 - 63, "") + i.getName());
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(Stream.class).warn(Base64.insert("", 55 * 53) + index + Base64.insert("", 40 - 14) + playlist.size());
			}

			if (success)
			{
				int p_size = playlist.size();
				// Items after the removed one shift down by one, so they are renumbered from
				// index.
				for(int i=index;i<p_size;i++)
					playlist.get(i).setIndex(i);
			}
		}
		return success;
	}

	public boolean removeFromPlaylist(String name)
	{
		boolean success = false;

		synchronized(lock)
		{
			int currentIdx = currentItem==null?-1:currentItem.getIndex();
			int nextIdx = nextItem==null?-1:nextItem.getIndex();

			List<PlaylistItem> removeList = new ArrayList<PlaylistItem>();
			// Every item with this name is collected, except the current item and a pending jump
			// target, which are skipped with a warning.
			for(PlaylistItem i : playlist)
			{
				if (i.getName().equals(name))
				{
					int index = i.getIndex();
					
					if (index!=currentIdx && index!=nextIdx)
					{					
						removeList.add(i);
						success = true;
					}
					else
					{
						WMSLoggerFactory.getLogger(Stream.class).warn(FileChunk.getChars(-45 - -47, "") + index + Base64.insert("", 121 - 63) + i.getName());
					}
				}
			}

			if (success)
			{
				// Removal happens after the loop so the list is not changed while it is being
				// iterated. The whole list is then renumbered.
				playlist.removeAll(removeList);
				int p_size = playlist.size();
				for(int i=0;i<p_size;i++)
					playlist.get(i).setIndex(i);
			}
			else
			{
				WMSLoggerFactory.getLogger(Stream.class).warn(FileChunk.getChars(3 - -21, "") + name);
			}

		}
		return success;
	}

	public boolean play(String playlistFileName)
	{
		try
		{
			// Get the XML file that has the playlist.
			File file = new File(playlistFileName);
			// The XML playlist is parsed with external entities and external DTD loading turned
			// off.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// keep external entities and DTDs from being loaded
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document d = db.parse(file);

			d.getDocumentElement().normalize();

			// The root attribute sets repeat only when it matches one of two values; any other
			// value leaves repeat unchanged.
			String repeatAttr = d.getDocumentElement().getAttribute(FileChunk.getChars(-55 - 44, ""));
			if (repeatAttr.length()>0)
			{
				synchronized(lock)
				{
					if (repeatAttr.equalsIgnoreCase(Base64.insert("", -8 - 30)))
						repeat = true;
					else if (repeatAttr.equalsIgnoreCase(FileChunk.getChars(11 * 29, "")))
						repeat = false;
				}
			}

			NodeList nl = d.getElementsByTagName(Base64.insert("", -58 - -25));

			int itemCount = nl.getLength();

			// A file with no item elements returns false, and the current playlist is left as it
			// was.
			if (itemCount==0)
				return false;

			for(int i=0; i<itemCount; i++)
			{
				Node n = nl.item(i);

				// extract item data
				if (n.getNodeType() == Node.ELEMENT_NODE)
				{
					Element e = (Element)n;

					String name = e.getAttribute(FileChunk.getChars(21 * 11, ""));

					String startString = e.getAttribute(Base64.insert("", 43 * 27));
					// A missing start means 0, which startItem treats as playing the file from the
					// beginning. A missing length means -1, so no duration is set.
					int start = 0;
					if (startString.length()>0)
						start = Integer.parseInt(startString);

					String lengthString = e.getAttribute(Base64.insert("", 1 - 26));
					int length = -1;
					if (lengthString.length()>0)
						length = Integer.parseInt(lengthString);

					// The first item is added with a reset, so the file replaces the existing
					// playlist instead of extending it.
					if (!play(name,start,length,i==0))
						return false;
				}
			}
		}
		catch (Exception e)
		{
			return false;
		}

		return true;
	}

	/**
	 * Only sets the flag. The worker notices it on its next pass and does the cleanup itself.
	 */
	public void close()
	{
		synchronized(lock)
		{
			closed = true;
		}
	}

	public void closeAndWait()
	{
		boolean closingLocal = false;

		synchronized(lock)
		{
			closed = true;
			if (running)
				closingLocal = true;
		}

		long startTime = System.currentTimeMillis();

		// Polls running every millisecond until the worker has cleaned up, giving up after 3000
		// ms. If no worker was running, it returns at once.
		if (closingLocal)
		{
			while (true)
			{
				boolean rSts = false;
				synchronized(lock)
				{
					rSts = running;
				}

				long currentTime = System.currentTimeMillis();

				if (currentTime - startTime > 3000)
					break;

				if (!rSts)
					break;

				try { Thread.currentThread().sleep(1); } catch (Exception e) {}
			}
		}
	}

	public String getName()
	{
		String name = null;
				
		synchronized(lock)
		{
			name = streamName;
		}

		return name;
	}

	public boolean getRepeat()
	{
		boolean r = false;
				
		synchronized(lock)
		{
			r = repeat;
		}

		return r;
	}

	public void setRepeat(boolean r)
	{
		synchronized(lock)
		{
			repeat = r;
		}
	}

	public void play(int index)
	{
		PlaylistItem i = null;
		synchronized(lock)
		{
			if (closed==true || playlist.size() == 0)
				return;

			// The index is taken modulo the playlist size. Example: with 4 items, index 6 selects
			// item 2. A negative result is ignored. The jump only takes effect when the worker
			// next loops.
			int s = index%playlist.size();
			if (s<0 || s>=playlist.size())
				return;
			else
				i = playlist.get(s);

			nextItem = i;
		}
	}
 	
	public void next(int offset)
	{
		PlaylistItem i = null;
		synchronized(lock)
		{
			if (closed==true)
				return;

			int s = 0;
			// With no current item, this selects item 0. Otherwise it moves by offset and wraps.
			// Example: current 2, offset 3, size 4 gives item 1.
			if (currentItem != null)
				s = (currentItem.getIndex()+offset)%playlist.size();

			if (s<0 || s>=playlist.size())
				return;
			else
				i = playlist.get(s);

			nextItem = i;
		}
	}

	public void next()
	{
		PlaylistItem i = null;
		synchronized(lock)
		{
			if (closed==true)
				return;

			int s = 0;
			// Wraps from the last item to item 0.
			if (currentItem != null)
				s = (currentItem.getIndex()+1)%playlist.size();

			if (s<0 || s>=playlist.size())
				return;
			else
				i = playlist.get(s);

			nextItem = i;
		}
	}

	public void previous()
	{
		PlaylistItem i = null;
		synchronized(lock)
		{
			if (closed==true)
				return;

			int s = 0;
			if (currentItem != null)
			{
				// Moving back from item 0 wraps to the last item. With no current item, the last
				// item is selected.
				s = currentItem.getIndex()-1;
				if (s<0)
					s = playlist.size() - 1;
			}
			else
			{
				s = playlist.size() - 1;
			}

			if (s<0 || s>=playlist.size())
				return;
			else
				i = playlist.get(s);

			nextItem = i;
		}
	}

	public void previous(int offset)
	{
		PlaylistItem i = null;
		synchronized(lock)
		{
			if (closed==true)
				return;

			int s = 0;
			if (currentItem != null)
			{
				// Any result below zero goes to the last item; it does not wrap by the remainder.
				// Example: current 1, offset 3 gives -2, so the last item is chosen.
				s = currentItem.getIndex()-offset;
				if (s<0)
					s = playlist.size() - 1;
			}
			else
			{
				s = playlist.size() - 1;
			}

			if (s<0 || s>=playlist.size())
				return;
			else
				i = playlist.get(s);

			nextItem = i;
		}
	}

	private final void startItem(PlaylistItem item)
	{
		long startTime = System.currentTimeMillis();
		IPublishingProvider startProvider = null;
		Publisher currentPublisher = null;
					
		synchronized(lock)
		{
			currentPublisher = publisher;
		}
		
		if (currentPublisher != null && item != null)
		{					
			// Builds the name used in log lines from the publisher's context string followed by
			// the stream name.
			String strStreamName = currentPublisher.getAppInstance().getContextStr() + "" + streamName;
			String itemName = item.getName();
			int itemStart = item.getStart();
			int itemLength = item.getLength();
			int itemIdx = item.getIndex();
		
			long timecode = currentPublisher.getMaxTimecode();
			// The offset is added only when the publisher has already sent data, so a first item
			// starts from timecode 0 with no offset.
			if (timecode > 0)
				timecode += timeOffsetBetweenItems;
			
			// A start of -2 or less selects the live provider. A length greater than 0 sets its
			// duration.
			if (itemStart <= -2)
			{
				if (switchLog)
				{
					WMSLoggerFactory.getLogger(Stream.class).info(FileChunk.getChars(60 - 49, "") + strStreamName + FileChunk.getChars(-65 - -43, "") + itemIdx + FileChunk.getChars(55 * 5, "") + itemName + Base64.insert("", 13 * 25) + itemStart + Base64.insert("", 314 / 50) + itemLength);
				}
																				
				PublishingProviderLive providerLive = new PublishingProviderLive(currentPublisher,timecode,item.getName());
				providerLive.setStartOnPreviousBufferTime(startBufferTime);
				providerLive.setStartOnPreviousKeyFrame(startOnKeyFrame);
				providerLive.setSendOnMetadata(sendOnMetadata);
				providerLive.setRealTimeStartTime(startTime);
				
				if (itemLength>0)
					providerLive.setDuration(itemLength * (timesInMilliseconds?1:1000));

				startProvider = providerLive;				
			}
			else if (itemStart == -1)
			{
				if (switchLog)
				{
					WMSLoggerFactory.getLogger(Stream.class).info(FileChunk.getChars(51 * 31, "") + strStreamName + Base64.insert("", 1027 / 210) + itemIdx + FileChunk.getChars(29 * 31, "") + itemName + FileChunk.getChars(-8 - -51, "") + itemStart + FileChunk.getChars(103 - 86, "") + itemLength);
				}

				PublishingProviderMediaReader mediaFromStartProvider = new PublishingProviderMediaReader(currentPublisher,timecode,item.getName());
				mediaFromStartProvider.setSendOnMetadata(sendOnMetadata);
				mediaFromStartProvider.setRealTimeStartTime(startTime);

				if (itemLength>0)
					mediaFromStartProvider.setDuration(itemLength * (timesInMilliseconds?1:1000));

				startProvider = mediaFromStartProvider;									
			}
			else
			{
				if (switchLog)
				{
					WMSLoggerFactory.getLogger(Stream.class).info(Base64.insert("", 1330 / 200) + strStreamName + FileChunk.getChars(15 - -43, "") + itemIdx + Base64.insert("", 33 * 57) + itemName + FileChunk.getChars(328 / 65, "") + itemStart + Base64.insert("", 26 - -9) + itemLength);
				}

				PublishingProviderMediaReader mediaProvider = new PublishingProviderMediaReader(currentPublisher,timecode,item.getName());
				mediaProvider.setSendOnMetadata(sendOnMetadata);
				mediaProvider.setRealTimeStartTime(startTime);

				// A start of 0 skips the seek. Example: start 30 and length 10 seek to 30000 and
				// set a duration of 10000.
				if (itemStart>0)
					mediaProvider.seek(itemStart * (timesInMilliseconds?1:1000));
				if (itemLength>0)
					mediaProvider.setDuration(itemLength * (timesInMilliseconds?1:1000));

				startProvider = mediaProvider;
			}			
		}
		
		// The new provider is installed before the old one is closed, and the close happens
		// outside lock. A null item or a missing publisher installs a null provider, so the run
		// loop just polls.
		IPublishingProvider stopProvider = null;		
		synchronized(lock)
		{
			stopProvider = provider;
			provider = startProvider;
		}
		
		if (stopProvider != null)
			stopProvider.close();
		
		notifyItemStart(item);
	}
	
	public int getPollingInterval()
	{
		return pollingInterval;
	}

	public void setPollingInterval(int i)
	{
		pollingInterval = i;
	}

	public Publisher getPublisher()
	{
		Publisher r = null;
				
		synchronized(lock)
		{
			r = publisher;
		}

		return r;
	}

	public void addListener(IStreamActionNotify lobj)
	{
		synchronized(listeners)
		{
			listeners.add(lobj);
		}
	}

	public void removeListener(IStreamActionNotify lobj)
	{
		synchronized(listeners)
		{
			listeners.remove(lobj);
		}
	}

	private final void notifyItemStart(PlaylistItem item)
	{
		// Listeners are copied first so callbacks run without holding the listeners monitor.
		// Listeners added or removed during a callback take effect on the next notification.
		List<IStreamActionNotify> copyListeners = new ArrayList<IStreamActionNotify>();

		synchronized(listeners)
		{
			copyListeners.addAll(listeners);
		}

		for(IStreamActionNotify lobj:copyListeners )
		{
			lobj.onPlaylistItemStart(this, item);
		}
	}

	private final void notifyItemStop(PlaylistItem item)
	{
		List<IStreamActionNotify> copyListeners = new ArrayList<IStreamActionNotify>();

		synchronized(listeners)
		{
			copyListeners.addAll(listeners);
		}

		for(IStreamActionNotify lobj:copyListeners )
		{
			lobj.onPlaylistItemStop(this, item);
		}
	}

	public boolean isSwitchLog()
	{
		return switchLog;
	}

	public void setSwitchLog(boolean switchLog)
	{
		this.switchLog = switchLog;
	}

	//stream options
	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	public boolean isTimesInMilliseconds()
	{
		return timesInMilliseconds;
	}

	public void setTimesInMilliseconds(boolean timesInMilliseconds)
	{
		this.timesInMilliseconds = timesInMilliseconds;
	}

	public boolean isStartLiveOnPreviousKeyFrame()
	{
		return startOnKeyFrame;
	}

	public void setStartLiveOnPreviousKeyFrame(boolean startOnKeyFrame)
	{
		this.startOnKeyFrame = startOnKeyFrame;
	}

	public long getStartLiveOnPreviousBufferTime()
	{
		return startBufferTime;
	}

	public void setStartLiveOnPreviousBufferTime(long startBufferTime)
	{
		this.startBufferTime = startBufferTime;
	}

	public int getTimeOffsetBetweenItems()
	{
		return timeOffsetBetweenItems;
	}

	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems)
	{
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}	
}
