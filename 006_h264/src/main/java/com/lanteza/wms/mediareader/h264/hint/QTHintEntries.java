/*
 * Parses a hint sample into reusable QTHintEntry objects, one per packet to send. After an entry
 * count, each packet entry has a 12-byte fixed part, an optional TLV block that may set
 * timecodeOffset, and a table of 16-byte data entries. Entry and data-entry objects are kept
 * between calls: arrays start with eight objects and only grow, and every field parseEntry reads
 * is overwritten. Only the first entryCount hint entries, and within them the first dataCount data
 * entries, hold current values.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class QTHintEntries
{
	// flags
	public static final int FLAG_ISRFRAME = 0x0001;
	public static final int FLAG_ISBFRAME = 0x0002;
	public static final int FLAG_HASTLV = 0x0004;
	
	/**
	 * The number of valid entries; hintEntries may be longer.
	 */
	public int entryCount;
	public QTHintEntry[] hintEntries;

	public QTHintEntries()
	{
		super();
		entryCount = 0;
		
		// Preallocates eight entries so that small hints reuse existing objects.
		hintEntries = new QTHintEntry[8];
		for(int i=0;i<hintEntries.length;i++)
		{
			hintEntries[i] = new QTHintEntry();
		}
	}
	
	/**
	 * When the count exceeds capacity, builds an array exactly entryCount long, keeps the existing
	 * objects and creates the rest. For example, capacity 8 and count 11 keep 8 objects and add 3.
	 * It never shrinks.
	 */
	private final void growEntries()
	{
		if (entryCount > hintEntries.length)
		{
			QTHintEntry[] newEntries = new QTHintEntry[entryCount];
			
			for (int i=0;i<newEntries.length;i++)
			{
				if (i < hintEntries.length)
				{
					newEntries[i] = hintEntries[i];
				}
				else
				{
					newEntries[i] = new QTHintEntry();
				}
			}
			
			hintEntries = newEntries;
		}
	}
	
	/**
	 * Must run before hintEntries[i] is used for any i below the new count.
	 */
	public void setEntryCount(int entryCount)
	{
		this.entryCount = entryCount;
		growEntries();
	}
	
	public void parseEntry(byte[] data,int offset, int maxlen)
	{
		int pos = offset;
		
		// The count comes from two bytes, and the first packet entry starts four bytes after
		// offset.
		int _entryCount = BufferUtils.byteArrayToInt(data, pos, 2);
		pos += 4;
		
		setEntryCount(_entryCount);
		
		for (int i=0;i<_entryCount;i++)
		{
			QTHintEntry entry = hintEntries[i];
			
			// Packet entry layout: transmission time 4 bytes, header 2, sequence number 2, flags
			// 2, data count 2, for 12 bytes before any TLV block.
			entry.relativeTransmissionTime = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
			
			System.arraycopy(data, pos, entry.headerInfo, 0, 2);
			pos += 2;
			entry.headerInfo[0] |= 0x80;  // force the high bit of the first header byte
			
			entry.seqNum = BufferUtils.byteArrayToInt(data, pos, 2);
			pos += 2;

			System.arraycopy(data, pos, entry.flags, 0, 2);
			pos += 2;
			
			int _dataCount = BufferUtils.byteArrayToInt(data, pos, 2);
			pos += 2;
			
			entry.setDataCount(_dataCount);
			
			entry.hasTLV = ((entry.flags[1] & FLAG_HASTLV) == FLAG_HASTLV);
			entry.isBFrame = ((entry.flags[1] & FLAG_ISBFRAME) == FLAG_ISBFRAME);
			entry.isRFrame = ((entry.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME);
			
			// Reset because the entry object may still hold a value from an earlier parse.
			entry.timecodeOffset = 0;
			
			if (entry.hasTLV)
			{
				// tlvLen counts its own four bytes, so bytesRead starts at 4. Each item has a
				// 4-byte length that includes its 8-byte header, then a 4-byte type. The loop
				// stops when tlvLen is used up, when fewer than 8 bytes remain in data, or when an
				// item length is below 8. For example, tlvLen 16 with one 12-byte item moves
				// bytesRead from 4 to 12 to 16, and the loop exits.
				int tlvLen = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;

				byte[] infoType = new byte[4];
				int bytesRead = 4;
				
				while(bytesRead < tlvLen && pos + 8 <= data.length)
				{
					int infoLen = BufferUtils.byteArrayToInt(data, pos, 4);
					if (infoLen < 8)
						break;
					pos += 4;
					bytesRead += 4;

					System.arraycopy(data, pos, infoType, 0, 4);
					pos += 4;
					bytesRead += 4;
					
					String atomTypeName = new String(infoType);
					// For the matching item type, the first four payload bytes become
					// timecodeOffset.
					if (atomTypeName.equals(FileChunk.getChars(20 - 63, "")))
					{
						entry.timecodeOffset = BufferUtils.byteArrayToInt(data, pos, 4);
					}
					
					bytesRead += infoLen-8;
					pos += infoLen-8;
				}
			}
			
			// Each data entry takes 16 bytes: a source byte plus 15 more. A no-op skips them.
			// Immediate data uses a 1-byte size and 14 bytes. A sample reference uses 1+2+4+4+2+2,
			// and a description reference uses 1+2+4+4+4.
			for (int j=0;j<_dataCount;j++)
			{
				QTHintDataEntry dataEntry = entry.dataEntries[j];
				
				dataEntry.dataSource = data[pos++];
				
				switch(dataEntry.dataSource)
				{
					case QTHintEntry.DATAMODE_NOOP:
						pos += 15;
						break;
					case QTHintEntry.DATAMODE_IMMEDIATE:
						dataEntry.dataSize = BufferUtils.byteArrayToShort(data, pos, 1);
						pos++;
						System.arraycopy(data, pos, dataEntry.data, 0, 14);
						pos += 14;
						break;
					case QTHintEntry.DATAMODE_SAMPLE:
						dataEntry.trackRefIndex = data[pos++];
						dataEntry.length = BufferUtils.byteArrayToInt(data, pos, 2);
						pos += 2;
						dataEntry.sampleNumber = BufferUtils.byteArrayToInt(data, pos, 4);
						pos += 4;
						// Converts to a zero-based sample number for the cursor; zero is left as
						// it is.
						if(dataEntry.sampleNumber>0)dataEntry.sampleNumber--;
						dataEntry.offset = BufferUtils.byteArrayToInt(data, pos, 4);
						pos += 4;
						dataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(data, pos, 2);
						pos += 2;
						dataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(data, pos, 2);
						pos += 2;
						break;
					case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
						dataEntry.trackRefIndex = data[pos++];
						dataEntry.length = BufferUtils.byteArrayToInt(data, pos, 2);
						pos += 2;
						dataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, pos, 4);
						pos += 4;
						dataEntry.offset = BufferUtils.byteArrayToInt(data, pos, 4);
						pos += 4;
						dataEntry.reserved = BufferUtils.byteArrayToInt(data, pos, 4);
						pos += 4;
						break;
				}
			}
		}
	}
	
	/**
	 * Lists only the first entryCount entries, not the spare pooled ones.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.getChars(15 * 49, "")+entryCount+"\n");
		for (int i=0;i<entryCount;i++)
		{
			sb.append(FileChunk.getChars(203 / 40, "")+i+"\n");
			sb.append(hintEntries[i].toString());
		}
		
		return sb.toString();
	}
}
