/*
 * Top-level parse result that holds the movie atom and, for fragmented files, per-track sample
 * data collected from the fragments. Fragment parsing fetches a track's collector by id with
 * getFragmentTrakData. flush then writes each collector's tables into the matching track's stbl,
 * so it does nothing until the moov has been set.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	public QTFragmentTrakData getFragmentTrakData(int trackId)
	{
		// Creates the collector on first use; the LinkedHashMap keeps first-seen order, and flush
		// follows that order.
		QTFragmentTrakData data = fragmentTrakData.get(trackId);
		if (data == null)
		{
			data = new QTFragmentTrakData();
			fragmentTrakData.put(trackId, data);
		}
		return data;
	}

	/**
	 * Folds the fragments' samples into the sample tables of their tracks (the movie atom of a fragmented
	 * file describes no samples of its own).
	 */
	public void flush()
	{
		if (moovAtom == null)
			return;
		for (Map.Entry<Integer, QTFragmentTrakData> entry : fragmentTrakData.entrySet())
		{
			QTAtomtrak trak = moovAtom.getTrackById(entry.getKey());
			// Tracks the moov does not know, and tracks without an stbl, are skipped.
			if (trak != null && trak.getMdiaAtom() != null && trak.getMdiaAtom().getMinfAtom() != null && trak.getMdiaAtom().getMinfAtom().getStblAtom() != null)
				entry.getValue().applyTo(trak.getMdiaAtom().getMinfAtom().getStblAtom());
		}
	}
}
