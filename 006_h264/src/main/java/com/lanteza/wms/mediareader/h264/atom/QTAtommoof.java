/*
 * A movie fragment atom that keeps its file offset and per-track fragment data in the order tracks
 * were first requested. After the media data position is known, setMdatFileOffset walks that data
 * and gives the runs lacking their own data position consecutive offsets from the start of the
 * media data.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	/**
	 * Insertion order fixes the order in which setMdatFileOffset lays runs out back to back.
	 */
	private Map<Integer, QTFragmentMfhdData> fragments = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	public QTFragmentMfhdData getFragmentTrakData(int trackId)
	{
		// Creates and registers data for a track id on its first request, so later calls return
		// the same object.
		QTFragmentMfhdData data = fragments.get(trackId);
		if (data == null)
		{
			data = new QTFragmentMfhdData();
			data.trakId = trackId;
			fragments.put(trackId, data);
		}
		return data;
	}

	/**
	 * Runs whose data position the fragment did not give lie one after another from the start of the
	 * media data at mdatDataOffset, in the order of the track fragments.
	 */
	public void setMdatFileOffset(long mdatDataOffset, QTMediaContainer container)
	{
		long offset = mdatDataOffset;
		for (QTFragmentMfhdData data : fragments.values())
		{
			if (data.doFileoffset)
			{
				// Each call returns the offset just past the runs it placed, which chains the next
				// track's runs behind; offsets are resolved on the container's data for the same
				// track id.
				offset = container.getFragmentTrakData(data.trakId).resolveChunkOffsets(offset);
				// Clearing the flag makes a repeated call skip tracks whose runs are already
				// placed.
				data.doFileoffset = false;
			}
		}
	}
}
