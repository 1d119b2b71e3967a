package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom
{
	public static final String MINFTYPES_AUDIO[] = 
	{
		FileChunk.getChars(475 / 154, "pimb"),
	};

	public static final String MINFTYPES_VIDEO[] = 
	{
		FileChunk.getChars(1461 / 250, "skol"),
	};

	public static final String MINFTYPES_DATA[] = 
	{
		Base64.insert("*(.#", -1-27),
		FileChunk.getChars(-24 - -18, "=649"),
	};

	
	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	Map<Integer, QTAtomtrak> tracksById = new HashMap<Integer, QTAtomtrak>();
	QTAtomudta udtaAtom = null;
	PlayReadyMediaInfo playReadyInfo = null;

	public QTAtommoov(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
	
	public void putTrack(int trackId, QTAtomtrak track)
	{
		tracksById.put(new Integer(trackId), track);
	}
	public QTAtomtrak getTrackById(int trackId)
	{
		return tracksById.get(new Integer(trackId));
	}
	
	public void addTrak(QTAtomtrak track)
	{
		tracks.add(track);
	}
	public QTAtomtrak removeTrak(int index)
	{
		return tracks.remove(index);
	}
	public QTAtomtrak getTrak(int index)
	{
		if (index<tracks.size())
			return tracks.get(index);
		return null;
	}
	public int getTrakCount()
	{
		return tracks.size();
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}
	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	/**
	 * Gets a track atom for this atom
	 * 
	 * @param minfTypes the media information types. See QTAtomminf.
	 * @param index the track index
	 * @return a QTAtomtrak object
	 */
	public QTAtomtrak getTrackByMinf(String[] minfTypes, int index)
	{
		Set<String> minfSet = new HashSet<String>();
		for(int i=0;i<minfTypes.length;i++)
			minfSet.add(minfTypes[i]);
		
		QTAtomtrak result = null;
		int count = 0;
		for(QTAtomtrak track:tracks)
		{
			if (track != null && minfSet.contains(track.getMinfType()))
			{
				result = track;
				if (index==count)
					break;
				count++;
			}
		}
		return result;		
	}

	/**
	 * Gets a count of tracks for the media information types. 
	 * 
	 * @param minfTypes the media information types. See QTAtomminf.
	 * @return the number of tracks.
	 */
	public int getTrackCountByMinf(String[] minfTypes)
	{
		Set<String> minfSet = new HashSet<String>();
		for(int i=0;i<minfTypes.length;i++)
			minfSet.add(minfTypes[i]);
		
		int result = 0;
		for(QTAtomtrak track:tracks)
		{
			if (track != null && minfSet.contains(track.getMinfType()))
			{
				result++;
			}
		}
		return result;		
	}

	/**
	 * Gets the number of video tracks
	 * @return the number of video tracks.
	 */
	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}

	/**
	 * Gets the number of audio tracks
	 * @return the number of audio tracks.
	 */
	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}
	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}
	
	/**
	 * Gets the language specification for an audio track
	 *
	 * @param index the index of the audio track
	 * @return the language specification for the audio track
	 */
	public String getAudioTrackLanguage(int index)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO, index);
		try
		{
			if (!(track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom()).isValidAudioFormat())
				track = null;
		} catch(Exception e) {};

		return track==null?"":track.getLanguageStr();
	}
	public String getDataTrackLanguage(int index)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA, index);
		try
		{
			if (!(track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom()).isValidDataFormat())
				track = null;
		} catch(Exception e) {};

		return track==null?"":track.getLanguageStr();
	}

	/**
	 * Gets the video track
	 * @param index the index of the video track
	 * @return the video track
	 */
	public QTAtomtrak getVideoTrack(int index)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_VIDEO, index);
		try
		{
			if (!(track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom()).isValidVideoFormat())
				track = null;
		} catch(Exception e) {};
		return track;
	}

	/**
	 * Gets the audio track for a specified index
	 * 
	 * @param index the index for the audio track
	 * @return the audio track for the index
	 */
	public QTAtomtrak getAudioTrack(int index)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO, index);
		try
		{
			if (!(track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom()).isValidAudioFormat())
				track = null;
		} catch(Exception e) {};

		return track;
	}
	public QTAtomtrak getDataTrack(int index)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA, index);
		try
		{
			if (!(track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom()).isValidDataFormat())
				track = null;
		} catch(Exception e) {};

		return track;
	}
	
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		return playReadyInfo;
	}

	public void setPlayReadyInfo(PlayReadyMediaInfo info)
	{
		playReadyInfo = info;
	}
}
