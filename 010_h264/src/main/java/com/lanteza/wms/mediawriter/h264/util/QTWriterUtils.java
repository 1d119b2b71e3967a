/*
 * Writes MP4-style atom files through a RandomAccessFile and can reopen an existing file to add
 * more data. Each atom is written the same way: startAtom reserves an 8-byte placeholder header,
 * the payload follows, and stopAtom goes back to fill in the size and type. Containers that stay
 * open across calls push their start position onto a stack in QTWriterContext, so every
 * writeStartX must be matched by its writeStopX in reverse order. For a new file,
 * writeNewFileHeader opens the media-data atom, flushForNew closes it after context.flush, and
 * writeMOOVAtom builds the movie atom from the per-track tables. To append, loadForAppend copies
 * the old movie atom into tmpfd, parses it in an open pass and truncates fd after the old media
 * data; flushForAppend later runs a close pass over each old track before the tables are written
 * again.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.Iterator;

public class QTWriterUtils
{
	/**
	 * Pass selectors for the loadForAppendParse methods. OPEN is the pass loadForAppend runs to
	 * rebuild tracks, durations, sample types, codec entries and the time-to-sample and
	 * sample-to-chunk tables. CLOSE is the pass flushForAppend runs per track to register the old
	 * sample-size, sync, composition-offset and chunk-offset tables.
	 */
	public static final int PARSETEMP_OPEN = 0;
	public static final int PARSETEMP_CLOSE = 1;
	
	/**
	 * Chunk size of 49152 bytes used by loadForAppend when it copies the old movie atom into
	 * tmpfd; a 100000-byte atom is copied as 49152 + 49152 + 1696.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 48 * 1024;

	/**
	 * Fills in the header that startAtom reserved, once the payload has been written. The file
	 * pointer must be at the end of the payload when this is called, and it is moved back there
	 * before returning; atomSize counts only the payload. Example: placeholder at 100, startloc
	 * 108, payload ending at 128 gives atomSize 20; the method seeks to 100, writes size 28 and
	 * the 4 type bytes, then returns to 128. Exceptions are logged, not thrown, so a failed patch
	 * leaves the zero placeholder in place.
	 */
	public static void stopAtom(RandomAccessFile fd, QTWriterContext context, String atomType, long startloc)
	{
		try
		{
			long atomSize = fd.getFilePointer() - startloc;
			byte intbuffer[] = context.getWorkBuffer();
			
			// check for 64 bit atoms
			if(atomSize+8 > 0xFFFFFFFFl)
			{
				// The 32-bit size field cannot hold the total, so a 16-byte header is needed: size
				// field 1, the type, then a 64-bit total equal to the payload plus 16.
				long atomSize64 = atomSize+16;
				// Positions on the 4 bytes just before this atom's placeholder; these are the type
				// field when the preceding item is a bare 8-byte atom. After the read the pointer
				// sits at the placeholder start.
				long atomStartSeek = fd.getFilePointer()-atomSize-8-4;
				long savedSeek = fd.getFilePointer();
				fd.seek(atomStartSeek);
				byte[] tmpAtomType = new byte[4];
				fd.read(tmpAtomType,0,4);

				// Default that is kept when the charset conversion below throws; the empty catch
				// leaves it unchanged.
				String tmpAtomTypeString = Base64.insert("",320/79);
				try
				{
					tmpAtomTypeString = new String(tmpAtomType,FileChunk.getChars(85-51,""));
				}
				catch(Exception e)
				{
				}
				
				// Steps back to the start of the preceding 8-byte atom, so the 16-byte header
				// written below covers that atom plus this placeholder and ends exactly at
				// startloc.
				fd.seek(fd.getFilePointer()-8);

				/**
				 * ONLY OVERWRITE THE PRECEDING ATOM WITH A 64 BIT HEADER IF ITS TYPE ALLOWS IT
				 */
				if(tmpAtomTypeString.equals(Base64.insert("",-44-(-64)))  || tmpAtomTypeString.equals(Base64.insert("",776/225)))
				{
					// Builds the extended header in the context's work buffer. A size field of 1
					// means the real size follows the type as 8 bytes.
					int offset = 0;
					BufferUtils.intToByteArray(1,intbuffer,offset,4);
					offset += 4;

					System.arraycopy(atomType.getBytes(), 0, intbuffer, offset, 4);
					offset += 4;

					BufferUtils.longToByteArray(atomSize64,intbuffer,offset,8);
					offset += 8;

					fd.write(intbuffer,0,offset);
					// After the 16-byte write the pointer equals startloc, so skipping atomSize
					// lands at the end of the payload again.
					fd.seek(fd.getFilePointer()+atomSize);
				}
				else
				{
					// The preceding atom may not be absorbed. The header stays exactly as
					// startAtom wrote it, and the pointer moves to the payload end: placeholder
					// start minus 8, plus 16, plus atomSize.
					savedSeek = fd.getFilePointer();
					fd.seek(savedSeek+atomSize+16);
					WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
					logger.warn(FileChunk.getChars(107+119,"")+context.getOutPath()+FileChunk.getChars(86-40,"")+tmpAtomTypeString);
				}
			}
			else
			{
				// Normal case: seeks to the placeholder start, which is 8 bytes before startloc.
				fd.seek(fd.getFilePointer() - atomSize -8);

				int offset = 0;

				// The size field counts header plus payload. Totals up to 0xFFFFFFFF become
				// negative ints when cast, but the 4 bytes written are unchanged; larger totals
				// took the other branch.
				BufferUtils.intToByteArray((int) (atomSize + 8), intbuffer, offset, 4);
				offset += 4;

				System.arraycopy(atomType.getBytes(), 0, intbuffer, offset, 4);
				offset += 4;

				fd.write(intbuffer,0,offset);
				fd.seek(fd.getFilePointer() + atomSize);

			}

		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(FileChunk.getChars(53*41,"")+context.getOutPath()+Base64.insert("",-22-48)+e.toString());
			e.printStackTrace();
		}		
	}

	/**
	 * Reserves 8 zero bytes for an atom header at the current position and returns the position
	 * just after them, which is the value stopAtom needs later. On an I/O error it logs the
	 * failure and returns 0.
	 */
	public static long startAtom(RandomAccessFile fd, QTWriterContext context)
	{
		long startloc = 0;
		try
		{
			fd.writeLong(0);
			startloc = fd.getFilePointer();
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(Base64.insert("",18+76)+context.getOutPath()+Base64.insert("",16+11)+e.toString());
			e.printStackTrace();
		}
		return startloc;
	}

	/****************************************************
	 * FILE HEADER ATOMS
	 ****************************************************/
	public static void writeAtomFTYP(RandomAccessFile fd, QTWriterContext context)
	{
		// Writes the file-type atom: the context's major brand bytes, its 4-byte brand version,
		// then each compatible brand's bytes in order. Brand strings are written as they are, so
		// each needs to be 4 bytes long to keep the fields aligned.
		try
		{
			long startloc = startAtom(fd, context);

			fd.write(context.getMajorBrand().getBytes());
			fd.write(BufferUtils.intToByteArray(context.getMajorBrandVersion()));
			
			String compatibleBrands[] = context.getCompatibleBrands();
			for(int i=0; i<compatibleBrands.length; i++)
				fd.write(compatibleBrands[i].getBytes());

			stopAtom(fd, context, Base64.insert("",7*59), startloc);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(Base64.insert("",61*61)+context.getOutPath()+FileChunk.getChars(77+73,"")+e.toString());
		}
	}
	
	/**
	 * Writes an atom with no payload, 8 bytes in all. writeNewFileHeader places it directly before
	 * the atom that writeStartMDAT opens, which is where the 64-bit paths of stopAtom and
	 * writeAppendMDAT look for an 8-byte atom to absorb, subject to their type check.
	 */
	public static void writeAtomWIDE(RandomAccessFile fd, QTWriterContext context)
	{
		try
		{
			long startloc = startAtom(fd, context);

			stopAtom(fd, context, Base64.insert("",72+97), startloc);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(Base64.insert("",-25-62)+context.getOutPath()+FileChunk.getChars(61*53,"")+e.toString());
		}
	}

	/****************************************************
	 * MDAT ATOMS
	 ****************************************************/
	public static void writeStartMDAT(RandomAccessFile fd, QTWriterContext context)
	{
		// Opens the media-data atom and leaves it open. Its startloc goes onto the context stack
		// for writeStopMDAT, and the current position, the first payload byte, is saved as the
		// mdat location.
		try
		{
			context.pushStartLoc(startAtom(fd, context)); // mdat
			context.setMdatLocation(fd.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(Base64.insert("",29*53)+context.getOutPath()+FileChunk.getChars(500/79,"")+e.toString());
		}
	}

	/**
	 * Append-mode counterpart of writeStopMDAT. Instead of filling a placeholder, it patches the
	 * size of the media-data atom found in the old file (header at mdatAppendAtom.getOffset()) so
	 * it covers everything up to the current end. atomSize here is the whole atom including its
	 * header. The pointer is always returned to the end afterwards so writing can continue there.
	 */
	public static void writeAppendMDAT(RandomAccessFile fd, QTWriterContext context)
	{
		try
		{
			long savedPointer = fd.getFilePointer();
			
			QTAtom mdatAppendAtom = context.getMdatAppendAtom();
			
			if(mdatAppendAtom != null)
			{
				// Example: header at 1000 and pointer at 5000 give atomSize 4000.
				long atomSize = savedPointer - mdatAppendAtom.getOffset();

				// The old atom already has a 16-byte header, so only its 64-bit size at offset+8
				// needs rewriting.
				if(mdatAppendAtom.getHeaderSize() > 8)
				{
					fd.seek(mdatAppendAtom.getOffset()+8);
					byte buffer[] = new byte[8];
					BufferUtils.longToByteArray(atomSize, buffer, 0, 8);
					fd.write(buffer);
				}
				else if(atomSize > 0xFFFFFFFFl)
				{
					// The 8-byte header can no longer hold the size. Reads the 4 bytes just before
					// it, which are the type of a preceding 8-byte atom, so that atom can be
					// merged into a 16-byte header.
					fd.seek(mdatAppendAtom.getOffset()-4);
					byte[] tmpAtomType = new byte[4];
					fd.read(tmpAtomType,0,4);

					String tmpAtomTypeString = FileChunk.getChars(968/196,"");
					try
					{
						tmpAtomTypeString = new String(tmpAtomType,FileChunk.getChars(995/238,""));
					}
					catch(Exception e)
					{
					}
					
					byte buffer[] = new byte[16];

					// After the read the pointer is at the old header; stepping back 8 puts the
					// new header at the preceding atom's start. That makes the atom 8 bytes
					// longer, which is why atomSize+8 is written below.
					fd.seek(fd.getFilePointer()-8);
					/**
					 * ONLY OVERWRITE THE PRECEDING ATOM WITH A 64 BIT HEADER IF ITS TYPE ALLOWS IT
					 */
					if(tmpAtomTypeString.equals(Base64.insert("",543/83)) || tmpAtomTypeString.equals(Base64.insert("",-48-(-3))))
					{
						BufferUtils.intToByteArray(1,buffer,0,4);
						System.arraycopy(Base64.insert("",43-9).getBytes(), 0, buffer, 4, 4);
						BufferUtils.longToByteArray(atomSize+8,buffer,8,8);
						fd.write(buffer,0,16);
					}
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						logger.warn(Base64.insert("",-53-(-35))+context.getOutPath()+FileChunk.getChars(-66-(-1),"")+tmpAtomTypeString);
					}
				}
				else
				{
					// Small case: only the 4-byte size field is overwritten and the type after it
					// is left as it is.
					fd.seek(mdatAppendAtom.getOffset());
					byte buffer[] = new byte[4];
					BufferUtils.longToByteArray(atomSize, buffer, 0, 4);
					fd.write(buffer);
				}
			}
			
			fd.seek(savedPointer);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(Base64.insert("",11+125)+context.getOutPath()+Base64.insert("",1046/222)+e.toString());
		}
	}

	/**
	 * Closes the atom opened by writeStartMDAT. The popped value is whatever sits on top of the
	 * stack, so any container pushed later must already be closed.
	 */
	public static void writeStopMDAT(RandomAccessFile fd, QTWriterContext context)
	{
		try
		{
			stopAtom(fd, context, FileChunk.getChars(1-(-10),""), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(Base64.insert("",-8-34)+context.getOutPath()+Base64.insert("",377/85)+e.toString());
			e.printStackTrace();
		}									
	}

	/****************************************************
	 * MOOV ATOMS
	 ****************************************************/
	public static void writeStartMOOV(RandomAccessFile fd, QTWriterContext context)
	{
		// Opens the movie atom and pushes its start so writeStopMOOV can close it after all track
		// containers.
		try
		{
			context.pushStartLoc(startAtom(fd, context)); // moov
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(Base64.insert("",127+112)+context.getOutPath()+FileChunk.getChars(-7-58,"")+e.toString());
		}									
	}

	/**
	 * Pops the movie atom's start. By this point writeMOOVAtom's nested stop calls have already
	 * popped every track container.
	 */
	public static void writeStopMOOV(RandomAccessFile fd, QTWriterContext context)
	{
		try
		{
			stopAtom(fd, context, Base64.insert("",7*3), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(FileChunk.getChars(494/78,"")+context.getOutPath()+Base64.insert("",55-9)+e.toString());
		}									
	}

	/****************************************************
	 * MOOV.MVHD ATOMS
	 ****************************************************/
	public static void writeAtomMVHD(RandomAccessFile fd, QTWriterContext context)
	{
		// Writes the movie header. The version depends on the movie duration: below 2^32 uses
		// version 0 with 4-byte creation, modification and duration fields, otherwise version 1
		// with 8-byte ones. The choice is reported to the context so writeMOOVAtom can warn.
		// Example: 18,000,000 units stays on version 0.
		try
		{
			long startloc = startAtom(fd, context); // mvhd

			long atomTime = context.getTime();
			long timeDuration = context.getDuration();
			
			// writes out version and flags
			int atomVersion = 0;
			if(timeDuration >= 0x100000000l)
				atomVersion  = 1;

			context.updateHighestAtomVersion(atomVersion);
			// RandomAccessFile.write(int) writes a single byte, so this is the version byte,
			// followed by 3 zero flag bytes.
			fd.write(atomVersion);
			fd.write(BufferUtils.intToByteArray(0, 3));

			if(atomVersion > 0)
			{
				// Creation and modification time both take the context's time.
				fd.write(BufferUtils.longToByteArray(atomTime));
				fd.write(BufferUtils.longToByteArray(atomTime));
			}
			else
			{
				fd.write(BufferUtils.longToByteArray(atomTime, 4));
				fd.write(BufferUtils.longToByteArray(atomTime, 4));
			}

			// The timescale is cast to int and written as 4 bytes.
			fd.write(BufferUtils.intToByteArray((int) context.getTimescale()));

			if(atomVersion > 0)
				fd.write(BufferUtils.longToByteArray(timeDuration));
			else
				fd.write(BufferUtils.longToByteArray(timeDuration, 4));
		
			fd.write(BufferUtils.intToByteArray(0x00010000)); // preferred rate (1.0)
			fd.write(BufferUtils.intToByteArray(0x0100, 2)); // preferred volume (1.0)
			fd.write(BufferUtils.intToByteArray(0, 2)); // unused 
			fd.write(BufferUtils.intToByteArray(0)); // unused
			fd.write(BufferUtils.intToByteArray(0)); 
			// Identity transformation matrix: 1.0 in 16.16 fixed point on the first two diagonal
			// entries and 1.0 in 2.30 fixed point (0x40000000) in the last.
			fd.write(BufferUtils.intToByteArray(0x00010000)); // matrix
			fd.write(BufferUtils.intToByteArray(0)); 
			fd.write(BufferUtils.intToByteArray(0)); 
			fd.write(BufferUtils.intToByteArray(0)); 
			fd.write(BufferUtils.intToByteArray(0x00010000)); 
			fd.write(BufferUtils.intToByteArray(0)); 
			fd.write(BufferUtils.intToByteArray(0)); 
			fd.write(BufferUtils.intToByteArray(0)); 
			fd.write(BufferUtils.intToByteArray(0x40000000)); 
			fd.write(BufferUtils.intToByteArray(0)); // preview time
			fd.write(BufferUtils.intToByteArray(0)); // preview duration
			fd.write(BufferUtils.intToByteArray(0)); // poster time
			fd.write(BufferUtils.intToByteArray(0)); // selection time
			fd.write(BufferUtils.intToByteArray(0)); // selection duration
			fd.write(BufferUtils.intToByteArray(0)); // current time
			fd.write(BufferUtils.intToByteArray(context.getNextTrackId())); // next track id
			
			stopAtom(fd, context, Base64.insert("",535/157), startloc);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(FileChunk.getChars(18+57,"")+context.getOutPath()+Base64.insert("",-57-(-52))+e.toString());
		}
	}

	/****************************************************
	 * MOOV.TRAK ATOMS
	 ****************************************************/
	public static void writeStartTRAK(RandomAccessFile fd, QTWriterContext context, QTWriterContextTrack track)
	{
		// Opens a per-track container; writeMOOVAtom closes it with writeStopTRAK after all of the
		// track's child atoms.
		try
		{
			context.pushStartLoc(startAtom(fd, context)); // trak
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(FileChunk.getChars(186/52,"")+context.getOutPath()+Base64.insert("",-5-(-64))+e.toString());
		}									
	}

	/**
	 * Pops the track container's start; writeStopMDIA must already have popped the media
	 * container.
	 */
	public static void writeStopTRAK(RandomAccessFile fd, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(fd, context, Base64.insert("",655/199), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(FileChunk.getChars(1269/242,"")+context.getOutPath()+FileChunk.getChars(108+110,"")+e.toString());
		}									
	}

	/****************************************************
	 * MOOV.TRAK.TKHD ATOMS
	 ****************************************************/
	public static void writeAtomTKHD(RandomAccessFile fd, QTWriterContext context, QTWriterContextTrack track, int trackIndex)
	{
		// Writes the track header. Its duration is requested in the movie timescale
		// (context.getTimescale()), unlike writeAtomMDHD, which uses the track's own timescale.
		// The version is chosen from that duration as in writeAtomMVHD. The track ID is trackIndex
		// + 1, so IDs start at 1.
		try
		{
			long startloc = startAtom(fd, context); // tkhd

			long atomTime = context.getTime();
			long trackDuration = track.getDuration(context.getTimescale());

			// writes out version and flags
			int atomVersion = 0;
			if(trackDuration >= 0x100000000l)
				atomVersion = 1;

			context.updateHighestAtomVersion(atomVersion);
			fd.write(atomVersion);

			// Flag 0x1 is always set. Track types 0 and 1 also get 0x2 and 0x4, giving 7; every
			// other type stays at 1.
			int trackFlags = 0x00000001;

			if(track.getTrackType() == 0 || track.getTrackType() == 1)
				trackFlags |= 0x00000002 | 0x00000004;

			// Only the low 3 bytes of the flags are written, after the version byte.
			fd.write(BufferUtils.intToByteArray(trackFlags, 3));

			if(atomVersion > 0)
			{
				fd.write(BufferUtils.longToByteArray(atomTime));
				fd.write(BufferUtils.longToByteArray(atomTime));
			}
			else
			{
				fd.write(BufferUtils.longToByteArray(atomTime, 4));
				fd.write(BufferUtils.longToByteArray(atomTime, 4));
			}
			
			fd.write(BufferUtils.intToByteArray(trackIndex + 1)); // track ID
			fd.write(BufferUtils.intToByteArray(0)); // reserved

			if(atomVersion > 0)
				fd.write(BufferUtils.longToByteArray(trackDuration));
			else
				fd.write(BufferUtils.longToByteArray(trackDuration, 4));
			
			fd.write(BufferUtils.intToByteArray(0)); // reserved
			fd.write(BufferUtils.intToByteArray(0)); // reserved
			fd.write(BufferUtils.intToByteArray(0)); // layer and alternate group
			fd.write(BufferUtils.intToByteArray(0x0100, 2)); // volume (1.0)
			fd.write(BufferUtils.intToByteArray(0, 2)); // reserved
			fd.write(BufferUtils.intToByteArray(0x00010000)); // matrix
			fd.write(BufferUtils.intToByteArray(0)); 
			fd.write(BufferUtils.intToByteArray(0)); 
			fd.write(BufferUtils.intToByteArray(0)); 
			fd.write(BufferUtils.intToByteArray(0x00010000)); 
			fd.write(BufferUtils.intToByteArray(0)); 
			fd.write(BufferUtils.intToByteArray(0)); 
			fd.write(BufferUtils.intToByteArray(0)); 
			fd.write(BufferUtils.intToByteArray(0x40000000)); 
			
			// Only track type 0 gets a size. Width and height are written as 16.16 fixed point, so
			// 1280 becomes 1280 << 16 = 0x05000000; other types write zeros.
			if(track.getTrackType() == 0)
			{
				int trackWidth = track.getWidth();
				int trackHeight = track.getHeight();
				fd.write(BufferUtils.intToByteArray(trackWidth << 16));
				fd.write(BufferUtils.intToByteArray(trackHeight << 16));
			}
			else
			{
				fd.write(BufferUtils.intToByteArray(0));
				fd.write(BufferUtils.intToByteArray(0));
			}

			stopAtom(fd, context, Base64.insert("",436/70), startloc);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(Base64.insert("",23-45)+context.getOutPath()+Base64.insert("",118+32)+e.toString());
		}									
	}

	/****************************************************
	 * MOOV.TRAK.MDIA ATOMS
	 ****************************************************/
	public static void writeStartMDIA(RandomAccessFile fd, QTWriterContext context, QTWriterContextTrack track)
	{
		// Opens the media container; writeStopMDIA must be called before writeStopTRAK.
		try
		{
			context.pushStartLoc(startAtom(fd, context)); // mdia
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(FileChunk.getChars(25*31,"")+context.getOutPath()+Base64.insert("",96-58)+e.toString());
		}									
	}

	public static void writeStopMDIA(RandomAccessFile fd, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(fd, context, Base64.insert("",38+81), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(Base64.insert("",-9-(-16))+context.getOutPath()+FileChunk.getChars(119/34,"")+e.toString());
		}									
	}

	/****************************************************
	 * MOOV.TRAK.MDIA.MDHD ATOMS
	 ****************************************************/
	public static void writeAtomMDHD(RandomAccessFile fd, QTWriterContext context, QTWriterContextTrack track)
	{
		// Writes the media header using the track's own timescale and track.getDuration() without
		// arguments. Version 0 or 1 is chosen from that duration in the same way as writeAtomMVHD.
		try
		{
			long startloc = startAtom(fd, context); // mdhd

			long atomTime = context.getTime();
			long trackDuration = track.getDuration();

			// writes out version and flags
			int atomVersion = 0;
			if(trackDuration >= 0x100000000l)
				atomVersion = 1;

			context.updateHighestAtomVersion(atomVersion);
			fd.write(atomVersion);
			fd.write(BufferUtils.intToByteArray(0, 3));

			if(atomVersion > 0)
			{
				fd.write(BufferUtils.longToByteArray(atomTime));
				fd.write(BufferUtils.longToByteArray(atomTime));
			}
			else
			{
				fd.write(BufferUtils.longToByteArray(atomTime, 4));
				fd.write(BufferUtils.longToByteArray(atomTime, 4));
			}

			fd.write(BufferUtils.intToByteArray((int) track.getTimescale()));

			if(atomVersion > 0)
				fd.write(BufferUtils.longToByteArray(trackDuration));
			else
				fd.write(BufferUtils.longToByteArray(trackDuration, 4));
		
			fd.write(BufferUtils.intToByteArray(5575, 2)); 	// language code
			fd.write(BufferUtils.intToByteArray(0, 2));		// quality

			stopAtom(fd, context, Base64.insert("",1-48), startloc);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(Base64.insert("",17*41)+context.getOutPath()+FileChunk.getChars(127-90,"")+e.toString());
		}
	}

	/****************************************************
	 * MOOV.TRAK.MDIA.HDLR ATOMS
	 ****************************************************/
	public static void writeAtomMDIAHDLR(RandomAccessFile fd, QTWriterContext context, QTWriterContextTrack track)
	{
		// Writes the handler atom: version and flags, a zero pre-defined field, a 4-byte handler
		// type picked from the track type (0, 1, or one shared value for all other types), three
		// reserved ints, then a name string followed by a zero terminator byte.
		try
		{
			long startloc = startAtom(fd, context); // hdlr

			// writes out version and flags
			fd.write(0);
			fd.write(BufferUtils.intToByteArray(0, 3));

			fd.write(BufferUtils.intToByteArray(0)); // pre-defined

			switch(track.getTrackType())
			{
				case 0:
					fd.write(Base64.insert("",20-12).getBytes());
					break;
				case 1:
					fd.write(FileChunk.getChars(13*35,"").getBytes());
					break;
				default:
					fd.write(Base64.insert("",26-14).getBytes());
					break;
			}

			fd.write(BufferUtils.intToByteArray(0)); // Reserved; set to 0.
			fd.write(BufferUtils.intToByteArray(0)); // Reserved; set to 0.
			fd.write(BufferUtils.intToByteArray(0)); // Reserved; set to 0.
			fd.write(FileChunk.getChars(43*13,"").getBytes());
			fd.write(0);

			stopAtom(fd, context, FileChunk.getChars(109-35,""), startloc);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(Base64.insert("",111+5)+context.getOutPath()+Base64.insert("",27*39)+e.toString());
		}
	}

	/****************************************************
	 * MOOV.TRAK.MDIA.MINF ATOMS
	 ****************************************************/
	public static void writeStartMINF(RandomAccessFile fd, QTWriterContext context, QTWriterContextTrack track)
	{
		// Opens the media-information container. writeMOOVAtom fills it with a media header chosen
		// by track type, the data-information atom and the sample table before calling
		// writeStopMINF.
		try
		{
			context.pushStartLoc(startAtom(fd, context)); // minf
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(FileChunk.getChars(519/77,"")+context.getOutPath()+FileChunk.getChars(45+114,"")+e.toString());
		}									
	}

	public static void writeStopMINF(RandomAccessFile fd, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(fd, context, Base64.insert("",115+103), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(FileChunk.getChars(-49-(-21),"")+context.getOutPath()+Base64.insert("",220/67)+e.toString());
		}									
	}

	/****************************************************
	 * MOOV.TRAK.MDIA.MINF.SMHD ATOMS
	 ****************************************************/
	public static void writeAtomMINFSMHD(RandomAccessFile fd, QTWriterContext context, QTWriterContextTrack track)
	{
		// Writes a sound media header: zero version and flags, zero balance and a reserved field,
		// 16 bytes in all.
		try
		{
			long startloc = startAtom(fd, context); // smhd

			// writes out version and flags
			fd.write(0);
			fd.write(BufferUtils.intToByteArray(0, 3));

			fd.write(BufferUtils.intToByteArray(0, 2));		// stereo balance
			fd.write(BufferUtils.intToByteArray(0, 2));		// reserved

			stopAtom(fd, context, FileChunk.getChars(29*59,""), startloc);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(Base64.insert("",42+118)+context.getOutPath()+Base64.insert("",-22-35)+e.toString());
		}									
	}

	/****************************************************
	 * MOOV.TRAK.MDIA.MINF.VMHD ATOMS
	 ****************************************************/
	public static void writeAtomMINFVMHD(RandomAccessFile fd, QTWriterContext context, QTWriterContextTrack track)
	{
		// Writes a video media header with flags 1, copy graphics mode and zero opcolor, 20 bytes
		// in all.
		try
		{
			long startloc = startAtom(fd, context); // vmhd

			// writes out version and flags
			fd.write(0);
			fd.write(BufferUtils.intToByteArray(1, 3)); // flags

			fd.write(BufferUtils.intToByteArray(0, 2)); // graphic mode (copy)
			fd.write(BufferUtils.intToByteArray(0, 2)); // red opcolor
			fd.write(BufferUtils.intToByteArray(0, 2)); // green opcolor
			fd.write(BufferUtils.intToByteArray(0, 2)); // blue opcolor

			stopAtom(fd, context, Base64.insert("",117+91), startloc);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(FileChunk.getChars(-2-(-52),"")+context.getOutPath()+FileChunk.getChars(-88+105,"")+e.toString());
		}									
	}

	/****************************************************
	 * MOOV.TRAK.MDIA.MINF.NMHD ATOMS
	 ****************************************************/
	public static void writeAtomMINFNMHD(RandomAccessFile fd, QTWriterContext context, QTWriterContextTrack track)
	{
		// Writes a media header holding only version and flags, 12 bytes in all; writeMOOVAtom
		// uses it for track type 2.
		try
		{
			long startloc = startAtom(fd, context); // nmhd

			// writes out version and flags
			fd.write(0);
			fd.write(BufferUtils.intToByteArray(0, 3));

			stopAtom(fd, context, Base64.insert("",79-73), startloc);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(Base64.insert("",281/60)+context.getOutPath()+FileChunk.getChars(29*45,"")+e.toString());
		}									
	}

	/****************************************************
	 * MOOV.TRAK.MDIA.MINF.DINF ATOMS
	 ****************************************************/
	public static void writeAtomMINFDINF(RandomAccessFile fd, QTWriterContext context, QTWriterContextTrack track)
	{
		// Writes three nested atoms in one call: a container; inside it a table with version,
		// flags and an entry count of 1; inside that a single entry with flag 1. They are closed
		// innermost first. Each stopAtom leaves the pointer at the current end, so each outer size
		// includes the finished inner atoms: entry 12, table 28, container 36.
		try
		{
			long startloc0 = startAtom(fd, context); // dinf

			long startloc = startAtom(fd, context);

			fd.write(0);
			fd.write(BufferUtils.intToByteArray(0, 3));
			fd.write(BufferUtils.intToByteArray(1)); // count

			long startloc2 = startAtom(fd, context);

			fd.write(0);
			fd.write(BufferUtils.intToByteArray(1, 3)); // Set this flag if the media data resides in the same file as the Movie atom.

			stopAtom(fd, context, FileChunk.getChars(796/117,""), startloc2);
			stopAtom(fd, context, Base64.insert("",-4-61), startloc);
			stopAtom(fd, context, Base64.insert("",698/206), startloc0);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(Base64.insert("",13*57)+context.getOutPath()+Base64.insert("",81-30)+e.toString());
		}									
	}

	/****************************************************
	 * MOOV.TRAK.MDIA.MINF.STBL ATOMS
	 ****************************************************/
	public static void writeStartSTBL(RandomAccessFile fd, QTWriterContext context, QTWriterContextTrack track)
	{
		// Opens the sample-table container that holds the atoms written by writeAtomSTSD through
		// writeAtomSTSS.
		try
		{
			context.pushStartLoc(startAtom(fd, context)); // stbl
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(Base64.insert("",705/222)+context.getOutPath()+Base64.insert("",5*15)+e.toString());
		}									
	}

	public static void writeStopSTBL(RandomAccessFile fd, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(fd, context, Base64.insert("",17-4), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(FileChunk.getChars(819/207,"")+context.getOutPath()+Base64.insert("",-36-(-56))+e.toString());
		}									
	}

	/****************************************************
	 * MOOV.TRAK.MDIA.MINF.STBL.STSD ATOMS
	 ****************************************************/
	public static void writeAtomSTSD(RandomAccessFile fd, QTWriterContext context, QTWriterContextTrack track, int trackIndex)
	{
		// Writes the sample-description atom: one entry per non-null codec config, except that
		// configs of sample types 3 and 4 write one minimal entry per data type. The sample type
		// chooses the layout: 0 is a visual entry with a nested codec-config atom, 1 an audio
		// entry with an elementary stream descriptor, 2 an audio entry without one.
		try
		{
			long startloc = startAtom(fd, context); // stsd

			fd.write(0); // version
			fd.write(BufferUtils.intToByteArray(0, 3)); // flags

			fd.write(BufferUtils.intToByteArray(track.getCodecConfigCount())); // entry count

			int entryIndex = 0;
			Iterator<QTWriterContextTrackCodecConfig> configsIterator = track.getCodecConfigs().iterator();
			while(configsIterator.hasNext())
			{
				QTWriterContextTrackCodecConfig codecConfig = configsIterator.next();
				
				if(codecConfig == null)
					continue;

				// Pre-formatted configs are written as stored and do not advance entryIndex.
				if(codecConfig.isPreFormatted())
				{
					fd.write(codecConfig.getBytes());
					continue;
				}
				
				// Types 3 and 4 write a bare 16-byte entry per data-type name, holding only
				// reserved bytes and the data reference index.
				if(track.getSampleType() == 4 || track.getSampleType() == 3)
				{
					Iterator<String> iterator = codecConfig.getDataTypes().iterator();
					while (iterator.hasNext())
					{
						String atomName = iterator.next();
						long startloc2 = startAtom(fd, context); // sample entry

						fd.write(BufferUtils.intToByteArray(0)); // reserved
						fd.write(BufferUtils.intToByteArray(0, 2)); // reserved
						fd.write(BufferUtils.intToByteArray(entryIndex + 1, 2)); // data reference index (first one 0x0001)

						stopAtom(fd, context, atomName, startloc2); // sample entry
					}					
				}
				else if(track.getSampleType() == 0)
				{
					String atomName = FileChunk.getChars(8+3,"");
					long startloc2 = startAtom(fd, context); // video entry
					
					fd.write(BufferUtils.intToByteArray(0)); // reserved
					fd.write(BufferUtils.intToByteArray(0, 2)); // reserved
					fd.write(BufferUtils.intToByteArray(entryIndex + 1, 2)); // data reference index (first one 0x0001)
					fd.write(BufferUtils.intToByteArray(0, 2)); // version
					fd.write(BufferUtils.intToByteArray(0, 2)); // revision
					fd.write(BufferUtils.intToByteArray(0)); // vendor
					fd.write(BufferUtils.intToByteArray(0)); // spatial quality
					fd.write(BufferUtils.intToByteArray(0)); // temporal quality
					fd.write(BufferUtils.intToByteArray(codecConfig.getVideoWidth(), 2)); // width
					fd.write(BufferUtils.intToByteArray(codecConfig.getVideoHeight(), 2)); // height
					fd.write(BufferUtils.intToByteArray(0x00480000)); // horizontal resolution (72)
					fd.write(BufferUtils.intToByteArray(0x00480000)); // vertical resolution (72)
					fd.write(BufferUtils.intToByteArray(0)); // data size
					fd.write(BufferUtils.intToByteArray(1, 2)); // frame count

					// The compressor name is a 32-byte field: a length byte, then the name bytes,
					// with the rest left zero.
					String compressor = FileChunk.getChars(3+34,"");

					byte[] compressorBytes = new byte[32];
					compressorBytes[0] = (byte)(compressor.length() & 255);
					System.arraycopy(compressor.getBytes(), 0, compressorBytes,1, compressor.length());
					fd.write(compressorBytes);

					fd.write(BufferUtils.intToByteArray(24, 2)); //  depth
					fd.write(BufferUtils.intToByteArray(65535, 2)); // unknown color table
					
					// Nested codec-configuration atom whose payload is the config's H264 bytes. It
					// is closed before the enclosing entry so the entry's size includes it.
					long startlocAVCC = startAtom(fd, context); // codec configuration
					fd.write(codecConfig.getH264CodecConfig());
					stopAtom(fd, context, FileChunk.getChars(83-12,""), startlocAVCC);
					
					stopAtom(fd, context, atomName, startloc2); // video entry
				}
				else if(track.getSampleType() == 1)
				{
					String atomName = FileChunk.getChars(28-3,"");
					long startloc2 = startAtom(fd, context); // audio entry
					
					fd.write(BufferUtils.intToByteArray(0)); // reserved
					fd.write(BufferUtils.intToByteArray(0, 2)); // reserved
					fd.write(BufferUtils.intToByteArray(entryIndex + 1, 2)); // data reference index (first one 0x0001)
					fd.write(BufferUtils.intToByteArray(0, 2)); // version
					fd.write(BufferUtils.intToByteArray(0, 2)); // revision
					fd.write(BufferUtils.intToByteArray(0)); // reserved
					fd.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2)); // number of channels
					fd.write(BufferUtils.intToByteArray(16, 2)); // sample size
					fd.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2)); // sample rate
					fd.write(BufferUtils.intToByteArray(0, 2)); // reserved
					// Together with the 2 zero bytes after it, this forms the 32-bit 16.16
					// sample-rate field, with the track timescale as its integer part; 44100 reads
					// as 44100.0.
					fd.write(BufferUtils.intToByteArray((int)track.getTimescale(), 2)); // audio sample rate
					fd.write(BufferUtils.intToByteArray(0, 2)); // reserved

					// elementary stream descriptor
					long startloc3 = startAtom(fd, context);

					// The descriptor atom begins with 4 zero bytes for version and flags, followed
					// by the nested descriptors.
					fd.write(BufferUtils.intToByteArray(0)); // reserved


					/**
					 * DECODER INFO
					 */
					int decoderSpecificHeaderSize = 0;
					// The decoder-specific descriptor is optional. When present, its full encoded
					// length (tag, size bytes and payload) is added to the decoder-config size.
					byte[] audioDecoderSpecific = codecConfig.getAACCodecConfig();
					if(audioDecoderSpecific != null)
						decoderSpecificHeaderSize = getExpandableSizeLength(audioDecoderSpecific.length);

					// The decoder-config payload is 13 fixed bytes (object type 1, stream type 1,
					// buffer size 3, max bitrate 4, average bitrate 4) plus the nested descriptor.
					int esds_ED_size = 13 + decoderSpecificHeaderSize;
					// The ES descriptor payload is ES_ID (2) and flags (1), then the fully encoded
					// decoder-config descriptor, then the SL descriptor, whose one payload byte
					// encodes to 3. Example: a 2-byte AAC config encodes to 4, the decoder-config
					// payload is 17 and encodes to 19, so the ES payload is 3 + 19 + 3 = 25.
					int esds_ESDESC_size = 3 + getExpandableSizeLength(esds_ED_size) + getExpandableSizeLength(1);
					writeDescriptorHeader(fd, 0x03, esds_ESDESC_size);

					fd.write(BufferUtils.intToByteArray(trackIndex+1, 2)); // ES_ID: will match the MP4Track ID
					fd.write(0x00); // flags: no dependency, no url, no priority

					writeDescriptorHeader(fd, 0x04, esds_ED_size);
					
					fd.write(0x40); // object type ID -- Audio ISO/IEC 14496-3
					fd.write(0x15); // stream type / stream dependency flag / URL flag / reserved
					fd.write(BufferUtils.intToByteArray((int)track.getAudESDSBufferSize(), 3)); // 24-bit buffer size
					fd.write(BufferUtils.intToByteArray((int)track.getAudESDSMaxRate())); // max bitrate
					fd.write(BufferUtils.intToByteArray((int)track.getAudESDSAvgRate())); // average bitrate

					if(audioDecoderSpecific != null)
					{
						writeDescriptorHeader(fd, 0x05, audioDecoderSpecific.length);
						fd.write(audioDecoderSpecific);
					}

					// SL config descriptor
					writeDescriptorHeader(fd, 0x06, 1);

					fd.write(0x02); // MP4 based value
										
					// Closes the descriptor atom before the audio entry so the entry's size
					// includes it.
					stopAtom(fd, context, Base64.insert("",-40-(-10)), startloc3);
					
					stopAtom(fd, context, atomName, startloc2); // audio entry
				}
				else if(track.getSampleType() == 2)
				{
					// Audio entry without a descriptor atom. Its sample-size field is 0, and its
					// 16.16 sample-rate field uses the codec config's rate instead of the track
					// timescale.
					String atomName = FileChunk.getChars(13-(-45),"");
					long startloc2 = startAtom(fd, context); // audio entry
					
					fd.write(BufferUtils.intToByteArray(0)); // reserved
					fd.write(BufferUtils.intToByteArray(0, 2)); // reserved
					fd.write(BufferUtils.intToByteArray(entryIndex + 1, 2)); // data reference index (first one 0x0001)
					
					fd.write(BufferUtils.intToByteArray(0, 2)); // version
					fd.write(BufferUtils.intToByteArray(0, 2)); // revision

					fd.write(BufferUtils.intToByteArray(0)); // reserved
					fd.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2)); // number of channels

				    fd.write(BufferUtils.intToByteArray(0, 2)); // reserved
				    fd.write(BufferUtils.intToByteArray(0, 2)); // reserved				    
				    fd.write(BufferUtils.intToByteArray(0, 2)); // reserved

				    fd.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2)); // audio sample rate
					fd.write(BufferUtils.intToByteArray(0, 2)); // reserved

					stopAtom(fd, context, atomName, startloc2); // audio entry
				}

				// Advances the data reference index for the next config; this line is reached for
				// every non-null config that is not pre-formatted.
				entryIndex++;
			}

			stopAtom(fd, context, FileChunk.getChars(249/40,""), startloc);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(FileChunk.getChars(35-(-60),"")+context.getOutPath()+FileChunk.getChars(13*25,"")+e.toString());
			e.printStackTrace();
		}									
	}

	/**
	 * Returns the total encoded length of an MPEG-4 descriptor whose payload is size bytes: one
	 * tag byte, the size in as many 7-bit groups as needed (at least one), and the payload.
	 * Examples: size 2 gives 1 + 1 + 2 = 4; size 200 needs two groups because 200 >> 7 is 1,
	 * giving 203.
	 */
	static 
	int getExpandableSizeLength(int size)
	{
		int expSize=1;
		while (size >> (expSize*7) > 0)
			expSize++;

		return size+1+expSize;
	}

	/**
	 * Writes a descriptor's tag, then its size in 7-bit groups, most significant first, with 0x80
	 * set on every group except the last. The number of groups is getExpandableSizeLength minus
	 * the payload and the tag byte. Example: size 200 writes the tag, 0x81, then 0x48. write(int)
	 * keeps only the low 8 bits of each shifted value.
	 */
	static 
	void writeDescriptorHeader(RandomAccessFile fd, int tag, int size)
	{
		try
		{
			int expandableSizeLength = getExpandableSizeLength(size) - size - 2;

			fd.write(tag);

			while(expandableSizeLength > 0)
			{
				fd.write((size >> (7 * expandableSizeLength)) | 0x80);				

				expandableSizeLength--;
			}
			
			fd.write(size & 127);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(Base64.insert("",38+87)+e.toString());
		}									
	}

	
	/****************************************************
	 * MOOV.TRAK.MDIA.MINF.STBL.STTS ATOMS
	 ****************************************************/
	public static void writeAtomSTTS(RandomAccessFile fd, QTWriterContext context, QTWriterContextTrack track)
	{
		// Writes the time-to-sample table of 8-byte records (sample count, sample delta). The
		// entry count is the new items plus the records registered from the old file, plus one
		// more when the duration fix below splits a record. Old-file blocks are the first
		// getAppendBlockCount() blocks, and only the last of them may be replaced by a patched
		// copy.
		try
		{
			long startloc = startAtom(fd, context); // stts

			fd.write(0); // version
			fd.write(BufferUtils.intToByteArray(0, 3)); // flags

			QTWriterContextTrackSTTS sttsArray = track.getSTTS();
			
			long appendSampleDelta = 0;
			byte appendTmpRecord[] = null;

			int appendRecordCount = 0;
			
			/**
			 * FIX DURATION
			 */
			if(context.isAppend())
			{
				// Duration fix, applied only when appending to a track that already had samples.
				// If the old track is shorter than the old movie duration converted into the track
				// timescale, the shortfall is added to the delta of the last old record.
				if(track.getAppendSampleCount() > 0 && sttsArray.getAppendBlockCount() > 0)
				{
					long trackAppendDuration = track.getAppendDuration();

					// Multiplying before dividing keeps precision. Example: movie append duration
					// 10000 at timescale 1000 and track timescale 90000 give an expected 900000; a
					// track append duration of 899000 leaves deltaDuration at 1000.
					long expectedAppendDuration = context.getAppendDuration() * track.getTimescale() / context.getTimescale();
				
					long deltaDuration = expectedAppendDuration  - trackAppendDuration;
					// A track longer than expected is left unchanged.
					if(deltaDuration < 0)
						deltaDuration = 0;
					if(deltaDuration > 0)
					{
						// Works on the last old block; its last record starts at byte (records -
						// 1) * 8.
						appendTmpRecord = sttsArray.getBlock(sttsArray.getAppendBlockCount()-1);
						int appendRecordLastIndex = appendTmpRecord.length/8;
						
						long appendRecordCountValue = BufferUtils.byteArrayToLong(appendTmpRecord, 0 + ((appendRecordLastIndex-1) << 3), 4);
						long appendRecordDeltaValue = BufferUtils.byteArrayToLong(appendTmpRecord, 4 + ((appendRecordLastIndex-1) << 3), 4);
						
						// A record that covers several samples is split so only the final sample
						// gets the longer delta. With a shortfall of 1000, (30, 1000) becomes (29,
						// 1000) and (1, 2000) in a copy grown by 8 bytes, and the record count
						// rises by one.
						if(appendRecordCountValue > 1)
						{
							appendRecordCount++;
							
							byte[] appendTmpRecord2 =  new byte[appendTmpRecord.length + 8];
							
							System.arraycopy(appendTmpRecord, 0, appendTmpRecord2, 0, appendTmpRecord.length);
							
							appendTmpRecord = appendTmpRecord2;
							
							BufferUtils.longToByteArray(appendRecordCountValue - 1, appendTmpRecord, 0 + ((appendRecordLastIndex-1) << 3), 4);
							BufferUtils.longToByteArray(1, appendTmpRecord, 0 + ((appendRecordLastIndex) << 3), 4);
							BufferUtils.longToByteArray(appendRecordDeltaValue + deltaDuration, appendTmpRecord, 4 + ((appendRecordLastIndex) << 3), 4);
						}
						else
						{
							// A single-sample record simply gets the larger delta in
							// appendTmpRecord.
							BufferUtils.longToByteArray(appendRecordDeltaValue + deltaDuration, appendTmpRecord, 4 + ((appendRecordLastIndex-1) << 3), 4);
						}
					}
						
					WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
					logger.debug(FileChunk.getChars(31*55,"")+context.getOutPath()+FileChunk.getChars(93-87,"")+trackAppendDuration+""+expectedAppendDuration+""+deltaDuration+""+track.getTrackType());
				}
			}
			
			// Example: 3 new records, 5 old ones and one split give 9.
			int numRecordsFixed = sttsArray.getItemCount() + sttsArray.getAppendCount() + appendRecordCount;
			if(numRecordsFixed > 0)
			{
				fd.write(BufferUtils.intToByteArray(numRecordsFixed)); // total number of items

				int blockCount = sttsArray.getBlockCount();
				int appendBlockCount = sttsArray.getAppendBlockCount();
				for(int i=0; i<blockCount; i++)
				{
					byte[] itemBytesArray = sttsArray.getBlock(i);
					if(itemBytesArray != null)
					{
						// Writes the patched copy in place of the last old block.
						if(appendTmpRecord != null && i == appendBlockCount - 1)
						{
							fd.write(appendTmpRecord);							
						}
						else
						{
							fd.write(itemBytesArray);							
						}
					}
				}
			}
			else
			{
				fd.write(BufferUtils.intToByteArray(0)); // total number of items
			}
			

			stopAtom(fd, context, FileChunk.getChars(53*19,""), startloc);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(Base64.insert("",588/88)+context.getOutPath()+Base64.insert("",-31-(-6))+e.toString());
		}
	}

	/****************************************************
	 * MOOV.TRAK.MDIA.MINF.STBL.STSC ATOMS
	 ****************************************************/
	public static void writeAtomSTSC(RandomAccessFile fd, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Writes the sample-to-chunk table: the count of new plus old records, then every
			// non-null block in order.
			long startloc = startAtom(fd, context); // stsc

			fd.write(0); // version
			fd.write(BufferUtils.intToByteArray(0, 3)); // flags
			
			QTWriterContextTrackSTSC stscArray = track.getSTSC();

			int numRecordsFixed = stscArray.getItemCount() + stscArray.getAppendCount();
			
			fd.write(BufferUtils.intToByteArray(numRecordsFixed)); // total number of items
			
			if(numRecordsFixed > 0)
			{
				int blockCount = stscArray.getBlockCount();
				for(int i=0; i<blockCount; i++)
				{
					byte[] itemBytesArray = stscArray.getBlock(i);
					if(itemBytesArray != null)
					{
						fd.write(itemBytesArray);
					}
				}
			}

			stopAtom(fd, context, FileChunk.getChars(86+67,""), startloc);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(Base64.insert("",-20-43)+context.getOutPath()+Base64.insert("",78+9)+e.toString());
		}
	}

	
	/****************************************************
	 * MOOV.TRAK.MDIA.MINF.STBL.STSZ ATOMS
	 ****************************************************/
	public static void writeAtomSTSZ(RandomAccessFile fd, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Writes the sample-size table, always as one 4-byte size per sample with a uniform
			// size of 0. When the old file used a single uniform size (isAppendNeedToExpand), that
			// size is repeated once per old sample, ahead of the new entries.
			long startloc = startAtom(fd, context); // stsz

			fd.write(0); // version
			fd.write(BufferUtils.intToByteArray(0, 3)); // flags				
		
			QTWriterContextTrackSTSZ stszArray = track.getSTSZ();

			if(stszArray.isAppendNeedToExpand())
			{
				long sampleSizeFixed = 0;
				// Old samples are counted from the track's append sample count, which the open
				// pass summed from the old time-to-sample records; an old uniform-size table has
				// no per-sample entries to count.
				int numRecordsFixed = (int) (stszArray.getItemCount() + track.getAppendSampleCount());

				fd.write(BufferUtils.intToByteArray((int) sampleSizeFixed)); // uniform sample size
				fd.write(BufferUtils.intToByteArray(numRecordsFixed)); // total number of items

				long sampleSize = stszArray.getAppendSampleSize();

				long writeCount = 0;
				
				// Fills a 16 KB buffer once with 4096 copies of the old size, then writes it in
				// pieces; 10000 old samples are written as 4096, 4096 and 1808 entries.
				int blockSize = 0x1000;
				byte buffer[] = new byte[blockSize*4];

				/**
				 * FILL THE BUFFER WITH SAME SAMPLE SIZE
				 */
				for(int i=0; i<blockSize; i++)
				{
					BufferUtils.longToByteArray(sampleSize, buffer, i << 2, 4);
				}

				/**
				 * WRITE OUT ALL APPEND SAMPLES
				 */
				long appendSampleCount = track.getAppendSampleCount();
				// Because this is a do-while, zero old samples still make one pass that writes 0
				// bytes.
				do
				{
					long count = appendSampleCount;
					if(count > blockSize)
						count = blockSize;
					
					fd.write(buffer,0,(int)(count*4));
					
					writeCount += count;
					appendSampleCount -= count;
				}
				while(appendSampleCount > 0);
				
				/**
				 * WRITE OUT ALL OTHER SAMPLES
				 */
				int blockCount = stszArray.getBlockCount();
				// Only new blocks follow here, because the uniform-size case of the close pass
				// registers no old blocks.
				for(int i=0; i<blockCount; i++)
				{
					byte[] itemBytesArray = stszArray.getBlock(i);
					if(itemBytesArray != null)
					{
						fd.write(itemBytesArray);
					}
				}
				
			}
			else
			{
				// useFixedSize is false, so the uniform-size form is not produced here and every
				// sample gets its own entry.
				boolean useFixedSize = false;
				int numRecordsFixed = stszArray.getItemCount() + stszArray.getAppendCount();
				long sampleSizeFixed = 0;
				if(useFixedSize)
				{
					sampleSizeFixed = stszArray.getFixedSize();
					numRecordsFixed = 0;
				}

				fd.write(BufferUtils.intToByteArray((int) sampleSizeFixed)); // uniform sample size
				fd.write(BufferUtils.intToByteArray(numRecordsFixed)); // total number of items
				
				if(numRecordsFixed > 0)
				{
					int blockCount = stszArray.getBlockCount();
					for(int i=0; i<blockCount; i++)
					{
						byte[] itemBytesArray = stszArray.getBlock(i);
						if(itemBytesArray != null)
						{
							fd.write(itemBytesArray);
						}
					}
				}
			}
						
			stopAtom(fd, context, Base64.insert("",-22-40), startloc);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(Base64.insert("",1+115)+context.getOutPath()+Base64.insert("",59-62)+e.toString());
		}
	}

	/****************************************************
	 * MOOV.TRAK.MDIA.MINF.STBL.STCO ATOMS
	 ****************************************************/
	public static void writeAtomSTCO(RandomAccessFile fd, QTWriterContext context, QTWriterContextTrack track)
	{
		// Writes the chunk-offset table. _64Bit is fixed at true, so every entry is 8 bytes and
		// stopAtom receives the type on the true side of its choice. Old 32-bit entries, which are
		// the first getAppendBlockCount() blocks, are widened as they are written; old 64-bit
		// entries and new ones are copied as stored.
		try
		{
			boolean _64Bit = true;
		
			long startloc = startAtom(fd, context); // chunk offsets

			fd.write(0); // version
			fd.write(BufferUtils.intToByteArray(0, 3)); // flags

			QTWriterContextTrackSTCO stcoArray = track.getSTCO();

			// appended 32-bit offsets are widened to 64 bits
			boolean expandAppendBlocks = context.isAppend() && !stcoArray.isAppend64Bit();
			
			int numRecordsFixed = stcoArray.getItemCount() + stcoArray.getAppendCount();
			
			fd.write(BufferUtils.intToByteArray(numRecordsFixed)); // total number of items
			
			if(numRecordsFixed > 0)
			{
				int blockCount = stcoArray.getBlockCount();
				for(int i=0; i<blockCount; i++)
				{
					byte[] itemBytesArray = stcoArray.getBlock(i);
					if(itemBytesArray != null)
					{
						if(expandAppendBlocks && i < stcoArray.getAppendBlockCount())
						{
							// Widening keeps the value: offset 0x12345678 becomes 00 00 00 00 12
							// 34 56 78. Old offsets stay valid because loadForAppend keeps the old
							// media data in place.
							int itemCount = itemBytesArray.length / 4;
							byte[] newItemBytesArray = new byte[itemCount * 8];
							for(int j=0; j<itemCount; j++)
							{
								long value = BufferUtils.byteArrayToLong(itemBytesArray, j << 2, 4);
								
								BufferUtils.longToByteArray(value, newItemBytesArray, j << 3, 8);
							}
							fd.write(newItemBytesArray);
						}
						else
							fd.write(itemBytesArray);
					}
				}
			}

			stopAtom(fd, context, (_64Bit ? FileChunk.getChars(1279/215,"") : Base64.insert("",72-39)), startloc);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(FileChunk.getChars(609/92,"")+context.getOutPath()+Base64.insert("",18-34)+e.toString());
		}
	}

	/****************************************************
	 * MOOV.TRAK.MDIA.MINF.STBL.STSS ATOMS
	 ****************************************************/
	public static void writeAtomSTSS(RandomAccessFile fd, QTWriterContext context, QTWriterContextTrack track)
	{
		// Writes the sync-sample table: the count of new plus old entries, then each non-null
		// block. writeMOOVAtom calls it only for video tracks.
		try
		{
			long startloc = startAtom(fd, context); // stss

			fd.write(0); // version
			fd.write(BufferUtils.intToByteArray(0, 3)); // flags

			QTWriterContextTrackSTSS stssArray = track.getSTSS();
			
			int numRecordsFixed = stssArray.getItemCount() + stssArray.getAppendCount();
			fd.write(BufferUtils.intToByteArray(numRecordsFixed)); // total number of items

			if(numRecordsFixed > 0)
			{
				int blockCount = stssArray.getBlockCount();
				for(int i=0; i<blockCount; i++)
				{
					byte[] itemBytesArray = stssArray.getBlock(i);
					if(itemBytesArray != null)
					{
						fd.write(itemBytesArray);
					}
				}
			}

			stopAtom(fd, context, Base64.insert("",7-(-33)), startloc);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(Base64.insert("",486/98)+context.getOutPath()+FileChunk.getChars(124-120,"")+e.toString());
		}
	}

	/****************************************************
	 * MOOV.TRAK.MDIA.MINF.STBL.CTTS ATOMS
	 ****************************************************/
	public static void writeAtomCTTS(RandomAccessFile fd, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Writes the composition-offset table only when the old file supplied entries or the
			// new offsets are not all zero; otherwise the atom is left out entirely.
			QTWriterContextTrackCTTS cttsArray = track.getCTTS();
			
			if(cttsArray.getAppendCount() != 0 || !cttsArray.isAllZero())
			{			
				long startloc = startAtom(fd, context); // ctts

				int numRecordsFixed = cttsArray.getItemCount() + cttsArray.getAppendCount();

				// If the old track had samples but no such table, those samples still need an
				// entry. One leading record is added with count getAppendSampleCount() and offset
				// 0; 500 old samples give (500, 0) ahead of the new records.
				boolean needToCalcFirstBlock = (context.isAppend() && cttsArray.getAppendCount()==0 && track.getAppendSampleCount() > 0);
				if(needToCalcFirstBlock)
					numRecordsFixed++;

				// 8 bytes: zero version and flags followed by the total number of items
				fd.write(BufferUtils.longToByteArray(numRecordsFixed));
				
				if(numRecordsFixed > 0)
				{
					if(needToCalcFirstBlock)
					{
						// Bytes 0-3 take the sample count and bytes 4-7 stay zero as the offset.
						byte[] buffer = new byte[8];
						long numSamples = track.getAppendSampleCount();
						BufferUtils.longToByteArray(numSamples, buffer, 0, 4);
						fd.write(buffer);
					}

					int blockCount = cttsArray.getBlockCount();
					for(int i=0; i<blockCount; i++)
					{
						byte[] itemBytesArray = cttsArray.getBlock(i);
						if(itemBytesArray != null)
						{
							fd.write(itemBytesArray);
						}
					}
				}

				stopAtom(fd, context, FileChunk.getChars(39*15,""), startloc);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(Base64.insert("",38-39)+context.getOutPath()+FileChunk.getChars(-50-28,"")+e.toString());
		}
	}

	/**
	 * Walks the child atoms of one sample table in tmpfd, starting at the first child header and
	 * covering size bytes, and fills the track's tables from the old file. Each branch acts in
	 * only one pass. For a table, it reads the entry count after the 4 version/flag bytes and
	 * registers the entries as blocks of at most 4096 entries, each given by its offset in tmpfd
	 * and its byte length. Returns false only when an exception was thrown.
	 */
	public static boolean loadForAppendParseSTBL(int pass, RandomAccessFile tmpfd, long size, QTWriterContextTrack track)
	{
		boolean fixCount = true;
		
		try
		{
			long savedPointerLoc = 0;
			while(true)
			{
				QTAtom atom = QTUtils.readAtomHeader(tmpfd);
				if(atom == null)
					break;
	
				// Running total of header plus skipped data, compared with size to stop at the end
				// of the parent.
				savedPointerLoc += atom.getHeaderSize();
	
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				logger.debug(FileChunk.getChars(-20-16,"")+track.getContext().getOutPath()+Base64.insert("",1+99)+atom.toString());

				// Open pass over 8-byte count/delta records. Registers the old records and sums
				// their counts into the track's append sample count, which later sizes the
				// uniform-size expansion, the leading composition record and the chunk-count
				// estimate.
				if(atom.getType().equals(Base64.insert("",9*25)))
				{
					if(pass == PARSETEMP_OPEN)
					{
						long savedPointer = tmpfd.getFilePointer();
						tmpfd.seek(savedPointer+4);
						byte[] infoIntBuffer = new byte[4];
						tmpfd.readFully(infoIntBuffer);
						long appendCount = BufferUtils.byteArrayToLong(infoIntBuffer, 0, 4);			
						logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						logger.debug(FileChunk.getChars(51*17,"")+track.getContext().getOutPath()+Base64.insert("",9*11)+appendCount);
						
						int readBatchSize = 0x1000;
						QTWriterContextTrackSTTS sttsObj = track.getSTTS();
						int blockCount = 0;							
						long readCount = 0;	
						long remainToRead = appendCount;
						long blockStart = tmpfd.getFilePointer();
	
						byte[] infoTemp = new byte[0x8000];
						long tailSampleCount = 0;
						// Example: 10000 records are registered as blocks of 4096, 4096 and 1808
						// records at blockStart, +32768 and +65536. infoTemp holds exactly one
						// batch of 4096 * 8 bytes.
						do
						{
							long readSize = remainToRead;
							if(readSize > readBatchSize)
								readSize = readBatchSize;
							
							sttsObj.insertBlock(blockCount, FileChunk.getChars(30+50,""), blockStart + (readCount * 8), (int)(readSize * 8));								

							tmpfd.readFully(infoTemp,0,(int)(readSize * 8));
							
							// sum the sample counts of all records
							for(int i=0; i<readSize; i++)
							{
								long count = BufferUtils.byteArrayToLong(infoTemp, i << 3, 4);			
								tailSampleCount += count;
							}

							readCount += readSize;
							remainToRead -= readSize;
							blockCount++;
						}
						while(remainToRead > 0);
	
						logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						logger.debug(FileChunk.getChars(1206/232,"")+track.getContext().getOutPath()+Base64.insert("",61+120)+tailSampleCount);
	
						track.setAppendSampleCount(tailSampleCount);
						sttsObj.setAppendCount((int) readCount);
						sttsObj.setAppendBlockCount(blockCount);
	
						// Restores the pointer to the payload start so the skip after the branches
						// moves past the whole child.
						tmpfd.seek(savedPointer);					
					}
				}
				else if(atom.getType().equals(FileChunk.getChars(40+113,"")))
				{
					// Close pass over 4-byte entries: registers the old entries without reading
					// them.
					if(pass == PARSETEMP_CLOSE)
					{
						long savedPointer = tmpfd.getFilePointer();
						tmpfd.seek(savedPointer+4);
						byte[] infoIntBuffer = new byte[4];
						tmpfd.readFully(infoIntBuffer);
						long appendCount = BufferUtils.byteArrayToLong(infoIntBuffer, 0, 4);			
						logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						logger.debug(FileChunk.getChars(-50-(-29),"")+track.getContext().getOutPath()+Base64.insert("",53*33)+appendCount);
						
						int readBatchSize = 0x1000;
						QTWriterContextTrackSTSS stssObj = track.getSTSS();
						int blockCount = 0;							
						long readCount = 0;	
						long remainToRead = appendCount;
						long blockStart = tmpfd.getFilePointer();
	
						do
						{
							long readSize = remainToRead;
							if(readSize > readBatchSize)
								readSize = readBatchSize;
							
							stssObj.insertBlock(blockCount, FileChunk.getChars(281/53,""), blockStart + (readCount * 4), (int)(readSize * 4));								
							readCount += readSize;
							remainToRead -= readSize;
							blockCount++;
						}
						while(remainToRead > 0);
	
						stssObj.setAppendCount((int) readCount);
						stssObj.setAppendBlockCount(blockCount);
						tmpfd.seek(savedPointer);					
					}
				}
				else if(atom.getType().equals(Base64.insert("",789/136)))
				{
					// Open pass that rebuilds the track's sample descriptions from the old
					// entries.
					if(pass == PARSETEMP_OPEN)
					{
						long savedPointer = tmpfd.getFilePointer();
	
						long filePointer = 0;
						
						tmpfd.seek(savedPointer+4);
						filePointer += 4;
	
						byte[] infoIntBuffer = new byte[4];
						tmpfd.readFully(infoIntBuffer);
						filePointer += 4;
	
						int entityCount = BufferUtils.byteArrayToInt(infoIntBuffer);
						logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						logger.debug(Base64.insert("",21*49)+track.getContext().getOutPath()+FileChunk.getChars(6-(-63),"")+entityCount);
	
						for(int i=0; i<entityCount; i++)
						{
							QTAtom entryAtom = QTUtils.readAtomHeader(tmpfd);
							if(entryAtom == null)
								break;
	
							filePointer += entryAtom.getHeaderSize();
							
							// Only the first entry's type sets the sample type; an unknown type is
							// logged and leaves the sample type as it was.
							if(i == 0)
							{
								String dataType = entryAtom.getType();
								logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
								logger.debug(FileChunk.getChars(11*57,"")+track.getContext().getOutPath()+Base64.insert("",34-(-13))+dataType);
	
								if(dataType.equals(FileChunk.getChars(35-(-14),"")))
									track.setSampleType(0);
								else if(dataType.equals(FileChunk.getChars(656/152,"")))
									track.setSampleType(1);
								else if(dataType.equals(FileChunk.getChars(19*15,"")))
									track.setSampleType(2);
								else if(dataType.equals(FileChunk.getChars(38-(-62),"")))
									track.setSampleType(3);
								else if(dataType.equals(Base64.insert("",48+3)))
									track.setSampleType(4);
								else
								{
									logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
									logger.warn(Base64.insert("",27*59)+track.getContext().getOutPath()+Base64.insert("",91+123)+dataType);
								}
							}
							
							// Stops if an entry claims more data than the whole parent atom holds.
							int infoBufferSize = (int) entryAtom.getDataSize();
							if(infoBufferSize > atom.getDataSize())
								break;
	
							// Each entry is recreated with a fresh 8-byte header (size = data + 8,
							// then the type) and stored on the track as a codec config.
							byte[] infoBuffer = new byte[infoBufferSize + 8];
							BufferUtils.longToByteArray(infoBufferSize + 8, infoBuffer, 0, 4);
							
							System.arraycopy(entryAtom.getType().getBytes(), 0, infoBuffer, 4, 4);
							tmpfd.readFully(infoBuffer, 8, infoBufferSize);
							
							filePointer += infoBuffer.length;
						
							QTWriterContextTrackCodecConfig config = new QTWriterContextTrackCodecConfig();
							config.setBytes(infoBuffer);
							track.addCodecConfig(config);
							
							// filePointer is a running total of bytes taken from the parent; the
							// loop ends once it reaches the parent's data size, even if fewer than
							// entityCount entries were read.
							if(filePointer >= atom.getDataSize())
								break;
						}
						
						tmpfd.seek(savedPointer);					
					}
				}
				else if(atom.getType().equals(FileChunk.getChars(3+80,"")))
				{
					// Close pass for sample sizes. A nonzero uniform size means the old table has
					// no entries: it is recorded for expansion by writeAtomSTSZ, and if it differs
					// from the new samples' fixed size, the all-same-size flag is cleared. A zero
					// size means per-sample entries follow; their count is read next and they are
					// registered as 4-byte blocks.
					if(pass == PARSETEMP_CLOSE)
					{
						long savedPointer = tmpfd.getFilePointer();
						tmpfd.seek(savedPointer+4);
						byte[] infoIntBuffer = new byte[4];
						tmpfd.readFully(infoIntBuffer);
						long sampleSize = BufferUtils.byteArrayToLong(infoIntBuffer, 0, 4);		
	
						long appendCount = 0;
						if(sampleSize == 0)
						{
							tmpfd.readFully(infoIntBuffer);
							appendCount = BufferUtils.byteArrayToLong(infoIntBuffer, 0, 4);			
						}
	
						logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						logger.debug(FileChunk.getChars(1022/178,"")+track.getContext().getOutPath()+FileChunk.getChars(603/186,"")+appendCount+""+sampleSize);
						   
						QTWriterContextTrackSTSZ stszObj = track.getSTSZ();
						
						if(sampleSize != 0)
						{
							stszObj.setAppendSampleSize(sampleSize);
							stszObj.setAppendNeedToExpand(true);
							if(stszObj.isAllSameSize())
							{
								if(stszObj.getFixedSize() != sampleSize)
									stszObj.setIsAllSameSize(false);
							}
						}
						else
						{
							stszObj.setIsAllSameSize(false);
							
							int readBatchSize = 0x1000;
							int blockCount = 0;							
							long readCount = 0;	
							long remainToRead = appendCount;
							long stszBlockStart = tmpfd.getFilePointer();
							do
							{
								long readSize = remainToRead;
								if(readSize > readBatchSize)
									readSize = readBatchSize;
								
								stszObj.insertBlock(blockCount, FileChunk.getChars(37*27,""), stszBlockStart + (readCount * 4), (int)(readSize * 4));								
								readCount += readSize;
								remainToRead -= readSize;
								blockCount++;
							}
							while(remainToRead > 0);
		
							stszObj.setAppendCount((int) readCount);
							stszObj.setAppendBlockCount(blockCount);
						}
						tmpfd.seek(savedPointer);					
					}
				}
				else if(atom.getType().equals(Base64.insert("",56-(-30))))
				{
					// Close pass over 8-byte records: registers the old composition-offset
					// records.
					if(pass == PARSETEMP_CLOSE)
					{
						long savedPointer = tmpfd.getFilePointer();
						tmpfd.seek(savedPointer+4);
						byte[] infoIntBuffer = new byte[4];
						tmpfd.readFully(infoIntBuffer);
						long appendCount = BufferUtils.byteArrayToLong(infoIntBuffer, 0, 4);			
						logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						logger.debug(FileChunk.getChars(45-12,"")+track.getContext().getOutPath()+Base64.insert("",-57-(-62))+appendCount);
						
						int readBatchSize = 0x1000;
						QTWriterContextTrackCTTS cttsObj = track.getCTTS();
						int blockCount = 0;							
						long readCount = 0;	
						long remainToRead = appendCount;
						long blockStart = tmpfd.getFilePointer();
	
						do
						{
							long readSize = remainToRead;
							if(readSize > readBatchSize)
								readSize = readBatchSize;
							
							cttsObj.insertBlock(blockCount, FileChunk.getChars(83+107,""), blockStart + (readCount * 8), (int)(readSize * 8));								
							readCount += readSize;
							remainToRead -= readSize;
							blockCount++;
						}
						while(remainToRead > 0);
	
						cttsObj.setAppendCount((int) readCount);
						cttsObj.setAppendBlockCount(blockCount);
						tmpfd.seek(savedPointer);					
					}
				}
				else if(atom.getType().equals(Base64.insert("",23-(-52))))
				{
					// Open pass over 12-byte records (first chunk, samples per chunk, description
					// index). Registers them and counts the samples covered by every run except
					// the last, because this table alone does not say how many chunks the last run
					// has.
					if(pass == PARSETEMP_OPEN)
					{
						long savedPointer = tmpfd.getFilePointer();
						tmpfd.seek(savedPointer+4);
						byte[] infoIntBuffer = new byte[4];
						tmpfd.readFully(infoIntBuffer);
						long appendCount = BufferUtils.byteArrayToLong(infoIntBuffer, 0, 4);			
						logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						logger.debug(FileChunk.getChars(481/127,"")+track.getContext().getOutPath()+Base64.insert("",17*13)+appendCount);
						
						int readBatchSize = 0x1000;
						QTWriterContextTrackSTSC stscObj = track.getSTSC();
						int blockCount = 0;							
						long readCount = 0;	
						long remainToRead = appendCount;
						long blockStart = tmpfd.getFilePointer();
						
						// Holds one batch: 4096 records of 12 bytes.
						byte infoTemp[] = new byte[0xC000]; 
	
						long tailSampleCount = 0;
						long prevFirstChunk = -1;
						long prevNumChunks = -1;
	
						do
						{
							long readSize = remainToRead;
							if(readSize > readBatchSize)
								readSize = readBatchSize;
							
							stscObj.insertBlock(blockCount, FileChunk.getChars(-36-6,""), blockStart + (readCount * 12), (int)(readSize * 12));								
	
							tmpfd.readFully(infoTemp,0,(int)(readSize * 12));
							
							for(int i=0; i<readSize; i++)
							{
								long firstChunk = BufferUtils.byteArrayToLong(infoTemp, i * 12, 4);			
								long numChunks = BufferUtils.byteArrayToLong(infoTemp, (i * 12) + 4, 4);			
	
								// Example: records (1, 10) then (5, 8). When the second is read,
								// (5 - 1) * 10 = 40 samples are added for chunks 1-4. The last run
								// (starting at chunk 5, 8 samples per chunk) is saved for
								// loadForAppendParseMOOV.
								if(prevFirstChunk != -1)
									tailSampleCount += ((firstChunk - prevFirstChunk) * prevNumChunks);
	
								prevFirstChunk = firstChunk;
								prevNumChunks = numChunks;
							}
	
							readCount += readSize;
							remainToRead -= readSize;
							blockCount++;
						}
						while(remainToRead > 0);
	
						logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						logger.debug(FileChunk.getChars(588/143,"")+track.getContext().getOutPath()+Base64.insert("",21*53)+tailSampleCount);
						logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						logger.debug(FileChunk.getChars(-52+58,"")+track.getContext().getOutPath()+Base64.insert("",33*53)+prevNumChunks);
						logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						logger.debug(FileChunk.getChars(83-59,"")+track.getContext().getOutPath()+Base64.insert("",247/37)+prevFirstChunk);
	
						stscObj.setAppendCount((int) readCount);
						stscObj.setAppendBlockCount(blockCount);
						stscObj.setAppendSamplesAccountedFor(tailSampleCount);
						stscObj.setAppendLastSamplesPerChunk(prevNumChunks);
						stscObj.setAppendLastFirstChunk(prevFirstChunk);
						tmpfd.seek(savedPointer);					
					}
				}
				else if(atom.getType().equals(Base64.insert("",666/99)) || atom.getType().equals(FileChunk.getChars(86+20,"")))
				{
					// Handles both 32- and 64-bit chunk-offset types. The entry width is 4 or 8
					// bytes through a shift of 2 or 3, and the width is stored so writeAtomSTCO
					// knows whether to widen.
					boolean _64Bit = atom.getType().equals(Base64.insert("",574/139));
	
					if(pass == PARSETEMP_CLOSE)
					{
						long savedPointer = tmpfd.getFilePointer();
						tmpfd.seek(savedPointer+4);
						byte[] infoIntBuffer = new byte[4];
						tmpfd.readFully(infoIntBuffer);
						long appendCount = BufferUtils.byteArrayToLong(infoIntBuffer, 0, 4);			
	
						logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						logger.debug(Base64.insert("",21-(-5))+track.getContext().getOutPath()+FileChunk.getChars(3-(-53),"")+appendCount);
						
						int readBatchSize = 0x1000;
						QTWriterContextTrackSTCO stcoObj = track.getSTCO();
						int blockCount = 0;							
						long readCount = 0;	
						long remainToRead = appendCount;
						long blockStart = tmpfd.getFilePointer();
						do
						{
							long readSize = remainToRead;
							if(readSize > readBatchSize)
								readSize = readBatchSize;
										
							stcoObj.insertBlock(blockCount, FileChunk.getChars(19-(-5),""), blockStart + (readCount << (_64Bit ? 3 : 2)), (int)(readSize << (_64Bit ? 3 : 2)));
							
							readCount += readSize;
							remainToRead -= readSize;
							blockCount++;
						}
						while(remainToRead > 0);
		
						stcoObj.setAppendCount((int) readCount);
						stcoObj.setAppendBlockCount(blockCount);
						stcoObj.setAppend64Bit(_64Bit);
		
						tmpfd.seek(savedPointer);					
					}
				}
					
				// Moves past the child's data. Branches that read data restored the pointer first,
				// so this lands on the next child header.
				QTUtils.skipBytesLong(tmpfd, atom.getDataSize());
				savedPointerLoc += atom.getDataSize();
				
				if(savedPointerLoc >= size)
					break;			
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(FileChunk.getChars(767/157,"")+track.getContext().getOutPath()+Base64.insert("",692/207)+e.toString());
			fixCount = false;
		}
		
		return fixCount;
	}

	/**
	 * Walks the children of a media-information container in tmpfd and passes only the
	 * sample-table child to loadForAppendParseSTBL; the other recognised types and any unknown
	 * ones are just skipped. The pointer is saved and restored around the recursive call so the
	 * skip below starts from the child's payload.
	 */
	public static boolean loadForAppendParseMINF(int pass, RandomAccessFile tmpfd, long size, QTWriterContextTrack track)
	{
		boolean fixCount = true;
		
		try
		{
			long savedPointerLoc = 0;
			while(true)
			{
				QTAtom atom = QTUtils.readAtomHeader(tmpfd);
				if(atom == null)
					break;
	
				savedPointerLoc += atom.getHeaderSize();
	
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				logger.debug(FileChunk.getChars(47+13,"")+track.getContext().getOutPath()+Base64.insert("",29*59)+atom.toString());
				
				if(atom.getType().equals(Base64.insert("",33*57)))
				{
				}
				else if(atom.getType().equals(Base64.insert("",59-56)))
				{
				}
				else if(atom.getType().equals(FileChunk.getChars(300/85,"")))
				{
				}
				else if(atom.getType().equals(Base64.insert("",47*43)))
				{
				}
				else if(atom.getType().equals(FileChunk.getChars(-3-42,"")))
				{
					long savedPointer = tmpfd.getFilePointer();
					loadForAppendParseSTBL(pass, tmpfd, atom.getDataSize(), track);
					tmpfd.seek(savedPointer);					
				}
					
				QTUtils.skipBytesLong(tmpfd, atom.getDataSize());
				savedPointerLoc += atom.getDataSize();
				
				if(savedPointerLoc >= size)
					break;			
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(Base64.insert("",1233/198)+track.getContext().getOutPath()+FileChunk.getChars(721/229,"")+e.toString());
			fixCount = false;
		}
		
		return fixCount;
	}

	/**
	 * Walks the media container's children. In the open pass it takes the track timescale and old
	 * duration from the media header and the track type from the handler. In either pass it
	 * recurses into the media-information child.
	 */
	public static boolean loadForAppendParseMDIA(int pass, RandomAccessFile tmpfd, long size, QTWriterContextTrack track)
	{
		boolean fixCount = true;
		
		try
		{
			long savedPointerLoc = 0;
			while(true)
			{
				QTAtom atom = QTUtils.readAtomHeader(tmpfd);
				if(atom == null)
					break;
	
				savedPointerLoc += atom.getHeaderSize();
	
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				logger.debug(Base64.insert("",7*9)+track.getContext().getOutPath()+Base64.insert("",965/242)+atom.toString());
				
				if(atom.getType().equals(Base64.insert("",17*41)))
				{
					if(pass == PARSETEMP_OPEN)
					{
						long savedPointer = tmpfd.getFilePointer();

						byte[] infoIntBuffer = new byte[8];
						long timeScale = 0;
						long timeDuration = 0;

						int versionValue = tmpfd.read() & 255;
						WMSLogger logger2 = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						logger2.debug(FileChunk.getChars(732/141,"")+track.getContext().getOutPath()+Base64.insert("",26+91)+versionValue);

						// Version 0 stores creation and modification as 4 bytes each, version 1 as
						// 8 bytes each. So the timescale sits at payload offset 12 or 20, and the
						// duration after it is 4 or 8 bytes.
						if(versionValue == 0)
						{
							// 1=version, 3=flags
							tmpfd.seek(savedPointer + 3 + 1 + 8);
					
							tmpfd.readFully(infoIntBuffer,0,4);
							timeScale = BufferUtils.byteArrayToLong(infoIntBuffer, 0, 4);			
							tmpfd.readFully(infoIntBuffer,0,4);
							timeDuration = BufferUtils.byteArrayToLong(infoIntBuffer, 0, 4);			
						}
						else
						{
							// 1=version, 3=flags
							tmpfd.seek(savedPointer + 3 + 1 + 16);
					
							tmpfd.readFully(infoIntBuffer,0,4);
							timeScale = BufferUtils.byteArrayToLong(infoIntBuffer, 0, 4);			
							tmpfd.readFully(infoIntBuffer,0,8);
							timeDuration = BufferUtils.byteArrayToLong(infoIntBuffer, 0, 8);			
						}

						logger2 = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						logger2.debug(Base64.insert("",61*9)+track.getContext().getOutPath()+Base64.insert("",80-20)+timeScale);
						logger2 = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						logger2.debug(Base64.insert("",85+76)+track.getContext().getOutPath()+Base64.insert("",38-3)+timeDuration);

						// The track timescale and old media duration set here feed the duration
						// fix in writeAtomSTTS.
						track.setTimescale(timeScale);
						track.setAppendDuration(timeDuration);

						tmpfd.seek(savedPointer);					
					}
				}
				else if(atom.getType().equals(Base64.insert("",90+10)))
				{
					if(pass == PARSETEMP_OPEN)
					{
						long savedPointer = tmpfd.getFilePointer();
	
						// Skips version/flags and the pre-defined field to reach the 4-byte
						// handler type.
						tmpfd.seek(savedPointer+8);

						byte[] infoIntBuffer = new byte[4];
						tmpfd.readFully(infoIntBuffer);
						String typeValue = BufferUtils.byteArrayToString(infoIntBuffer);
						WMSLogger logger2 = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						logger2.debug(Base64.insert("",90+46)+track.getContext().getOutPath()+Base64.insert("",787/195)+typeValue);

						// Handler types map to track types 1, 0 and 2; any other type is logged
						// and leaves the track type as it was.
						if(typeValue.equals(Base64.insert("",199/43)))					
							track.setTrackType(1);
						else if(typeValue.equals(FileChunk.getChars(51*11,"")))					
							track.setTrackType(0);
						else if(typeValue.equals(Base64.insert("",47-42)))					
							track.setTrackType(2);
						else										
						{
							logger2 = WMSLoggerFactory.getLogger(QTWriterUtils.class);
							logger2.warn(FileChunk.getChars(12+103,"")+track.getContext().getOutPath()+Base64.insert("",61*11)+typeValue);
						}
						
						tmpfd.seek(savedPointer);					
					}
				}
				else if(atom.getType().equals(Base64.insert("",15-(-34))))
				{
				}
				else if(atom.getType().equals(FileChunk.getChars(-36-32,"")))
				{
					long savedPointer = tmpfd.getFilePointer();
					loadForAppendParseMINF(pass, tmpfd, atom.getDataSize(), track);
					tmpfd.seek(savedPointer);					
				}
					
				QTUtils.skipBytesLong(tmpfd, atom.getDataSize());
				savedPointerLoc += atom.getDataSize();
				
				if(savedPointerLoc >= size)
					break;			
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(Base64.insert("",1104/221)+track.getContext().getOutPath()+Base64.insert("",48-(-30))+e.toString());
			fixCount = false;
		}
		
		return fixCount;
	}

	/**
	 * Walks a track container's children. In the open pass it reads width and height from the
	 * track header; in both passes it recurses into the media container.
	 */
	public static boolean loadForAppendParseTRAK(int pass, RandomAccessFile tmpfd, long size, QTWriterContextTrack track)
	{
		boolean fixCount = true;
		
		try
		{
			long savedPointerLoc = 0;
			while(true)
			{
				QTAtom atom = QTUtils.readAtomHeader(tmpfd);
				if(atom == null)
					break;
	
				savedPointerLoc += atom.getHeaderSize();
	
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				logger.debug(Base64.insert("",25-(-23))+track.getContext().getOutPath()+FileChunk.getChars(764/165,"")+atom.toString());
				
				if(atom.getType().equals(Base64.insert("",23*43)))
				{
					if(pass == PARSETEMP_OPEN)
					{
						long savedPointer = tmpfd.getFilePointer();

						int versionValue = tmpfd.read() & 255;
						
						// Offset to the width field. Version 0 skips 76 bytes: version/flags 4,
						// both times 8, ID and reserved 8, duration 4, reserved 8,
						// layer/alternate/volume/reserved 8, matrix 36. Version 1 skips 88 because
						// the times and duration are 8 bytes each.
						if(versionValue == 0)
							tmpfd.seek(savedPointer + 4 + 8 + 8 + 4 + 8 + 8 + 36);
						else
							tmpfd.seek(savedPointer + 4 + 16 + 8 + 8 + 8 + 8 + 36);

						byte intInfoBuffer[] = new byte[4];
						
						tmpfd.readFully(intInfoBuffer);
						// The values are 16.16 fixed point, so shifting right by 16 keeps the
						// integer part; they are applied only when both are positive.
						long width = BufferUtils.byteArrayToLong(intInfoBuffer, 0, 4) >> 16;			
						tmpfd.readFully(intInfoBuffer);
						long height = BufferUtils.byteArrayToLong(intInfoBuffer, 0, 4) >> 16;			
					
						if(width > 0 && height > 0)
						{
							track.setWidth((int)width);
							track.setHeight((int)height);
						}
						
						WMSLogger logger2 = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						logger2.debug(FileChunk.getChars(92+92,"")+track.getContext().getOutPath()+Base64.insert("",102-22)+width);
						logger2 = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						logger2.debug(Base64.insert("",709/164)+track.getContext().getOutPath()+Base64.insert("",-26-18)+height);
						
						tmpfd.seek(savedPointer);					
					}
				}
				else if(atom.getType().equals(Base64.insert("",46-(-54))))
				{
					long savedPointer = tmpfd.getFilePointer();
					loadForAppendParseMDIA(pass, tmpfd, atom.getDataSize(), track);
					tmpfd.seek(savedPointer);					
				}
					
				QTUtils.skipBytesLong(tmpfd, atom.getDataSize());
				savedPointerLoc += atom.getDataSize();
				
				if(savedPointerLoc >= size)
					break;			
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(FileChunk.getChars(17*51,"")+track.getContext().getOutPath()+Base64.insert("",486/84)+e.toString());
			fixCount = false;
		}
		
		return fixCount;
	}
	
	/**
	 * Walks the copied movie atom's children in tmpfd. The open pass sets the context timescale
	 * and old movie duration from the movie header. For each track it builds a new
	 * QTWriterContextTrack, records where the track atom sits in tmpfd, parses it, and adds it to
	 * the context only if parsing set a track type other than -1.
	 */
	public static boolean loadForAppendParseMOOV(int pass, RandomAccessFile tmpfd, long size, QTWriterContext context)
	{
		boolean fixCount = true;
		
		try
		{
			long savedPointerLoc = 0;
			while(true)
			{
				// Captured before the header is read, so the track's tmp item points at the track
				// atom's header, not its payload.
				long startAtomOffset = tmpfd.getFilePointer();
				
				QTAtom atom = QTUtils.readAtomHeader(tmpfd);
				if(atom == null)
					break;
	
				savedPointerLoc += atom.getHeaderSize();
	
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				logger.debug(Base64.insert("",6-2)+context.getOutPath()+FileChunk.getChars(61*31,"")+atom.toString());
				
				if(atom.getType().equals(Base64.insert("",918/252)))
				{
					if(pass == PARSETEMP_OPEN)
					{
						long savedPointer = tmpfd.getFilePointer();

						byte[] infoIntBuffer = new byte[8];
						long timeScale = 0;
						long timeDuration = 0;

						int versionValue = tmpfd.read() & 255;
						WMSLogger logger2 = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						logger2.debug(FileChunk.getChars(115-35,"")+context.getOutPath()+FileChunk.getChars(29-22,"")+versionValue);

						if(versionValue == 0)
						{
							// 1=version, 3=flags
							tmpfd.seek(savedPointer + 3 + 1 + 8);
					
							tmpfd.readFully(infoIntBuffer,0,4);
							timeScale = BufferUtils.byteArrayToLong(infoIntBuffer, 0, 4);			
							tmpfd.readFully(infoIntBuffer,0,4);
							timeDuration = BufferUtils.byteArrayToLong(infoIntBuffer, 0, 4);			
						}
						else
						{
							// 1=version, 3=flags
							tmpfd.seek(savedPointer + 3 + 1 + 16);
					
							tmpfd.readFully(infoIntBuffer,0,4);
							timeScale = BufferUtils.byteArrayToLong(infoIntBuffer, 0, 4);			
							tmpfd.readFully(infoIntBuffer,0,8);
							timeDuration = BufferUtils.byteArrayToLong(infoIntBuffer, 0, 8);			
						}

						logger2 = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						logger2.debug(FileChunk.getChars(5*21,"")+context.getOutPath()+Base64.insert("",731/169)+timeScale);
						logger2 = WMSLoggerFactory.getLogger(QTWriterUtils.class);
						logger2.debug(Base64.insert("",44-23)+context.getOutPath()+FileChunk.getChars(12-54,"")+timeDuration);

						// writeAtomSTTS uses the movie timescale set here to convert the old movie
						// duration into each track's timescale.
						context.setTimescale(timeScale);
						context.setAppendDuration(timeDuration);

						tmpfd.seek(savedPointer);					
					}
				}
				else if(atom.getType().equals(Base64.insert("",17-42)))
				{
					if(pass == PARSETEMP_OPEN)
					{
						QTWriterContextTrack trackObj = new QTWriterContextTrack(context, -1);
						// The tmp item records the track atom's offset, total size and header size
						// in tmpfd, so flushForAppend can seek back to its payload for the close
						// pass.
						QTWriterTmpItem tmpItem = new QTWriterTmpItem(Base64.insert("",-18-(-17)), startAtomOffset, (int)atom.getSize()); 
						tmpItem.setHeaderSize((int)atom.getHeaderSize());
						trackObj.setTrakAtomTmpItem(tmpItem);
						
						long savedPointer = tmpfd.getFilePointer();
						loadForAppendParseTRAK(pass, tmpfd, atom.getDataSize(), trackObj);
						tmpfd.seek(savedPointer);
	
						// Estimates the old track's last chunk number: the samples not covered by
						// earlier runs, divided by the last run's samples per chunk, counted from
						// the last run's first chunk. Example: 96 samples with 40 accounted for
						// and 8 per chunk give 56 / 8 = 7 chunks, i.e. chunks 5 to 11, so the
						// count is 11.
						if(trackObj.getTrackType() != -1)
						{
							QTWriterContextTrackSTSC stscArray = trackObj.getSTSC();
							
							long lastFirstChunk = 0;
							long tailSampleCount = trackObj.getAppendSampleCount();
							tailSampleCount -= stscArray.getAppendSamplesAccountedFor();
	
							{
								long sampleChunks = tailSampleCount / stscArray.getAppendLastSamplesPerChunk();
								// A remainder is only logged; the rounded-down quotient is used as
								// it is.
								if(tailSampleCount != sampleChunks * stscArray.getAppendLastSamplesPerChunk())
								{
									WMSLogger logger3 = WMSLoggerFactory.getLogger(QTWriterUtils.class);
									logger3.warn(Base64.insert("",276/44)+context.getOutPath()+Base64.insert("",680/179)+tailSampleCount+FileChunk.getChars(409/63,"")+sampleChunks+FileChunk.getChars(15+21,"")+stscArray.getAppendLastSamplesPerChunk()+Base64.insert("",1174/180)+trackObj.getAppendSampleCount()+FileChunk.getChars(505/123,"")+stscArray.getAppendSamplesAccountedFor());
								}
								
								lastFirstChunk = stscArray.getAppendLastFirstChunk()+sampleChunks-1;
							}
							WMSLogger logger2 = WMSLoggerFactory.getLogger(QTWriterUtils.class);
							logger2.debug(FileChunk.getChars(87+26,"")+context.getOutPath()+FileChunk.getChars(17-32,"")+lastFirstChunk);
	
							trackObj.setAppendChunkCount(lastFirstChunk);
	
							context.addTrack(trackObj);
						}
					}
				}
					
				QTUtils.skipBytesLong(tmpfd, atom.getDataSize());
				savedPointerLoc += atom.getDataSize();
				
				if(savedPointerLoc >= size)
					break;			
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(FileChunk.getChars(11-1,"")+context.getOutPath()+Base64.insert("",46+58)+e.toString());
			fixCount = false;
		}
		
		return fixCount;		
	}
	
	/*******************************************
	 * FLUSH TO FILE
	 *******************************************/
	public static boolean flush(RandomAccessFile fd, RandomAccessFile tmpfd, QTWriterContext context)
	{
		// Takes the append path when loadForAppend enabled it, otherwise the new-file path.
		if(context.isAppend())
			return flushForAppend(fd, tmpfd, context);
		
		return flushForNew(fd, tmpfd, context);
	}

	/**
	 * Writes pending track data into the open media-data atom with context.flush, then closes that
	 * atom through the start stack; writeNewFileHeader must have pushed it first. Always returns
	 * true.
	 */
	public static boolean flushForNew(RandomAccessFile fd, RandomAccessFile tmpfd, QTWriterContext context)
	{
		/**
		 * FLUSH ALL TRACK DATA TO MDAT
		 */
		context.flush(fd);

		/**
		 * FINALIZE MDAT ATOM
		 */
		writeStopMDAT(fd, context);
		
		return true;
	}

	/**
	 * Writes pending data after the old media data, patches the old media-data header to the new
	 * length, then runs the close pass over every track that has a tmp item, re-reading its track
	 * atom in tmpfd. Tracks without a tmp item get no pass. Errors are logged per track, and the
	 * method still returns true.
	 */
	public static boolean flushForAppend(RandomAccessFile fd, RandomAccessFile tmpfd, QTWriterContext context)
	{
		/**
		 * FLUSH ALL TRACK DATA TO MDAT
		 */
		context.flush(fd);

		/**
		 * FINALIZE MDAT ATOM
		 */
		writeAppendMDAT(fd, context);
		
		/**
		 * FIX ALL THE TRACKS COUNTS
		 */
		Iterator<QTWriterContextTrack> tracksIterator = context.getTracks().iterator();
		while(tracksIterator.hasNext())
		{
			QTWriterContextTrack track = tracksIterator.next();

			QTWriterTmpItem tmpItem = track.getTrakAtomTmpItem();
			if(tmpItem != null)
			{
				try
				{
					// Seeks to the first child header of the track atom; the size passed on
					// excludes the header.
					tmpfd.seek(tmpItem.getOffset() + tmpItem.getHeaderSize());
					loadForAppendParseTRAK(PARSETEMP_CLOSE, tmpfd, tmpItem.getSize()-tmpItem.getHeaderSize(), track);
				}
				catch(Exception e)
				{
					WMSLogger logger2 = WMSLoggerFactory.getLogger(QTWriterUtils.class);
					logger2.error(FileChunk.getChars(3+26,"")+context.getOutPath()+Base64.insert("",99-80)+e.toString());
				}
			}
		}

		return true;
	}

	/**
	 * Prepares fd for appending. It finds the top-level media-data and movie atoms, copies the
	 * movie atom to the end of tmpfd, parses it in the open pass, then truncates fd just after the
	 * media data so writing resumes at its end. Returns true and marks the context as appending
	 * only when both atoms exist, context.isMoovAboveMDat() is false, the copy completed, and the
	 * truncation produced the expected length.
	 */
	public static boolean loadForAppend(RandomAccessFile fd, RandomAccessFile tmpfd, QTWriterContext context)
	{
		boolean isAppend = false;

		QTAtom atomMDAT = null;
		QTAtom atomMOOV = null;
		
		try
		{
			long fileSize = fd.length();
			// An empty file has nothing to append to.
			if(fileSize == 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				logger.warn(FileChunk.getChars(33*23,"")+context.getOutPath()+Base64.insert("",-8-(-46)));
				return isAppend;
			}
			
			fd.seek(0);

			int atomCount = 0;
			
			while(true)
			{
				// Scans top-level atoms only; a later atom of the same type replaces an earlier
				// one in the variables.
				QTAtom atom = QTUtils.readAtomHeader(fd);
				if(atom == null)
					break;
				
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				logger.debug(FileChunk.getChars(1498/252,"")+context.getOutPath()+Base64.insert("",62-50)+atom.toString());

				if(atom.getType().equals(Base64.insert("",1160/187)))
				{
					context.setMdatAppendOffset(atom.getOffset());
					context.setMdatAppendAtom(atom);
					atomMDAT = atom;
				}
				else if(atom.getType().equals(FileChunk.getChars(-11-(-5),"")))
				{
					context.setMoovAppendOffset(atom.getOffset());
					atomMOOV = atom;
				}

				// Stops on a negative data size, after more than 100 atoms, or at the end of the
				// file, so a bad size cannot make the scan run on.
				if(atom.getDataSize() < 0)
				{
					WMSLogger logger2 = WMSLoggerFactory.getLogger(QTWriterUtils.class);
					logger2.error(Base64.insert("",104+9)+context.getOutPath()+FileChunk.getChars(55*53,"")+atom.getDataSize());
					break;
				}
					
				atomCount++;
				if(atomCount > 100)
				{
					WMSLogger logger2 = WMSLoggerFactory.getLogger(QTWriterUtils.class);
					logger2.error(FileChunk.getChars(287/93,"")+context.getOutPath()+FileChunk.getChars(-6-(-53),"")+atomCount);
					break;
				}
					
				QTUtils.skipBytesLong(fd, atom.getDataSize());
				if(fd.getFilePointer() >= fileSize)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(FileChunk.getChars(63-26,"")+context.getOutPath()+Base64.insert("",61*29)+e.toString());
		}		
		
		if(atomMDAT == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.warn(FileChunk.getChars(60+67,"")+context.getOutPath()+FileChunk.getChars(1560/231,""));
		}
		else if(atomMOOV == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.warn(FileChunk.getChars(-50-27,"")+context.getOutPath()+Base64.insert("",1277/187));
		}
		else if(context.isMoovAboveMDat())
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.warn(Base64.insert("",1702/247)+context.getOutPath()+FileChunk.getChars(715/158,""));
		}
		else
		{
			/**
			 * SAVE MOOV AND REPLACE LOCATION OBJECT
			 */
			long moovCount = atomMOOV.getHeaderSize() + atomMOOV.getDataSize(); 

			try
			{
				// Copies the whole movie atom, header included, to the end of tmpfd behind an
				// 8-byte marker: a 4-byte type, then the 32-bit total size.
				fd.seek(atomMOOV.getOffset());
				// Appends after anything tmpfd already holds.
				tmpfd.seek(tmpfd.length());

				byte bMoovBuffer[] = new byte[8];
				System.arraycopy(FileChunk.getChars(29*17,"").getBytes(), 0, bMoovBuffer, 0, 4);
				BufferUtils.intToByteArray((int)moovCount, bMoovBuffer, 4, 4);
				tmpfd.write(bMoovBuffer);

				// Offset of the copied atom's own header in tmpfd; it is stored in the tmp item so
				// parsing can start at offset plus header size.
				long offset = tmpfd.getFilePointer();
			    
				int cnt = 0;
				int copiedCount = 0;
			    
			    byte[] dataBytesBuffer = new byte[MOOVCOPYBUFFERSIZE];
			    
				// Copies in 48 KB pieces. moovCount counts down to 0, so it stays nonzero only if
				// an exception cut the copy short, which the check below relies on.
				do
				{
					cnt = (int)moovCount;
					if(cnt > dataBytesBuffer.length)
						cnt = dataBytesBuffer.length;
	
					fd.readFully(dataBytesBuffer,0,cnt);
					tmpfd.write(dataBytesBuffer,0,cnt);
	
					moovCount -= cnt;
					copiedCount += cnt;
				}
				while(moovCount > 0);
	
				QTWriterTmpItem moovAtomTmpItem = new QTWriterTmpItem(FileChunk.getChars(86-31,""), offset, copiedCount);
				moovAtomTmpItem.setHeaderSize((int)atomMOOV.getHeaderSize());
				
				context.setMoovAtomTmpItem(moovAtomTmpItem);				
	
				tmpfd.seek(moovAtomTmpItem.getOffset()+moovAtomTmpItem.getHeaderSize());
				loadForAppendParseMOOV(PARSETEMP_OPEN, tmpfd, atomMOOV.getDataSize(), context);
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				logger.error(Base64.insert("",47*5)+context.getOutPath()+FileChunk.getChars(112+116,"")+e.toString());
			}

			try
			{
				tmpfd.seek(tmpfd.length());
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				logger.error(FileChunk.getChars(38-25,"")+context.getOutPath()+Base64.insert("",9*43)+e.toString());				
			}

			if(moovCount != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				logger.warn(FileChunk.getChars(46+57,"")+context.getOutPath()+FileChunk.getChars(33*59,""));
				return isAppend;
			}

			/**
			 * SET MDAT LOCATION AND MAKE SURE IT'S BOTTOM ATOM
			 */
			long fileStopLocation = atomMDAT.getOffset()+atomMDAT.getHeaderSize()+atomMDAT.getDataSize();
			long savedPointer = 0;
			try
			{
				// Cuts fd right after the old media data, dropping the old movie atom and anything
				// after it. Comparing the new length with fileStopLocation confirms the cut before
				// appending is enabled.
				fd.seek(fileStopLocation);
				fd.setLength(fileStopLocation);
				savedPointer = fd.length();
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				logger.error(FileChunk.getChars(310/86,"")+context.getOutPath()+Base64.insert("",19*27)+e.toString());
			}
			
			if(savedPointer != fileStopLocation)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				logger.warn(Base64.insert("",309/52)+context.getOutPath()+FileChunk.getChars(327/56,""));
			}
			else
			{
				context.setIsAppend(true);
				isAppend = true;
			}

		} // MDAT valid
		
		return isAppend;
	}
	
	/**
	 * ATOM BUILDERS
	 */
	static public void writeNewFileHeader(RandomAccessFile fd, QTWriterContext context)
	{
		// Starts a new file: the file-type atom, the empty atom from writeAtomWIDE, then the
		// media-data atom. The media-data atom is left on the start stack for flushForNew to
		// close, with the pointer at its first payload byte.
		try
		{
			/**
			 * WRITEOUT ALL THE FILE HEADER ATOMS
			 */
			writeAtomFTYP(fd, context);
			writeAtomWIDE(fd, context);
			
			/**
			 * WRITEOUT ALL THE MDAT UPPER ATOMS
			 */
			writeStartMDAT(fd, context);
		}
		catch (Exception e)
		{
			WMSLogger logger2 = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger2.error(FileChunk.getChars(-42-22,"")+context.getOutPath()+FileChunk.getChars(41*63,"")+e.toString());
		}
	}

	/**
	 * Builds the whole movie atom at the current position: the header, then for each non-empty
	 * track a nested set of containers opened and closed in strict reverse order, so each stop
	 * call pops its own start.
	 */
	static public void writeMOOVAtom(RandomAccessFile fd, QTWriterContext context)
	{
		try
		{
			writeStartMOOV(fd, context);
			writeAtomMVHD(fd, context);

			Iterator<QTWriterContextTrack> tracksIterator = context.getTracks().iterator();
			int trackIndex = 0;
			while(tracksIterator.hasNext())
			{
				// Tracks with no samples are skipped before trackIndex advances, so the IDs
				// written in track headers and descriptors stay consecutive from 1.
				QTWriterContextTrack track = tracksIterator.next();
				
				/**
				 * DON'T WRITE OUT AN EMPTY TRACK
				 */
				if(track.getTotalSampleCount() <= 0)
					continue;
				
				writeStartTRAK(fd, context, track);
				
				writeAtomTKHD(fd, context, track, trackIndex);
				
				writeStartMDIA(fd, context, track);

				writeAtomMDHD(fd, context, track);
				writeAtomMDIAHDLR(fd, context, track);

				writeStartMINF(fd, context, track);

				/**
				 * DO SPECIFIC AUDIO OR VIDEO MEDIA HEADER HERE
				 */
				switch(track.getTrackType())
				{
					// Track types 0, 1 and 2 get the video, sound and plain media headers
					// respectively; other types get none.
					case 0:
						writeAtomMINFVMHD(fd, context, track);
						break;
					case 1:
						writeAtomMINFSMHD(fd, context, track);
						break;
					case 2:
						writeAtomMINFNMHD(fd, context, track);
						break;
				}
				writeAtomMINFDINF(fd, context, track);
				
				writeStartSTBL(fd, context, track);
				{

					// Sample-table children in order: descriptions, time-to-sample, composition
					// offsets (possibly omitted), sample-to-chunk, sizes, chunk offsets, and sync
					// samples for video tracks only.
					writeAtomSTSD(fd, context, track, trackIndex);

					writeAtomSTTS(fd, context, track);
					writeAtomCTTS(fd, context, track);
					
					writeAtomSTSC(fd, context, track);
					writeAtomSTSZ(fd, context, track);
					writeAtomSTCO(fd, context, track);
					
					if(track.isVideo())
						writeAtomSTSS(fd, context, track);
				}
				writeStopSTBL(fd, context, track);
				writeStopMINF(fd, context, track);
				writeStopMDIA(fd, context, track);			
				writeStopTRAK(fd, context, track);
				
				trackIndex++;
			}							
			writeStopMOOV(fd, context);
			
			// Logs a warning if any header needed version 1 because of a duration of 2^32 or more.
			if(context.getHighestAtomVersion() >= 1)
			{
				WMSLogger logger2 = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				logger2.warn(FileChunk.getChars(1159/179,"")+context.getOutPath()+FileChunk.getChars(45*47,""));
			}
			
		}
		catch (Exception e)
		{
			WMSLogger logger2 = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger2.error(Base64.insert("",1+17)+context.getOutPath()+FileChunk.getChars(49+40,"")+e.toString());
		}
	}

	/**
	 * FOR MP3 CODEC INFORMATION
	 */
	static public void extractMP3CodecInfoFromPacket(byte[] packetData, QTWriterContextTrack trackContext)
	{
		// Builds an audio codec config from the MP3 frame that follows the packet's first byte,
		// adds it to the track and sets sample type 2, which writeAtomSTSD writes as an audio
		// entry without a descriptor atom. An empty packet makes the array size negative; the
		// exception is caught and logged.
		try
		{
			byte[] packetDataTmp = new byte[packetData.length-1];
			System.arraycopy(packetData, 1, packetDataTmp, 0, packetDataTmp.length);
			
			QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig(); 
			codecConfig.extractAudioDataFromMP3Frame(packetDataTmp);
			trackContext.addCodecConfig(codecConfig);
			trackContext.setSampleType(2);
			
			WMSLogger logger2 = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger2.debug(Base64.insert("",21+62)+codecConfig.getAudioSampleRate()+FileChunk.getChars(98+118,"")+codecConfig.getAudioChannelCount());		
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(FileChunk.getChars(657/154,"")+trackContext.getContext().getOutPath()+FileChunk.getChars(659/162,"")+e.toString());
		}
	}

	/**
	 * FOR AAC CODEC INFORMATION
	 */
	static public void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack trackContext, long timecode)
	{
		// Fetches the audio codec config packet for the timecode. If it has at least 4 bytes, the
		// bytes after the first 2 become the AAC config, which is added to the track with sample
		// type 1; writeAtomSTSD then embeds them as the decoder-specific descriptor. A missing or
		// shorter packet leaves the track unchanged.
		try
		{
			AMFPacket packet = stream.getAudioCodecConfigPacket(timecode);
			if(packet != null && packet.getSize() >= 4)
			{
				byte[] packetData = packet.getData();
				
				byte[] packetDataTmp = new byte[packetData.length-2];
				System.arraycopy(packetData, 2, packetDataTmp, 0, packetDataTmp.length);
				
				QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig(); 
				codecConfig.setAACCodecConfig(packetDataTmp);
				trackContext.addCodecConfig(codecConfig);
				trackContext.setSampleType(1);
				
				WMSLogger logger2 = WMSLoggerFactory.getLogger(QTWriterUtils.class);
				logger2.debug(FileChunk.getChars(125-107,"")+codecConfig.getAudioSampleRate()+Base64.insert("",30+23)+codecConfig.getAudioChannelCount());		
			}			
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(Base64.insert("",60+7)+trackContext.getContext().getOutPath()+FileChunk.getChars(89-7,"")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * FOR H264 CODEC INFORMATION
	 */
	static public void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack trackContext, long timecode)
	{
		// Same pattern for video: a config packet of at least 5 bytes has its first 5 bytes
		// dropped, the rest becomes the H264 config that writeAtomSTSD nests in the visual entry,
		// and the track gets sample type 0.
		try
		{
			AMFPacket packet = stream.getVideoCodecConfigPacket(timecode);
			if(packet != null && packet.getSize() >= 5)
			{
				byte[] packetData = packet.getData();
				
				byte[] packetDataTmp = new byte[packetData.length-5];
				System.arraycopy(packetData, 5, packetDataTmp, 0, packetDataTmp.length);
				
				QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig(); 
				codecConfig.setH264CodecConfig(packetDataTmp);
				trackContext.addCodecConfig(codecConfig);
				trackContext.setSampleType(0);
				
				H264CodecConfigInfo codecInfo = codecConfig.getH264CodecConfigInfo();
				if(codecInfo != null)
				{
					WMSLogger logger2 = WMSLoggerFactory.getLogger(QTWriterUtils.class);
					logger2.debug(Base64.insert("",23+116)+codecInfo.toString());
				}
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterUtils.class);
			logger.error(Base64.insert("",196/56)+trackContext.getContext().getOutPath()+FileChunk.getChars(55*27,"")+e.toString());
		}
	}
	
}
