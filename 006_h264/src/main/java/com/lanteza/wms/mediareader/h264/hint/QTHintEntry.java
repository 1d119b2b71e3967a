/*
 * Represents one hint packet: the RTP header pieces read from the hint and a table of
 * QTHintDataEntry payload pieces. getPacketSize tells a caller how large a buffer to provide, and
 * fillPacket then writes a 12-byte header followed by each data entry's bytes in table order.
 * Data-entry objects are pooled like the entries in QTHintEntries, so dataCount, not the array
 * length, bounds the valid entries.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	/**
	 * These values match the source byte at the start of each 16-byte data entry.
	 */
	public static final byte DATAMODE_NOOP = 0;
	public static final byte DATAMODE_IMMEDIATE = 1;
	public static final byte DATAMODE_SAMPLE = 2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;

	public QTHintDataEntry[] dataEntries;
	public int dataCount;
	
	public int relativeTransmissionTime;
	public int timecodeOffset;
	
	/**
	 * Becomes the first two bytes of the packet; parseEntry sets the high bit of the first byte.
	 */
	public byte[] headerInfo;
	public int seqNum;
	
	public byte[] flags;
	
	public boolean hasTLV;
	public boolean isBFrame;
	public boolean isRFrame;
	
	public QTHintEntry()
	{
		dataCount = 0;
		dataEntries = new QTHintDataEntry[8];
		for(int i=0;i<dataEntries.length;i++)
		{
			dataEntries[i] = new QTHintDataEntry();
		}

		relativeTransmissionTime = 0;
		timecodeOffset = 0;
		
		headerInfo = new byte[2];
		seqNum = 0;
		flags = new byte[2];

		hasTLV = false;
		isBFrame = false;
		isRFrame = false;

	}
	
	/**
	 * Grows the array to exactly dataCount, keeping the existing objects, and never shrinks it.
	 */
	private final void growDataEntries()
	{
		if (dataCount > dataEntries.length)
		{
			QTHintDataEntry[] newEntries = new QTHintDataEntry[dataCount];
			
			for (int i=0;i<newEntries.length;i++)
			{
				if (i < dataEntries.length)
				{
					newEntries[i] = dataEntries[i];
				}
				else
				{
					newEntries[i] = new QTHintDataEntry();
				}
			}
			
			dataEntries = newEntries;
		}
	}

	public void setDataCount(int dataCount)
	{
		this.dataCount = dataCount;
		growDataEntries();
	}
	
	/**
	 * The 12 header bytes plus each entry's payload. For example, 6 immediate bytes and a
	 * 1000-byte sample range give 1018.
	 */
	public int getPacketSize()
	{
		int size = 12; // header info + seq num + timestamp + ssrc
		for (int i=0;i<dataCount;i++)
		{
			size += dataEntries[i].getPacketSize();
		}
		return size;
	}

	/**
	 * Returns the first positive in-sample offset among the valid entries, or 0 if there is none.
	 */
	public int getPacketOffset()
	{
		int offset = 0;
		for (int i=0;i<dataCount;i++)
		{
			int o = dataEntries[i].getPacketOffset();
			if (o > 0)
			{
				offset = o;
				break;
			}
		}
		return offset;
	}

	/**
	 * The buffer must hold getPacketSize bytes from offset. The sequence number, the low 32 bits
	 * of ts and the ssrc are written big-endian, most significant byte first.
	 */
	public void fillPacket(byte[] packetData,byte[] sampleData, int offset,long ts, int ssrc, RandomAccessFile raf, QTMediaCursor cursor )
	{
		
		System.arraycopy(headerInfo,0, packetData, offset, headerInfo.length);
		offset += headerInfo.length;
		
		packetData[offset+0] = (byte)((seqNum >> 8) & 0xff);
		packetData[offset+1] = (byte)(seqNum & 0xff);
		offset += 2;
		
		packetData[offset+0] = (byte)((ts >> 24) & 0xff);
		packetData[offset+1] = (byte)((ts >> 16) & 0xff);
		packetData[offset+2] = (byte)((ts >> 8) & 0xff);
		packetData[offset+3] = (byte)(ts & 0xff);
		offset += 4;
		
		packetData[offset+0] = (byte)((ssrc >> 24) & 0xff);
		packetData[offset+1] = (byte)((ssrc >> 16) & 0xff);
		packetData[offset+2] = (byte)((ssrc >> 8) & 0xff);
		packetData[offset+3] = (byte)(ssrc & 0xff);
		offset += 4;
		
		// Payload pieces follow the header in table order, and each returned size moves the write
		// position.
		for (int i=0;i<dataCount;i++)
		{
			try{
				offset += dataEntries[i].fillPacket(packetData,sampleData, offset,raf,cursor);
			}catch(Exception ex){System.out.println(FileChunk.getChars(55 * 43, "")+ex.toString());}
		}
	}
	
	/**
	 * Prints the packet fields and flag-derived booleans, then each valid data entry under its
	 * index.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer(); 
		sb.append(Base64.insert("", -24 - -48)+relativeTransmissionTime+"\n");
		sb.append(FileChunk.getChars(711 / 111, "")+DebugUtils.formatBytesShort(headerInfo)+"\n");
		sb.append(FileChunk.getChars(37 + 104, "")+seqNum+"\n");
	
		sb.append(FileChunk.getChars(-61 - 18, "")+DebugUtils.formatBytesShort(flags)+"\n");
		//extra properties related to flags for fast access
		sb.append(Base64.insert("", 7 + 39)+hasTLV+"\n");
		sb.append(Base64.insert("", 68 + 9)+isBFrame+"\n");
		sb.append(FileChunk.getChars(85 + 16, "")+isRFrame+"\n");
		sb.append(Base64.insert("", 431 / 70)+timecodeOffset+"\n");
		
		
		sb.append(FileChunk.getChars(90 + 121, "")+dataCount+"\n");
		for (int i=0;i<dataCount;i++)
		{
			sb.append(Base64.insert("", 27 * 61)+i+"\n");
			sb.append(dataEntries[i].toString());
		}
		
		return sb.toString();
	}
}
