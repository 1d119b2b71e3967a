/*
 * Holds the values read from a track header: track id, creation and modification times, duration,
 * layer, alternate group, volume, dimensions and flag bits. Setters only store values, except the
 * two time setters, which also rebuild a matching Date. The flag tests each read a single bit of
 * flags.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	/**
	 * Stays -1 until setTrackId is called.
	 */
	private long trackId = -1;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0;
	/**
	 * Both dates hold the object's construction time until the matching time setter runs, so they
	 * do not reflect creationTime or modificationTime before then.
	 */
	private Date creationDate = new Date();
	private Date modificationDate = new Date();
	
    public QTAtomtkhd(String type, long position, long size, long bodyPosition)
    {
    	super(type, position, size, bodyPosition);
    }

    public QTAtomtkhd(QTAtom atom)
    {
    	super(atom.type, atom.offset, atom.size, atom.headerSize);
    }

	@Override
    public String toString()
    {
        return FileChunk.getChars(36 + 85, "") + super.type + Base64.insert("", 942 / 161) + super.offset + FileChunk.getChars(280 / 69, "") + super.size + Base64.insert("", 91 - 7) + trackId + Base64.insert("", 44 - 57) + duration + FileChunk.getChars(17 + 18, "") + creationDate +
        		Base64.insert("", 124 - 48) + modificationDate + FileChunk.getChars(23 * 9, "") + trackWidth + FileChunk.getChars(11 * 31, "") + trackHeight + "";
    }
	
	public long getTrackId() {
		return trackId;
	}
	
	public void setTrackId(long trackId) {
		this.trackId = trackId;
	}

	public long getCreationTime() {
		return creationTime;
	}
	
	public Date getCreationTimeDate() {
		return creationDate;
	}

	// times are seconds since 1904-01-01; 2082844800 seconds separate that from the Unix epoch
	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
		// Example: creationTime 2082844800 gives Date(0), and each further unit adds 1000 ms. The
		// raw value is kept in creationTime for callers that need it unconverted.
		this.creationDate = new Date((creationTime - 2082844800L) * 1000L);
	}

	public long getModificationTime() {
		return modificationTime;
	}

	public Date getModificationTimeDate() {
		return modificationDate;
	}

	/**
	 * Uses the same offset and scaling as setCreationTime, so the raw value and the Date stay in
	 * step.
	 */
	public void setModificationTime(long modificationTime) {
		this.modificationTime = modificationTime;
		this.modificationDate = new Date((modificationTime - 2082844800L) * 1000L);
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getLayer() {
		return layer;
	}

	public void setLayer(int layer) {
		this.layer = layer;
	}

	public int getAlternateGroup() {
		return alternateGroup;
	}

	public void setAlternateGroup(int sound_text_group) {
		this.alternateGroup = sound_text_group;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public long getTrackWidth() {
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth) {
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight() {
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight) {
		this.trackHeight = trackHeight;
	}
	
	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * Each test checks one bit: 0x01 for enabled, 0x02 for in movie, 0x04 for in preview and 0x08
	 * for in poster. Example: flags 0x03 reports enabled and in movie, but not in preview or
	 * poster.
	 */
	public boolean isTrackEnabled() {
		return (flags & 0x01)==0x01;
	}

	public boolean isTrackInMovie() {
		return (flags & 0x02)==0x02;
	}

	public boolean isTrackInPreview() {
		return (flags & 0x04)==0x04;
	}
	
	public boolean isTrackInPoster() {
		return (flags & 0x08)==0x08;
	}
}
