/*
 * Represents one track atom: it holds the track header, media and user-data child atoms and the
 * edit list, and answers track type, id and language from them. For protected tracks it also keeps
 * per-sample encryption index blocks, keyed by each block's first sample number.
 * getPlayReadySampleInfo reads each sample's IV and subsample layout from the file. It keeps a
 * cursor on the next sample, so samples read in ascending order need no new search or walk. The
 * setters must run before the getters that depend on them, and getLanguageStr needs the media atom
 * set.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
	/**
	 * Lookup table for language values small enough not to be packed codes; getLanguageStr indexes
	 * it directly with the value.
	 */
	static String[] languageStrings = {    FileChunk.getChars(-57, ""), FileChunk.getChars(1295, ""), Base64.insert("", 429), FileChunk.getChars(48, "yes"), Base64.insert("", 5), FileChunk.getChars(1305, ""), Base64.insert("", 231), FileChunk.getChars(95, ""), Base64.insert("", 232), FileChunk.getChars(43, ""), FileChunk.getChars(4, ""), FileChunk.getChars(66, ""), FileChunk.getChars(4, ""), FileChunk.getChars(194, ""), FileChunk.getChars(3, ""), Base64.insert("", 1053), Base64.insert("", 100), FileChunk.getChars(-5, ""), Base64.insert("", 99), FileChunk.getChars(125, ""), FileChunk.getChars(-93, ""), Base64.insert("", -20), Base64.insert("", 30), FileChunk.getChars(5, ""), FileChunk.getChars(79, ""), FileChunk.getChars(-45, ""), Base64.insert("", 295), Base64.insert("", 91), FileChunk.getChars(43, ""), "", Base64.insert("", -14), "", FileChunk.getChars(102, ""), Base64.insert("", 95), "", Base64.insert("", 176), Base64.insert("", 93), FileChunk.getChars(38, ""), FileChunk.getChars(1749, ""), FileChunk.getChars(1739, ""), Base64.insert("", 60), Base64.insert("", 4), Base64.insert("", 675), FileChunk.getChars(3, ""), FileChunk.getChars(-120, ""), Base64.insert("", 181), FileChunk.getChars(143, ""), FileChunk.getChars(3, ""), Base64.insert("", 2501), Base64.insert("", 14), FileChunk.getChars(66, ""), Base64.insert("", 4), FileChunk.getChars(151, ""), Base64.insert("", 2793), Base64.insert("", 100), FileChunk.getChars(6, ""), Base64.insert("", 54), Base64.insert("", 1525), "", Base64.insert("", 525), FileChunk.getChars(6, ""), FileChunk.getChars(5, ""), FileChunk.getChars(4, ""), FileChunk.getChars(78, ""), FileChunk.getChars(987, ""), Base64.insert("", 4), FileChunk.getChars(3481, ""), Base64.insert("", 129), FileChunk.getChars(649, ""), Base64.insert("", 145), FileChunk.getChars(1517, ""), FileChunk.getChars(135, ""), FileChunk.getChars(18, ""), Base64.insert("", 81), Base64.insert("", -4), FileChunk.getChars(1363, ""), "", FileChunk.getChars(4, ""), Base64.insert("", 124), Base64.insert("", -28), FileChunk.getChars(2205, ""), Base64.insert("", 23), Base64.insert("", 111), FileChunk.getChars(3, ""), FileChunk.getChars(-18, ""), Base64.insert("", 1485), FileChunk.getChars(2205, ""), Base64.insert("", 3), FileChunk.getChars(-95, ""), FileChunk.getChars(5, ""), "", Base64.insert("", 111), "", FileChunk.getChars(79, ""), FileChunk.getChars(92, ""), "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", FileChunk.getChars(-97, ""), FileChunk.getChars(18, ""), FileChunk.getChars(117, ""), Base64.insert("", -48), Base64.insert("", 5), FileChunk.getChars(-23, ""), Base64.insert("", -54), Base64.insert("", 245), Base64.insert("", 21), Base64.insert("", 2961), FileChunk.getChars(119, "")
	};

	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;
	
	// keyed by the number of the first sample each index covers
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
		
	private int trackId = 0;
	private int trackIndex = 0;
	
	/**
	 * Entries are kept in the order addEditListEntry receives them.
	 */
	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();
	
	
	public QTAtomtrak(String atomType, long position, long size, long headerSize)
	{
		super(atomType, position, size, headerSize);
	}
	
	/**
	 * Copies type, offset, size and header size from an already parsed generic atom.
	 */
	public QTAtomtrak(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}
	
	public void addEditListEntry(QTEditListEntry entry)
	{
		editListEntries.add(entry);
	}
	
	
	public String getMinfType()
	{
		if (mdiaAtom != null)
			return mdiaAtom.getMinfType();
		
		// With no media atom set, a fixed fallback string is returned instead of null, so isVideo
		// and isAudio can compare without a null check.
		return Base64.insert("", 39*11);
	}
	
	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	public boolean isVideo()
	{
		return getMinfType().equals(QTAtommoov.MINFTYPES_VIDEO);
	}

	public boolean isAudio()
	{
		return getMinfType().equals(QTAtommoov.MINFTYPES_AUDIO);
	}

	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}

	public long getTrackId()
	{
		// Reads the id from the track header atom; -1 means no header has been set.
		if (tkhdAtom != null)
			return tkhdAtom.getTrackId();
		return -1;
	}
	
	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}
	/**
	 * A second index for the same first sample replaces the earlier one, and the map is recreated
	 * if it has been set to null.
	 */
	public void addPlayReadyIndex(long sampleNumber, PlayReadySampleIndex index)
	{
		if (playReadyIndexes == null)
			playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
			
		playReadyIndexes.put(new Long(sampleNumber), index);
	}
	
	/**
	 * Read cursor used by getPlayReadySampleInfo: the sample the cursor points at, the file offset
	 * of that sample's entry and the block holding it; -1 and null mean there is no cursor.
	 */
	private long currentSampleKey = -1L;
	private long currentFilePos = -1L;
	private PlayReadySampleIndex currentIndex = null;

	/**
	 * Drops the cursor, so the next call searches the index map again.
	 */
	private final void resetSampleState()
	{
		currentSampleKey = -1L;
		currentFilePos = -1L;
		currentIndex = null;
	}

	public boolean isPlayReadySampleInfo()
	{
		if (playReadyIndexes == null)
			return false;
		if (playReadyIndexes.size() <= 0)
			return false;
		
		return true;
	}
	
	/**
	 * Returns the IV, key and subsample layout for one sample, or null if there are no indexes or
	 * the sample can't be reached. A call for the cursor's sample reads straight at
	 * currentFilePos; any other sample number triggers a search and a walk.
	 */
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader inputStream, long sampleNumber)
	{
		if (playReadyIndexes == null)
			return null;
		if (playReadyIndexes.size() <= 0)
			return null;

		PlayReadySampleInfo playReadySampleInfo = null;

		try
		{			
			byte[] buf4 = new byte[4];
			
			if (sampleNumber != currentSampleKey)
			{
				SortedMap<Long, PlayReadySampleIndex> subMap = null;
								
				Long key = -1L;
				PlayReadySampleIndex playReadySampleIndex = null;
				

				// Choose the block: one starting exactly at the sample, else the nearest one
				// starting before it, else the first block. In the last case every block starts
				// after the sample, so the walk runs to the block end and the call ends in the
				// warning branch.
				subMap = playReadyIndexes.tailMap(sampleNumber);
				if (subMap.size() > 0 && subMap.firstKey() == sampleNumber)
				{
					key = subMap.firstKey();
					playReadySampleIndex = subMap.get(subMap.firstKey());
				}
				else
				{
					subMap = playReadyIndexes.headMap(sampleNumber);
					if (subMap.size() > 0)
					{
						key = subMap.lastKey();
						playReadySampleIndex = subMap.get(subMap.lastKey());
					}
					else
					{
						key = playReadyIndexes.firstKey();
						playReadySampleIndex = playReadyIndexes.get(playReadyIndexes.firstKey());
					}
				}
				
				subMap = null;
				
				if (playReadySampleIndex != null)
				{
					currentSampleKey = key;
					currentIndex = playReadySampleIndex;
					
					currentFilePos = currentIndex.getFilePos();
					
					int flags = currentIndex.getFlags();
					int ivSize = currentIndex.getIvSize();
					
					// go to offset
					inputStream.seek(currentFilePos);
					
					// Skip entries one at a time: each is ivSize IV bytes, followed, when flag
					// 0x02 is set, by a 2-byte subsample count and 6 bytes per subsample. With
					// ivSize 8 and two subsamples an entry is 8+2+12 = 22 bytes, so moving from
					// sample 100 to 102 over two such entries adds 44 to pos.
					long pos = 0L;
					while (currentSampleKey != sampleNumber)
					{
						pos += ivSize;
						inputStream.seek(currentFilePos+pos);
						
						if ((flags & 0x02)==0x02)
						{
							inputStream.read(buf4, 0, 2);
							int subSampleCount = BufferUtils.byteArrayToInt(buf4, 0, 2);
							pos += 2+(subSampleCount*6);
						}
						
						inputStream.seek(currentFilePos+pos);
						// Stop once the next entry would start at or past the block end; the key
						// then stays short of sampleNumber and the sample is reported as not
						// found.
						if (inputStream.getFilePointer() >= currentIndex.getFilePos()+currentIndex.getSize())
						{
							break;
						}
						currentSampleKey++;
					}
					currentFilePos += pos;
				}
			}
			
			if (sampleNumber == currentSampleKey)
			{
				playReadySampleInfo = new PlayReadySampleInfo();
				playReadySampleInfo.algorithmID = currentIndex.getAlgorithmID();
				playReadySampleInfo.isLocalKeyId = currentIndex.isLocalKeyId();
				playReadySampleInfo.ivSize = currentIndex.getIvSize();
				playReadySampleInfo.keyID = currentIndex.getKeyID();
				// The IV buffer is sized from the block's ivSize and filled from the cursor's
				// offset.
				playReadySampleInfo.iv = new byte[playReadySampleInfo.ivSize];
				
				inputStream.seek(currentFilePos);
				inputStream.read(playReadySampleInfo.iv, 0, playReadySampleInfo.iv.length);
				
				// Each subsample is a 2-byte clear length followed by a 4-byte encrypted length,
				// the same 6 bytes per subsample that the walk above skips.
				if ((currentIndex.getFlags() & 0x02)==0x02)
				{
					int sampleCount = 0;
					
					inputStream.read(buf4, 0, 2);
					sampleCount = BufferUtils.byteArrayToInt(buf4, 0, 2);
					
					if (sampleCount > 0)
					{
						playReadySampleInfo.subSample = new PlayReadySubSampleInfo[sampleCount];
						
						for (int s = 0; s < sampleCount; s++)
						{
							playReadySampleInfo.subSample[s] = new PlayReadySubSampleInfo();
														
							inputStream.read(buf4, 0, 2);
							playReadySampleInfo.subSample[s].bytesClear = BufferUtils.byteArrayToInt(buf4, 0, 2);
							
							inputStream.read(buf4, 0, 4);
							playReadySampleInfo.subSample[s].bytesEncrypted = BufferUtils.byteArrayToInt(buf4, 0, 4);							
						}
					}
				}
				
				// After this entry, either the block is used up and the cursor is dropped, or the
				// cursor moves to the next sample, so a call for sampleNumber+1 reads without
				// searching.
				if (inputStream.getFilePointer() >= currentIndex.getFilePos()+currentIndex.getSize())
				{
					resetSampleState();
				}
				else
				{
					currentFilePos = inputStream.getFilePointer();
					currentSampleKey++;
				}
			}
			else
			{
				// Reached when the walk ended before the requested sample; the cursor is cleared
				// and null is returned.
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(Base64.insert("", -79) + sampleNumber + FileChunk.getChars(50, ""));
				resetSampleState();
			}
			
			return playReadySampleInfo;
		}
		catch(Exception ex)
		{
			// Any exception is logged here, and the method then returns the info object as far as
			// it was filled, or null if none was created.
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(FileChunk.getChars(20, "") + ex.toString());
			ex.printStackTrace();
		}

		return playReadySampleInfo;
	}
	
	
	public String getLanguageStr()
	{
		String trackLang = "";

		// Requires the media atom to be set; its language value is either a table index or a
		// packed code.
		int language = getMdiaAtom().getLanguage();
		
		if (language > 138) // packed code: three 5-bit characters, each offset by 0x60
		{
			byte[] langBytes = new byte[3];
			// Characters are taken from the low bits upward and stored right to left: 0x55C4
			// splits into 21, 14 and 4, which become 117, 110 and 100, giving "und".
			for(int i =2; i >=0; i--)
			{
				langBytes[i] = (byte) (96 + (language & 0x1F));
				language = language >> 5;
			}
			trackLang = new String(langBytes);
		}
		else if (language < languageStrings.length)
		{
			// Values from the table length up to 138 leave the empty string.
			trackLang = languageStrings[language];

		}
		return trackLang;
	}
}
