/*
 * Holds one data-table entry of a hint packet, which describes one piece of a packet payload. The
 * piece is a no-op, up to 14 bytes carried in the hint itself, a byte range of a media sample, or
 * a byte range of a sample description. QTHintEntries.parseEntry fills the fields, and dataSource
 * decides which of them count. QTHintEntry adds up getPacketSize over its entries to size the
 * packet, then calls fillPacket on each entry in turn, moving its write offset by each returned
 * size.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

// stuff that is needed to build an individual packet
public class QTHintDataEntry
{
	/**
	 * Holds one of the DATAMODE_ constants of QTHintEntry and chooses which fields below are
	 * meaningful.
	 */
	public byte dataSource;
	
	public int dataSize;
	/**
	 * Always 14 bytes, since parseEntry copies 14; only the first dataSize of them are payload.
	 */
	public byte[] data;
	
	public byte trackRefIndex;
	public int length;
	/**
	 * Stored zero-based, because parseEntry subtracts one from positive numbers read from the
	 * file.
	 */
	public int sampleNumber;
	/**
	 * Byte offset inside the referenced sample or description, not inside the packet.
	 */
	public int offset;
	public int bytesPerCompressionBlock;
	public int samplesPerCompressionBlock;
	
	public int sampleDescriptionIndex;
	public int reserved;
	
	public QTHintDataEntry()
	{
		dataSource = 0;
		
		dataSize = 0;
		data = new byte[14];
		
		trackRefIndex = 0;
		length = 0;
		sampleNumber = 0;
		offset = 0;
		bytesPerCompressionBlock = 0;
		samplesPerCompressionBlock = 0;
		
		sampleDescriptionIndex = 0;
		reserved = 0;
	}
	
	/**
	 * Gives the payload bytes this entry adds to a packet: dataSize for immediate data, length for
	 * either reference mode, 0 otherwise.
	 */
	public int getPacketSize()
	{
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE: return dataSize;
			case QTHintEntry.DATAMODE_SAMPLE: return length;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION: return length;
			default: return 0;
		}
	}
	
	/**
	 * Unlike getPacketSize, immediate data gives 0 here, because those bytes come from the hint
	 * rather than from media data.
	 */
	public int getDataSize()
	{
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE: return 0;
			case QTHintEntry.DATAMODE_SAMPLE: return length;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION: return length;
			default: return 0;
		}
	}
	
	/**
	 * QTHintEntry.getPacketOffset takes the first positive value returned here.
	 */
	public int getPacketOffset()
	{
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE: return 0;
			case QTHintEntry.DATAMODE_SAMPLE: return offset;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION: return offset;
			default: return 0;
		}
	}

	/**
	 * Writes at packetData[offset] and returns the bytes written so the caller can advance; the
	 * parameter offset is the packet position, while this.offset is the position inside the
	 * sample.
	 */
	public int fillPacket(byte[] packetData,byte[] sampleData , int offset, RandomAccessFile raf, QTMediaCursor cursor) throws Exception
	{
		int size = 0;
		
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				System.arraycopy(data,0, packetData, offset, dataSize);
				size += dataSize;
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
			try{

				// With a negative track reference, bytes come from the caller's sampleData. For
				// example, this.offset 20 and length 1000 copy sampleData[20..1019].
				if (trackRefIndex < 0)
				{
					
						System.arraycopy(sampleData,this.offset, packetData, offset, length);
					
				}
				else
				{
					// Otherwise the cursor moves to the sample, and the file is positioned at the
					// sample's location plus the in-sample offset before length bytes are read.
					boolean found = cursor.moveToSample(sampleNumber);
					raf.seek(cursor.getFileLoc()+this.offset);
					int lSampleSize = (int) cursor.getSize();
					if(!found)throw new Exception(Base64.insert("", 3 * 31));
					if (this.length > lSampleSize)
					{
						throw new Exception(Base64.insert("", 3 * 39) + this.length + "" + lSampleSize);
					}
					else
					{
						raf.read(packetData,offset,length);
					}				
			  }
				}catch(Exception ex){System.out.println(FileChunk.getChars(5 * 17, "")+ex.toString());}
				// Adds length in this branch, which matches the size that getPacketSize reserved
				// for the entry.
				size += length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				throw new Exception(FileChunk.getChars(122 + 2, ""));
		}
		
		return size;
	}

	
	/**
	 * Prints dataSource, then only the fields of that mode; a no-op entry prints the source alone.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.insert("", -40 - -64)+dataSource+"\n");
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
				sb.append(FileChunk.getChars(30 + 66, "")+dataSize+"\n");
				sb.append(Base64.insert("", -33 - -62)+DebugUtils.formatBytesShort(data)+"\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				sb.append(FileChunk.getChars(-51 - 7, "")+trackRefIndex+"\n");
				sb.append(FileChunk.getChars(47 * 23, "")+length+"\n");
				sb.append(Base64.insert("", 752 / 125)+sampleNumber+"\n");
				sb.append(FileChunk.getChars(1408 / 231, "")+offset+"\n");
				sb.append(Base64.insert("", 66 - 4)+bytesPerCompressionBlock+"\n");
				sb.append(Base64.insert("", 58 + 122)+samplesPerCompressionBlock+"\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				sb.append(Base64.insert("", 58 - -18)+trackRefIndex+"\n");
				sb.append(FileChunk.getChars(29 * 45, "")+length+"\n");
				sb.append(Base64.insert("", 614 / 177)+sampleDescriptionIndex+"\n");
				sb.append(FileChunk.getChars(91 - 61, "")+offset+"\n");
				sb.append(Base64.insert("", 29 * 63)+reserved+"\n");
				break;
		}
		
		return sb.toString();
	}

}
