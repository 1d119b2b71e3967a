/*
 * Keeps a named group of transcoder renditions and publishes it to the application's stream map as
 * a name group backed by one media list. init must run first: it expands the name, drops members
 * whose destination is disabled or missing, and makes the group active. send then drops members
 * with codecs that are not accepted and registers the group once, and shutdown unregisters it.
 * addMember shares this group's lock with each member and adds the member's rendition to the
 * single media-list segment. Most shared state is read or written under that lock, while registry,
 * notification and logging calls run outside it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	public static final int STATE_PREINIT = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_SHUTDOWN = 3;

	/**
	 * Guards members, nameGroup, lifecycle and isSent, and is handed to each member by addMember
	 * so that both share one monitor. Members added before a setLock call keep the old lock.
	 */
	protected Object lock = new Object();

	protected String name = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	/**
	 * Media list attached to every group that addInternal builds; its one segment collects each
	 * member's rendition.
	 */
	protected MediaList mediaList = new MediaList();
	/**
	 * Group currently registered in the stream map, or null when none is; removeInternal takes it
	 * and clears it in one locked step, so only one caller unregisters it.
	 */
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	/**
	 * Moves from PREINIT to ACTIVE in init and to SHUTDOWN in shutdown; nothing here moves it
	 * back.
	 */
	protected int lifecycle = STATE_PREINIT;
	/**
	 * True once the group is registered; it blocks a second send and makes checkRediness do
	 * nothing.
	 */
	protected boolean isSent = false;

	public TranscoderStreamNameGroup()
	{
		// The segment is attached at construction, so renditions added to it later are already
		// part of the list.
		this.mediaList.addSegment(mediaListSegment);
	}

	/**
	 * The active and not-yet-sent check is made under the lock, but the lock is released before
	 * registration, so shutdown can run in between; the recheck after addInternal handles that
	 * case.
	 */
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(lock)
		{
			if (isSent || lifecycle != STATE_ACTIVE)
				return;
		}

		// Codec validation runs before the count, so a group whose members all fail is only logged
		// and never registered.
		validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());

		// add to server
		int count = 0;
		synchronized(lock)
		{
			count = members.size();
		}
		if (count > 0)
		{
			addInternal(liveStreamTranscoder);
			
			// If shutdown ran while addInternal was working outside the lock, shutdown saw isSent
			// still false and removed nothing, so the registration just made is undone here
			// instead.
			boolean needToRemove=false;		
			synchronized(lock)
			{
				if (lifecycle==STATE_ACTIVE)
					this.isSent = true;
				else
					needToRemove = true;
			}
			
			if (needToRemove)
			{
				removeInternal(liveStreamTranscoder);			
			}
		}
		else
		{
			// No member is left after validation, so only a warning is logged and isSent stays
			// false.
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.insert("", 3 * 47) + liveStreamTranscoder.getContextStr() + FileChunk.getChars(23 * 43, "") + this.getName());
		}
	}

	/**
	 * Builds a fresh map group from a snapshot of member names, so the lock is not held while
	 * calling into the stream map or the transcoder.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap nameGroupMap = liveStreamTranscoder.getAppInstance().getStreams();

		MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
		nameGroup.setName(this.name);
		nameGroup.setMediaList(mediaList);

		List<TranscoderStreamNameGroupMember> list = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			list.addAll(members);
		}
		for (TranscoderStreamNameGroupMember member : list)
		{
			nameGroup.add(member.getName());
		}

		nameGroupMap.addNameGroup(nameGroup);

		synchronized(lock)
		{
			this.nameGroup = nameGroup;
		}

		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);

		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(FileChunk.getChars(986 / 194, "") + liveStreamTranscoder.getContextStr() + FileChunk.getChars(53 - 12, "") + nameGroup.getName());
	}

	/**
	 * Can be called more than once: after the first call nameGroup is null and later calls do
	 * nothing.
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap nameGroupMap = liveStreamTranscoder.getAppInstance().getStreams();

		MediaStreamMapGroup _nameGroup = null;
		synchronized(lock)
		{
			_nameGroup = this.nameGroup;
			this.nameGroup = null;
		}

		if (_nameGroup != null)
		{
			nameGroupMap.removeNameGroup(_nameGroup);
			
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(FileChunk.getChars(40 - -43, "") + liveStreamTranscoder.getContextStr() + FileChunk.getChars(102 + 66, "") + _nameGroup.getName());
		}
	}

	/**
	 * Stores the transcoder and stream that checkRediness later uses, so init must come before
	 * readiness checks.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;

		Map<String, String> sysvars = new HashMap<String, String>();
		// The incoming stream name is offered as a variable when expanding name, so a templated
		// group name gives a different group name per source stream.
		sysvars.put(FileChunk.getChars(-49 - -59, ""), liveStreamTranscoder.getStreamName());
		name = SystemUtils.expandEnvironmentVariables(name, sysvars);

		// remove member from name group if it doesn't have a rendition
		validateMembers(liveStreamTranscoder, transcodingStream);

		// initialized
		synchronized(lock)
		{
			// The group becomes active only after invalid members are removed, so send never sees
			// members that init would drop.
			this.lifecycle = STATE_ACTIVE;
		}
	}

	/**
	 * SHUTDOWN is set in the same locked step that reads isSent, so a send still in progress sees
	 * the new state and removes its own registration.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean needToRemove=false;
		
		synchronized(lock)
		{
			this.lifecycle = STATE_SHUTDOWN;
			
			if (isSent)
			{
				isSent = false;
				needToRemove = true;
			}
		}
		
		if (needToRemove)
			removeInternal(liveStreamTranscoder);
	}

	/**
	 * Members fill their renditions and raise flags on the shared rediness object; once the group
	 * is sent nothing is checked, since its data is already published.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness)
	{
		List<TranscoderStreamNameGroupMember> members = null;

		synchronized(lock)
		{
			if (!isSent)
			{
				members = new ArrayList<TranscoderStreamNameGroupMember>();
				members.addAll(this.members);
			}
		}

		if (members == null || members.size() <= 0)
			return;

		for (TranscoderStreamNameGroupMember member : members)
		{
			member.checkRediness(rediness, liveStreamTranscoder, transcodingStream);
		}
	}

	/**
	 * Removes members whose resolved audio codec is not one of the two accepted ones (10 or 2) or
	 * whose video codec is not 7. For codec 2 the rendition's audio codec id must also equal a
	 * fixed string; a null id is first replaced by a fallback string. For example, a passthrough
	 * audio member whose source codec is 2 but whose rendition id differs is removed.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			members.addAll(this.members);
		}

		for (TranscoderStreamNameGroupMember member : members)
		{
			boolean remove = false;

			if (member.isAudio)
			{
				int audioCodec = member.getAudioCodec(liveStreamTranscoder, transcodingStream);

				String audioCodecIdStr = member.getMediaListRendition().getAudioCodecId();
				if (audioCodecIdStr == null)
					audioCodecIdStr = Base64.insert("", 91 + 54);

				// only AAC and MP3 audio are accepted
				if (audioCodec != 10 && audioCodec != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.getChars(29 * 61, "") + liveStreamTranscoder.getContextStr() + Base64.insert("", 83 - 40) + member.getName() + FileChunk.getChars(116 + 91, "") + FLVUtils.audioCodecToString(audioCodec) + Base64.insert("", 125 + 56) + audioCodecIdStr);
					remove = true;
				}
				if (audioCodec == 2)
				{
					if (!Base64.insert("", 267 / 48).equals(audioCodecIdStr))
					{
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.getChars(21 - -51, "") + liveStreamTranscoder.getContextStr() + Base64.insert("", 190 / 34) + member.getName() + Base64.insert("", 59 - -6) + FLVUtils.audioCodecToString(audioCodec) + FileChunk.getChars(33 * 45, "") + audioCodecIdStr);
						remove = true;
					}
				}
			}
			if (member.isVideo)
			{
				int videoCodec = member.geVideoCodec(liveStreamTranscoder, transcodingStream);
				String videoCodecIdStr = member.getMediaListRendition().getVideoCodecId();
				if (videoCodecIdStr == null)
					videoCodecIdStr = FileChunk.getChars(226 / 38, "");

				// only H.264 video is accepted
				if (videoCodec != 7)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.getChars(108 + 58, "") + liveStreamTranscoder.getContextStr() + FileChunk.getChars(24 - 44, "") + member.getName() + Base64.insert("", 654 / 164) + FLVUtils.videoCodecToString(videoCodec) + Base64.insert("", 53 * 5) + videoCodecIdStr);
					remove = true;
				}

			}

			// Removal waits until both halves are checked, so a member failing on both audio and
			// video logs both warnings.
			if (remove)
				removeMember(member);
		}
	}

	/**
	 * Each member is checked against its stream destination and its session destination looked up
	 * by the member's name. A disabled stream destination removes the member silently. When both
	 * destinations exist, the member's audio and video flags follow the destination's disable
	 * settings. In every other case the member is logged and removed.
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			members.addAll(this.members);
		}

		for (TranscoderStreamNameGroupMember member : members)
		{
			String name = member.getName();
			TranscoderStreamDestination transcoderStreamDestination = transcodingStream.getDestination(name);
			TranscoderSessionDestination transcoderSessionDestination = liveStreamTranscoder.getTranscodingSession().getSessionDestination(name);
			// remove transcoder member if rendition is disabled
			if (transcoderStreamDestination != null && !transcoderStreamDestination.isEnable())
			{
				removeMember(member);
				continue;
			}
			// check for audio/video disabled correctly
			else if (transcoderStreamDestination != null && transcoderSessionDestination != null)
			{
				// The member's flags are written under the lock the member shares with this group.
				synchronized(lock)
				{
					if (transcoderStreamDestination.isAudioDisable())
						member.isAudio = false;
					if (transcoderStreamDestination.isVideoDisable())
						member.isVideo = false;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.getChars(-57 - -36, "") + liveStreamTranscoder.getContextStr() + FileChunk.getChars(802 / 224, "") + name);
				removeMember(member);
				continue;
			}
		}
	}

	public Object getLock()
	{
		return lock;
	}
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	public int getMemberCount()
	{
		synchronized(lock)
		{
			return members.size();
		}
	}
	/**
	 * Returns this group's name with a fixed placeholder token replaced by memberName.
	 */
	public String getName(String memberName)
	{
		String aliasName = getName();
		if (aliasName == null)
			aliasName = Base64.insert("", 1246 / 224) + name;
		return aliasName.replace(Base64.insert("", 545 / 172), memberName);
	}
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	/**
	 * Replacing the member's lock with this group's lock means member and group state are guarded
	 * by one monitor.
	 */
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(lock)
		{
			members.add(member);
			member.setLock(lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}

	/**
	 * The member leaves the list and its rendition leaves the segment in one locked step, so the
	 * published media list and the members stay in step.
	 */
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember _member = null;
		synchronized(lock)
		{
			members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		return _member;
	}

	/**
	 * Returns a copy, so callers can iterate without the lock while members are added or removed.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> list = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			list.addAll(members);
		}
		return list;
	}

}
