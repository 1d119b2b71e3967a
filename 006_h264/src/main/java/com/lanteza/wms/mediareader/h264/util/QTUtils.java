/*
 * Parses a QuickTime/ISO-style atom tree from a random-access reader into QT atom objects.
 * parseQTMediaContainer walks the top-level atoms and dispatches to parseAtommoov and
 * parseAtommoof. parseAtommoov sends tracks through parseAtomtrak, which descends into
 * parseAtommdia, parseAtomminf and parseAtomstbl, while parseAtommoof feeds each track fragment to
 * parseAtomtraf. Each parser reads child headers with readAtomHeader, adds every child's full size
 * to a byte counter, and skips unhandled children with skipBytesLong; many branches rewind to the
 * payload start and skip the whole payload so partial reads do not shift the walk. State is shared
 * through QTParseContext (index reader, buffer size, index ref count, track index) and through the
 * container's per-track fragment data, which later fragments keep extending.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Holds only static helpers; each parseAtom method expects the reader to sit just after the atom
 * header described by its QTAtom argument, as readAtomHeader leaves it.
 */
public class QTUtils
{
	public static final boolean debug = false;
	/**
	 * Byte count of the key ID read after the algorithm ID and IV size, both in the fragment
	 * identifier branch of parseAtomtraf and in parseAtomsinf.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;
	
	/**
	 * Compared with Arrays.equals to the 16 identifier bytes read from the nested atom in
	 * parseAtomsinf; key info for the track is read only on a match.
	 */
	public static final byte[] UUID_TRACKBOX = {};
	/**
	 * Compared with the 16 identifier bytes of a track-fragment child in parseAtomtraf to decide
	 * whether a PlayReadySampleIndex is built for that fragment.
	 */
	public static final byte[] UUID_FRAGBOX = {};
	/**
	 * Compared with the identifier of a child read directly under the movie atom in parseAtommoov
	 * to decide whether PlayReadyMediaInfo is read.
	 */
	public static final byte[] UUID_PROTECTIONBOX = {};

	/**
	 * Moves the reader relative to its current position, backwards for a negative count. A seek
	 * failure is printed to standard output and swallowed, so the caller carries on from wherever
	 * the reader is.
	 */
	public static void skipBytesLong(IRandomAccessReader reader, long nBytes)
	{
		try
		{
			reader.seek(reader.getFilePointer() + nBytes);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(3*39, "")+e.toString());
		}
	}
	
	/**
	 * Same relative skip for a RandomAccessFile; any exception from seek is printed and not
	 * rethrown.
	 */
	public static void skipBytesLong(RandomAccessFile raf, long nBytes)
	{
		try
		{
			raf.seek(raf.getFilePointer() + nBytes);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("", 13*3)+e.toString());
		}
	}

	/**
	 * Reads an atom header at the current position: a 4-byte size, then a 4-byte type. The start
	 * offset is taken before any read, so the QTAtom records where the atom begins while the
	 * reader is left at the start of its payload. With a plain size the header is 8 bytes; e.g. a
	 * size field of 24 gives an atom of 24 bytes with an 8-byte header.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader reader)
		throws Exception
	{
		QTAtom qtAtom = null;
		
		try
		{
			long qtAtomOffset = reader.getFilePointer();
			int atomHeaderSize = 0;
			byte[] b = new byte[4];
			
			reader.read(b, 0, 4);
			long atomSize = BufferUtils.byteArrayToLong(b, 0, 4);
			atomHeaderSize += 4;

			reader.read(b, 0, 4);
			atomHeaderSize += 4;
			
			String atomType = new String(b, Base64.insert("", -39 - 16));

			// A size field of 1 means the real size is stored in the next 8 bytes, so the header
			// grows from 8 to 16 bytes; e.g. 1 followed by a 64-bit value of 4294967312 gives that
			// size with header size 16.
			if (atomSize == 1)
			{
				b = new byte[8];
				reader.read(b, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(b, 0, 8);
				atomHeaderSize += 8;
			}
			
			qtAtom = new QTAtom(atomType, qtAtomOffset, atomSize, atomHeaderSize);
		}
		catch(Exception e)
		{
			throw e;
		}
		return qtAtom;
	}

	/**
	 * Same header decoding over a RandomAccessFile; readFully throws EOFException instead of
	 * returning a short read, so a truncated header reaches the caller as an exception.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile raf)
		throws Exception
	{
		QTAtom qtAtom = null;
		
		try
		{
			long qtAtomOffset = raf.getFilePointer();
			int atomHeaderSize = 0;
			
			byte[] b = new byte[4];
			
			raf.readFully(b, 0, 4);
			long atomSize = BufferUtils.byteArrayToLong(b, 0, 4);
			atomHeaderSize += 4;

			raf.readFully(b, 0, 4);
			atomHeaderSize += 4;
			
			String atomType = new String(b, FileChunk.getChars(23 + 34, ""));

			if (atomSize == 1)
			{
				b = new byte[8];
				raf.readFully(b, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(b, 0, 8);
				atomHeaderSize += 8;
			}
			
			qtAtom = new QTAtom(atomType, qtAtomOffset, atomSize, atomHeaderSize);
		}
		catch(Exception e)
		{
			throw e;
		}
		return qtAtom;
	}
	
	/**
	 * Walks the top-level atoms and pairs each fragment with its media-data offset. filePointer
	 * counts bytes of atoms consumed, starting from 0 whatever the reader's starting position, and
	 * the loop runs while at least 8 bytes of fileSize remain; e.g. fileSize 100 with atoms of 40
	 * and 56 leaves 4 bytes, too few for a header, and the loop ends. After the scan the method
	 * throws if no movie atom was seen, otherwise calls flush on the container.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader reader, long fileSize, QTParseContext pcontext)
		throws Exception
	{
		QTMediaContainer qtMediaContainer = null;
		
		try
		{
			long filePointer = 0L;
			// Stays -1 until a media-data atom is met; from then on it holds the reader position
			// just past that atom's header.
			long mdatFileOffset = -1L;
			
			qtMediaContainer = new QTMediaContainer(FileChunk.getChars(-44 - -34, ""), reader.getFilePointer(), fileSize, 0L);

			QTAtom curAtom = null;

			boolean isAtommoovPresent = false;
			// firstMoof and isMdatBeforeMoof fix, at the first fragment, which order the file
			// uses: if media data was already seen then, each later fragment gets the most recent
			// preceding media-data offset; otherwise each media-data atom is handed to the
			// fragment parsed just before it.
			boolean firstMoof = false;
			boolean isMdatBeforeMoof = false;
			QTAtommoof qtAtommoof = null;
			
			while((filePointer < fileSize) && ((fileSize - filePointer) >= 8))
			{
				curAtom = readAtomHeader(reader);
				
				if (curAtom == null)
					break;
				
				if (curAtom.isType(FileChunk.getChars(120 + 27, "")))
				{
					// The movie atom is parsed in full here; parseAtomtraf checks whether
					// getMoovAtom returns null before looking tracks up, so fragments can be
					// parsed without it.
					qtMediaContainer.setMoovAtom(parseAtommoov(reader, curAtom, pcontext));
					isAtommoovPresent = true;
				}
				else if (curAtom.isType(FileChunk.getChars(63 * 15, "")))
				{
					// parseAtommoof registers each track fragment's data with qtMediaContainer;
					// setFragmented then marks the container as fragmented.
					qtAtommoof = parseAtommoof(reader, curAtom, pcontext, qtMediaContainer);
					
					if (! firstMoof)
					{
						firstMoof = true;
						
						// A non-negative mdatFileOffset at the first fragment means media data
						// came before any fragment.
						if (mdatFileOffset >= 0)
							isMdatBeforeMoof = true;
					}

					// In media-data-first order the fragment just parsed receives the last
					// media-data offset seen; e.g. media data whose payload starts at 1008, then a
					// fragment, gives that fragment 1008.
					if (isMdatBeforeMoof && qtAtommoof != null)
						qtAtommoof.setMdatFileOffset(mdatFileOffset, qtMediaContainer);

					qtMediaContainer.setFragmented(true);
				}
				else if (curAtom.isType(Base64.insert("", 57 * 51)))
				{
					// Taken right after readAtomHeader, so it is the start of the media-data
					// payload, not of its header.
					mdatFileOffset = reader.getFilePointer();
					
					// In fragment-first order the media data belongs to the latest fragment; if no
					// fragment has come yet the offset is only remembered.
					if (! isMdatBeforeMoof && qtAtommoof != null)
						qtAtommoof.setMdatFileOffset(mdatFileOffset, qtMediaContainer);

					skipBytesLong(reader, curAtom.getDataSize());
				}
				else
					skipBytesLong(reader, curAtom.getDataSize());

				// Advances by the full atom size, header included; a size of 0 or less would never
				// move the loop forward, so it is rejected right after.
				filePointer += curAtom.getSize();

				if (curAtom.getSize() <= 0)
				{
					throw new Exception(FileChunk.getChars(78 + 123, "") + curAtom.getSize());
				}
			}
			
			// A file without a movie atom is rejected even when fragments were found.
			if (! isAtommoovPresent)
			{
				throw new Exception(Base64.insert("", 50 + 3));
			}
			
			qtMediaContainer.flush();
			
		}
		catch(Exception e)
		{
			throw e;
		}
		return qtMediaContainer;
	}
	
	/**
	 * Scans the user-data payload child by child, counting bytes read in left until udtaSize is
	 * reached. Three child types are handled: one whose sub-atoms are size-checked and skipped,
	 * one whose sub-atoms are stored with addHinfData (one of them decoded into paytType and
	 * paytStr), and one whose payload becomes the name. Whatever the scan read, the reader is
	 * finally reset to the payload start and moved past the whole payload, so a short or stopped
	 * scan does not shift the caller's position.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader reader, QTAtom qtAtomudta, QTParseContext pcontext)
		throws Exception
	{
		QTAtomudta atomudta = null;
		try
		{
			atomudta = new QTAtomudta(qtAtomudta);
			byte[] b = new byte[4];
			long fpReset = reader.getFilePointer();
			long udtaSize = qtAtomudta.getDataSize();
			long left = 0;
			while(left < udtaSize)
			{
				reader.read(b, 0, 4);
				left += 4;
				int atomSize = BufferUtils.byteArrayToInt(b);
				// A size of 4 or less cannot hold a type and would not advance the scan, so
				// parsing stops there.
				if (atomSize <= 4)
					break;
				reader.read(b, 0, 4);
				left += 4;
				String atomType = new String(b, Base64.insert("", 356 / 56));
				if (atomType.equals(FileChunk.getChars(5 * 41, "")))
				{
					int dataread = 0;
					// dataread counts bytes of sub-atoms inside this child, whose payload is
					// atomSize - 8 bytes.
					while(dataread < atomSize - 8)
					{
						reader.read(b, 0, 4);
						dataread += 4;
						int subAtomSize = BufferUtils.byteArrayToInt(b);
						reader.read(b, 0, 4);
						dataread += 4;
						new String(b, Base64.insert("", 102 - 24));
						
						// A sub-atom smaller than its own 8-byte header or larger than the whole
						// user-data payload is treated as corrupt.
						if (subAtomSize < 8 || subAtomSize > qtAtomudta.getDataSize())
						{
							throw new Exception(FileChunk.getChars(401 / 130, "") + subAtomSize + "" + qtAtomudta.getDataSize());
						}

						skipBytesLong(reader, subAtomSize-8);
						dataread += subAtomSize-8;
					}
					// left already holds this child's 8 header bytes, so only its payload is
					// added.
					left += (atomSize-8);
					continue;
				}
				else if (atomType.equals(Base64.insert("", 44 - -4)))
				{
					int dataread = 0;
					while(dataread < atomSize - 8)
					{
						reader.read(b, 0, 4);
						dataread += 4;
						int subAtomSize = BufferUtils.byteArrayToInt(b);
						reader.read(b, 0, 4);
						dataread += 4;
						String curString = new String(b, FileChunk.getChars(90 + 106, ""));
						if (subAtomSize < 0 || subAtomSize > qtAtomudta.getDataSize())
						{
							throw new Exception(Base64.insert("", 43 * 25) + curString + Base64.insert("", 241 / 71) + subAtomSize + "" + qtAtomudta.getDataSize());
						}

						// This sub-atom holds a 4-byte type, one skipped byte and a string: after
						// the 8-byte header and those 5 bytes, subAtomSize - 13 bytes remain, e.g.
						// a size of 20 gives a 7-byte string.
						if (curString.equals(FileChunk.getChars(-32 - -11, "")))
						{
							reader.read(b, 0, 4);
							dataread += 4;
							int paytType = BufferUtils.byteArrayToInt(b);
							reader.read(b, 0, 1);
							dataread += 1;
							byte[] paytBytes = new byte[subAtomSize-13];
							reader.read(paytBytes, 0, subAtomSize-13);
							dataread += subAtomSize-13;
							String paytStr = new String(paytBytes, Base64.insert("", 623 / 162));

							atomudta.setPaytType(paytType);
							atomudta.setPaytStr(paytStr);
							// continue bypasses the generic read below, since this sub-atom's
							// payload has already been consumed.
							continue;
						}

						if (subAtomSize < 0 || subAtomSize > qtAtomudta.getDataSize())
						{
							throw new Exception(Base64.insert("", 35 * 53) + curString + FileChunk.getChars(26 - 7, "") + subAtomSize + "" + qtAtomudta.getDataSize());
						}

						// Every other sub-atom keeps its whole payload of subAtomSize - 8 bytes,
						// stored under its type.
						byte[] hinf = new byte[subAtomSize-8];
						reader.read(hinf, 0, subAtomSize-8);
						dataread += subAtomSize-8;
						atomudta.addHinfData(curString, hinf);
						if (curString.equals(FileChunk.getChars(-47 - -32, "")))
						{
							int plrate = BufferUtils.byteArrayToInt(hinf);
							int tlrate = BufferUtils.byteArrayToInt(hinf, 4);
						}
						else if (subAtomSize-8 == 4)
						{
							int val = BufferUtils.byteArrayToInt(hinf);
						}
						else if (subAtomSize-8 == 8)
						{
							long val = BufferUtils.byteArrayToLong(hinf, 0, 8);
						}
					}
					left += (atomSize-8);
					continue;
				}
				else if (atomType.equals(FileChunk.getChars(76 + 38, "")))
				{
					// The size is checked against the user-data payload before atomSize - 8 bytes
					// are allocated for the name.
					if (atomSize > udtaSize)
					{
						throw new Exception("Invalid atom size: " + atomSize);
					}
					byte[] udataBytes = new byte[atomSize-8];
					reader.read(udataBytes, 0, atomSize-8);
					left += (atomSize-8);
					String str = new String(udataBytes, FileChunk.getChars(1147 / 235, ""));
					atomudta.setName(str);
					continue;
				}
				else
				{
					// Unrecognized children are skipped by payload size while left keeps counting.
					skipBytesLong(reader, atomSize-8);
					left += (atomSize-8);
				}
			}
			// Resetting to fpReset and skipping getDataSize makes the final position independent
			// of how far the scan got.
			reader.seek(fpReset);
			skipBytesLong(reader, qtAtomudta.getDataSize());
		}
		catch(Exception e)
		{
			throw e;
		}
		return atomudta;
	}

	/**
	 * Creates the fragment object, records its payload start as the fragment file offset, and
	 * walks its children: one type is handed to parseAtomtraf with the shared container, all
	 * others are skipped. parseAtomtraf uses the recorded offset as the fallback base for sample
	 * data offsets, so it has to be set before the children are parsed.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader reader, QTAtom qtAtommoof, QTParseContext pcontext, QTMediaContainer qtMediaContainer)
		throws Exception
	{
		QTAtommoof atommoof = null;
		
		try
		{
			atommoof = new QTAtommoof(qtAtommoof);
			
			atommoof.setMoofFileOffset(reader.getFilePointer());

			// fileOffset holds the payload length; filePointer counts consumed bytes relative to
			// the payload start.
			long fileOffset = qtAtommoof.getDataSize();
			long filePointer = 0;
			QTAtom curAtom = null;
			
			while(filePointer < fileOffset)
			{
				curAtom = readAtomHeader(reader);
				
				if (curAtom == null)
					return atommoof;
				
				if (curAtom.isType(FileChunk.getChars(58 - 46, "")))
				{
					parseAtomtraf(reader, curAtom, pcontext, atommoof, qtMediaContainer);
				}
				else if (curAtom.isType(FileChunk.getChars(15 * 39, "")))
				{
					skipBytesLong(reader, curAtom.getDataSize());
				}
				else
					skipBytesLong(reader, curAtom.getDataSize());

				filePointer += curAtom.getSize();
				
				if (curAtom.getSize() <= 0)
				{
					throw new Exception(Base64.insert("", 60 - -9) + curAtom.getSize());
				}
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		return atommoof;
	}

	/**
	 * Wraps the header in a QTAtommfhd without reading any fields and moves the reader past the
	 * payload.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader reader, QTAtom qtAtommfhd, QTParseContext pcontext)
		throws Exception
	{
		QTAtommfhd atommfhd = null;
		
		try
		{
			atommfhd = new QTAtommfhd(qtAtommfhd);
			
			reader.seek(reader.getFilePointer());
			skipBytesLong(reader, qtAtommfhd.getDataSize());
		}
		catch(Exception e)
		{
			throw e;
		}
		return atommfhd;
	}

	/**
	 * Reads one track fragment. The first recognized child selects the per-track state:
	 * fragmentMfhdData, held by the moof for this track id, and fragmentTrakData, held by the
	 * container across all fragments. The other children use these variables, so that child has to
	 * come first for them to be set. Sample runs append durations, sizes, composition offsets,
	 * sync samples and one chunk per run to fragmentTrakData, and a matching identifier child
	 * records where the fragment's encryption data lies.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader reader, QTAtom qtAtomtraf, QTParseContext pcontext, QTAtommoof atommoof, QTMediaContainer qtMediaContainer)
		throws Exception
	{
		QTAtomtraf atomtraf = null;
		
		try
		{
			atomtraf = new QTAtomtraf(qtAtomtraf);
			
			byte[] b = new byte[4];
			long fileOffset = qtAtomtraf.getDataSize();
			long filePointer = 0;
			QTAtom curAtom = null;
			
			QTFragmentMfhdData fragmentMfhdData = null;
			QTFragmentTrakData fragmentTrakData = null;
			
			QTAtomtrak trak = null;
			QTAtomstbl stbl = null;
			
			while(filePointer < fileOffset)
			{
				curAtom = readAtomHeader(reader);
				
				if (curAtom == null)
					return atomtraf;
				
				// fp is the payload start of the current child; each branch seeks back to it and
				// skips the whole payload, so fields left unread do not disturb the walk.
				long fp = reader.getFilePointer();
				
				if (curAtom.isType(Base64.insert("", 61 * 19)))
				{
					reader.read(b, 0, 4);
					// Byte 0 is the version; bytes 1 to 3 form the 24-bit flags word that says
					// which optional fields follow the track id.
					int flags = BufferUtils.byteArrayToInt(b, 1, 3);
					
					reader.read(b, 0, 4);
					int trackId = BufferUtils.byteArrayToInt(b, 0, 4);
					
					fragmentMfhdData = atommoof.getFragmentTrakData(trackId);
					fragmentTrakData = qtMediaContainer.getFragmentTrakData(trackId);
										
					// Samples of this fragment are numbered on from the count accumulated over
					// earlier fragments of the track; e.g. after fragments of 48 and 50 samples,
					// startSampleOffset is 98.
					fragmentMfhdData.startSampleOffset = fragmentTrakData.getCurrentSample();
					
					QTAtommoov moov = qtMediaContainer.getMoovAtom();
					if (moov != null)
					{
						trak = moov.getTrackById(trackId);
						if (trak != null)
							stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
					}
					
					// Optional fields appear in the order of their flag bits, so these reads must
					// keep this sequence.
					if ((flags & 0x000001) == 0x000001)
					{
						byte[] b8 = new byte[8];
						reader.read(b8, 0, 8);
						fragmentMfhdData.base_data_offset = BufferUtils.byteArrayToLong(b8);
					}
					if ((flags & 0x000002) == 0x000002)
					{
						reader.read(b, 0, 4);
						fragmentMfhdData.sample_description_index = BufferUtils.byteArrayToInt(b, 0, 4);
					}
					if ((flags & 0x000008) == 0x000008)
					{
						reader.read(b, 0, 4);
						fragmentMfhdData.default_sample_duration = BufferUtils.byteArrayToInt(b, 0, 4);
					}
					if ((flags & 0x000010) == 0x000010)
					{
						reader.read(b, 0, 4);
						fragmentMfhdData.default_sample_size = BufferUtils.byteArrayToInt(b, 0, 4);
					}
					if ((flags & 0x000020) == 0x000020)
					{
						reader.read(b, 0, 4);
						fragmentMfhdData.default_sample_flags = BufferUtils.byteArrayToInt(b, 0, 4);
					}
					
					reader.seek(fp);
					
					skipBytesLong(reader, curAtom.getDataSize());
				}
				else if (curAtom.isType(Base64.insert("", 63 * 13)))
				{
					reader.read(b, 0, 4);
					// The sample count is read next, ahead of the optional data offset and
					// first-sample flags that the flags word announces.
					int flags = BufferUtils.byteArrayToInt(b, 1, 3);
					
					int sample_count = 0;
					int data_offset = 0;
					int first_sample_flags = 0;
					
					reader.read(b, 0, 4);
					sample_count = BufferUtils.byteArrayToInt(b, 0, 4);

					// The track's running sample count is raised for the whole run before its
					// samples are read; the numbering below uses startSampleOffset and
					// trunSampleOffset instead.
					fragmentTrakData.incCurrentSample(sample_count);

					if ((flags & 0x000001) == 0x000001)
					{
						reader.read(b, 0, 4);
						data_offset = BufferUtils.byteArrayToInt(b, 0, 4);
					}
					if ((flags & 0x000004) == 0x000004)
					{
						reader.read(b, 0, 4);
						first_sample_flags = BufferUtils.byteArrayToInt(b, 0, 4);
					}
					
					// Each sample starts from the header defaults, and a per-sample field replaces
					// its default only when its flag bit is set; the fields are read in the order
					// 0x100, 0x200, 0x400, 0x800.
					for(int i = 0; i < sample_count; i++)
					{
						int sample_duration = fragmentMfhdData.default_sample_duration;
						int sample_size = fragmentMfhdData.default_sample_size;
						int sample_flags = fragmentMfhdData.default_sample_flags;
						int sample_composition_time_offset = 0;
						
						if ((flags & 0x000100) == 0x000100)
						{
							// sample-duration-present flag
							reader.read(b, 0, 4);
							sample_duration = BufferUtils.byteArrayToInt(b, 0, 4);
						}

						fragmentTrakData.addTimeToSample(sample_duration);

						if ((flags & 0x000200) == 0x000200)
						{
							// sample-size-present flag
							reader.read(b, 0, 4);
							sample_size = BufferUtils.byteArrayToInt(b, 0, 4);
						}
						
						fragmentTrakData.addSampleSize(sample_size);

						// The first-sample flags replace the default for sample 0 only; a
						// per-sample flags field read next still overrides them.
						if (i == 0 && ((flags & 0x000004) == 0x000004))
							sample_flags = first_sample_flags;

						if ((flags & 0x000400) == 0x000400)			
						{
							// sample-flags-present flag
							reader.read(b, 0, 4);
							sample_flags = BufferUtils.byteArrayToInt(b, 0, 4);
						}
						
						// Bits 24-25 equal to 2 mark a sync sample; e.g. 0x02000000 gives 2 while
						// 0x01010000 gives 1. The index is startSampleOffset + trunSampleOffset +
						// i, e.g. 100 + 30 + 2 = 132 for the third sample of a second run
						// following a 30-sample run.
						if (((sample_flags >> 24) & 0x03) == 0x02)
						{
							fragmentTrakData.addSyncSample(fragmentMfhdData.startSampleOffset+fragmentMfhdData.trunSampleOffset+i);
						}

						if ((flags & 0x000800) == 0x000800)
						{
							// sample-composition-time-offsets-present
							reader.read(b, 0, 4);
							sample_composition_time_offset = BufferUtils.byteArrayToInt(b, 0, 4);
						}
						
						// A composition offset is appended for every sample, 0 when the run
						// carries none, so this list stays aligned with durations and sizes.
						fragmentTrakData.addCTTS(sample_composition_time_offset);

					}
					
					// Lets a second run in the same fragment continue numbering after the first.
					fragmentMfhdData.trunSampleOffset += sample_count;
					
					// Each run is added as one chunk of sample_count samples with the header's
					// description index.
					fragmentTrakData.addChunk(sample_count, fragmentMfhdData.sample_description_index);

					long base_data_offset_res = fragmentMfhdData.base_data_offset;

					// Without a base offset the base becomes the fragment payload start minus 8,
					// the fragment's start for an 8-byte header; e.g. payload at 1008 and
					// data_offset 200 give a chunk offset of 1000 + 200 = 1200.
					if (data_offset > 0 && base_data_offset_res <= 0)
					{
						// no base data offset given: fall back to the moof offset
						base_data_offset_res = atommoof.getMoofFileOffset()-8;
					}
					
					// When no positive offset can be formed, no chunk offset is added and
					// doFileoffset is set on the per-track fragment data instead.
					if (base_data_offset_res + data_offset > 0)
					{
						fragmentTrakData.addChunkFileOffset(base_data_offset_res + data_offset);
					}
					else
					{
						fragmentMfhdData.doFileoffset = true;
					}
					
					reader.seek(fp);

					skipBytesLong(reader, curAtom.getDataSize());
				}
				else if (curAtom.isType(Base64.insert("", 5 * 43)))
				{
					reader.read(b, 0, 4);		// ignore
					// Sync samples from this child are used only when the fragment's track is the
					// movie's first video track, or when no movie atom or track is found; getTrak
					// takes a zero-based position, hence trakId - 1.
					boolean use_moov = true;

					QTAtommoov moov = qtMediaContainer.getMoovAtom();
					if (moov != null)
					{
						QTAtomtrak trak2 = moov.getTrak(fragmentMfhdData.trakId-1);
						if (trak2 != null)
						{
							use_moov = trak2.equals(moov.getVideoTrack(0));						
						}
					}
					
					if (use_moov)
					{
						// The payload must hold at least the 4 skipped bytes and fit inside the
						// track fragment before entry_size bytes are allocated.
						if (curAtom.getDataSize() < 4 || curAtom.getDataSize() > qtAtomtraf.getDataSize())
						{
							throw new Exception("Invalid atom size: " + curAtom.getDataSize());
						}
						int entry_size = (int) curAtom.getDataSize() - 4;	// ignore reserved
						byte[] sampleFlags = new byte[entry_size];
						reader.read(sampleFlags, 0, entry_size);
					
						for(int i = 0; i < entry_size; i++)
						{
							// One byte per sample; bits 4-5 equal to 2 mark a sync sample, e.g.
							// 0x20 gives 2 and 0x10 gives 1. These indexes count from
							// startSampleOffset alone.
							if (((sampleFlags[i] >> 4) & 0x03) == 0x02)
								fragmentTrakData.addSyncSample(fragmentMfhdData.startSampleOffset+i);
						}
					}

					reader.seek(fp);
					skipBytesLong(reader, curAtom.getDataSize());
				}
				else if (curAtom.isType(FileChunk.getChars(-62 - -46, "")))
				{
					// Reads the 16-byte identifier, one version byte and 3 flag bytes; only when
					// the identifier equals UUID_FRAGBOX is encryption info recorded, otherwise
					// the payload is just skipped.
					byte[] uuid = new byte[16];
					reader.read(uuid, 0, 16);
					
					reader.read(b, 0, 1); // UUID version
					reader.read(b, 0, 3); // UUID flags
					int flags = BufferUtils.byteArrayToInt(b, 0, 3); 
					
					boolean uuid_playready = Arrays.equals(UUID_FRAGBOX, uuid);
					
					if (uuid_playready)
					{
						PlayReadySampleIndex prri = new PlayReadySampleIndex();
						prri.setFlags(flags);
						
						// Flag bit 0x01 means a 3-byte algorithm ID, a 1-byte IV size and a
						// PLAYREADY_KEYIDSIZE-byte key ID follow, and setLocalKeyId marks them as
						// coming from the fragment.
						if ((flags & 0x01) == 1)
						{
							// key info is stored in the fragment itself
							reader.read(b, 0, 3);
							int algoId = BufferUtils.byteArrayToInt(b, 0, 3);
							
							reader.read(b, 0, 1);
							int ivsize = BufferUtils.byteArrayToInt(b, 0, 1);
							
							byte[] key = new byte[PLAYREADY_KEYIDSIZE];
							reader.read(key,0,key.length);
							
							prri.setAlgorithmID(algoId);
							prri.setIvSize(ivsize);
							prri.setKeyID(key);
							prri.setLocalKeyId(true);
						}
						else
						{
							// Otherwise the key info is copied from the track's sample-table
							// PlayReadyTrackInfo, found through the movie atom in the header
							// branch; if either is missing nothing is copied.
							if (stbl != null)
							{
								PlayReadyTrackInfo prti = stbl.getPlayReadyTrackInfo();
								if (prti != null)
								{
									// take the key info from the track
									prri.setAlgorithmID(prti.getAlgorithmID());
									prri.setIvSize(prti.getIvSize());
									prri.setKeyID(prti.getKeyID());
								}
							}
						}
						
						reader.read(b, 0, 4);	// ignore sample count
						
						// The rest of the payload after the fields read so far is recorded as
						// position and size for later reading; e.g. a 500-byte payload with 24
						// bytes read (16 + 1 + 3 + 4) gives 476, or 456 when the 20 local key
						// bytes were also read.
						long filePos = reader.getFilePointer();
						int sampleSize = (int) (curAtom.getDataSize()-(filePos-fp));
								
						prri.setFilePos(filePos);
						prri.setSize(sampleSize);
						
						// The index is stored on the track keyed by the fragment's first sample
						// number and counted in the parse context; without a known track it is not
						// stored.
						if (trak != null)
						{
							trak.addPlayReadyIndex(fragmentMfhdData.startSampleOffset, prri);
							pcontext.incIndexRefCount();
						}
						
					}
					reader.seek(fp);
					skipBytesLong(reader, curAtom.getDataSize());
				}
				else
					skipBytesLong(reader, curAtom.getDataSize());

				filePointer += curAtom.getSize();
				
				if (curAtom.getSize() <= 0)
				{
					throw new Exception(FileChunk.getChars(37 - -29, "") + curAtom.getSize());
				}
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		return atomtraf;
	}

	/**
	 * Walks the movie atom's children: tracks go to parseAtomtrak, user data to parseAtomudta, and
	 * an identifier child matching UUID_PROTECTIONBOX yields PlayReadyMediaInfo; all others are
	 * skipped. Each track is parsed in full even when unwanted, because its kind is only known
	 * once parsing is done.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader reader, QTAtom qtAtommoov, QTParseContext pcontext)
		throws Exception
	{
		QTAtommoov atommoov = null;
		
		try
		{
			atommoov = new QTAtommoov(qtAtommoov);
			long fileOffset = qtAtommoov.getDataSize();
			long filePointer = 0;
			QTAtom curAtom = null;

			while(filePointer < fileOffset)
			{
				curAtom = readAtomHeader(reader);
				
				if (curAtom == null)
					return atommoov;

				long fp = reader.getFilePointer();

				if (curAtom.isType(FileChunk.getChars(57 + 16, "")))
				{
					QTAtomtrak trak = parseAtomtrak(reader, atommoov, curAtom, pcontext);
					
					if (trak.isAudio())
					{
						// An unwanted audio or video track is added as null, which keeps a slot so
						// later tracks keep their list position, the position parseAtomtraf looks
						// up with getTrak(trakId - 1).
						if (pcontext.isParseAudioTrack())
							atommoov.addTrak(trak);
						else
							atommoov.addTrak(null);
					}
					else if (trak.isVideo())
					{
						if (pcontext.isParseVideoTrack())
							atommoov.addTrak(trak);
						else
							atommoov.addTrak(null);
					}
					else
					{
						// Tracks that are neither audio nor video are kept whatever the context
						// flags say.
						atommoov.addTrak(trak);
					}
				}
				else if (curAtom.isType(Base64.insert("", 90 + 11)))
				{
					atommoov.setUdtaAtom(parseAtomudta(reader, curAtom, pcontext));
				}
				else if (curAtom.isType(FileChunk.getChars(13 - -9, "")))
				{
					// The identifier and 4 bytes of version and flags are read before the match
					// test, which is why the branch rewinds to fp at its end.
					byte[] uuid = new byte[16];
					reader.read(uuid, 0, uuid.length);

					byte[] b = new byte[4];
					reader.read(b, 0, 4);		// version and flags
					
					if (Arrays.equals(uuid, UUID_PROTECTIONBOX))
					{
						byte[] systemId = new byte[16];
						reader.read(systemId, 0, systemId.length);
						
						byte[] extraData = null;
						reader.read(b, 0, 4);
						int extraDataSize = BufferUtils.byteArrayToInt(b, 0, 4);
						
						// The extra-data length is bounded by both this child and the movie atom
						// before allocation; a length of 0 leaves extraData null.
						if (extraDataSize < 0 || extraDataSize > curAtom.getDataSize() || extraDataSize > qtAtommoov.getDataSize())
						{
							throw new Exception("Invalid extra data size: " + extraDataSize);
						}
						
						if (extraDataSize > 0)
						{
							extraData = new byte[extraDataSize];
							reader.read(extraData, 0, extraData.length);
						}

						PlayReadyMediaInfo prmi = new PlayReadyMediaInfo();
						prmi.setSystemId(systemId);
						prmi.setExtraData(extraData);
						atommoov.setPlayReadyInfo(prmi);
					}

					// Rewinding to fp and skipping the payload keeps the walk aligned whether or
					// not the identifier matched.
					reader.seek(fp);
					skipBytesLong(reader, curAtom.getDataSize());

				}
				else
					skipBytesLong(reader, curAtom.getDataSize());

				filePointer += curAtom.getSize();
				
				if (curAtom.getSize() <= 0)
				{
					throw new Exception(Base64.insert("", 693 / 120) + curAtom.getSize());
				}
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		return atommoov;
	}
	
	/**
	 * Walks a track's children. The header child supplies the track id, which registers the track
	 * in moov through putTrack, and a sequential index from the parse context; edit lists are
	 * appended straight onto the track and media and user data are parsed into child objects.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader reader, QTAtommoov moov, QTAtom qtAtomtrak, QTParseContext pcontext)
		throws Exception
	{
		QTAtomtrak atomtrak = null;
		
		try
		{
			atomtrak = new QTAtomtrak(qtAtomtrak);

			long fileOffset = qtAtomtrak.getDataSize();
			long filePointer = 0;
			QTAtom curAtom = null;

			while(filePointer < fileOffset)
			{
				curAtom = readAtomHeader(reader);
				
				if (curAtom == null)
					return atomtrak;

				if (curAtom.isType(Base64.insert("", 1512 / 246)))
				{
					atomtrak.setMdiaAtom(parseAtommdia(reader, curAtom, pcontext));
				}
				else if (curAtom.isType(Base64.insert("", -14 - -39)))
				{
					QTAtomudta atomudta = parseAtomudta(reader, curAtom, pcontext);
					atomtrak.setUdtaAtom(atomudta);
				}
				else if (curAtom.isType(FileChunk.getChars(60 + 84, "")))
				{
					QTAtomtkhd tkhd = parseAtomtkhd(reader, curAtom, pcontext);
					atomtrak.setTkhdAtom(tkhd);

					int trackId = (int) tkhd.getTrackId();
					atomtrak.setTrackId(trackId);
					// The index comes from a counter shared through the context, so tracks are
					// numbered in the order their header children are met.
					atomtrak.setTrackIndex(pcontext.getAndIncTrackIndex());
					moov.putTrack(trackId, atomtrak);
				}
				else if (curAtom.isType(FileChunk.getChars(23 - 36, "")))
				{
					// parseAtomedts leaves the reader past this child itself.
					parseAtomedts(reader, curAtom, atomtrak, pcontext);				
				}
				else
					skipBytesLong(reader, curAtom.getDataSize());

				filePointer += curAtom.getSize();
				if (curAtom.getSize() <= 0)
				{
					throw new Exception(FileChunk.getChars(436 / 69, "") + curAtom.getSize());
				}
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		return atomtrak;
	}
	
	/**
	 * Reads edit-list entries into atomtrak. The finally block rewinds to the payload start and
	 * skips the whole payload, so the reader ends after this atom even when a read throws or the
	 * loop returns early.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader reader, QTAtom qtAtomedts, QTAtomtrak atomtrak, QTParseContext pcontext)
		throws Exception
	{
		QTAtomedts atomedts = null;
		
		long currPos = reader.getFilePointer();

		try
		{
			atomedts = new QTAtomedts(qtAtomedts);

			byte[] b = new byte[4];
			byte[] b8 = new byte[8];
			long fileOffset = qtAtomedts.getDataSize();
			long filePointer = 0;
			QTAtom curAtom = null;

			while(filePointer < fileOffset)
			{
				curAtom = readAtomHeader(reader);
				
				if (curAtom == null)
					return atomedts;
				
				// Version 1 entries hold 64-bit duration and media time, version 0 entries 32-bit
				// ones; both end with a 4-byte fixed-point rate.
				if (curAtom.isType(FileChunk.getChars(57 * 63, "")))
				{
					QTEditListEntry elatom;
					
					reader.read(b, 0, 1);		// version
					int version = b[0] & 0xff;
					reader.read(b, 0, 3);		// flags
					int flags = BufferUtils.byteArrayToInt(b, 0, 3);
					
					reader.read(b, 0, 4);		// entry count
					int entries = BufferUtils.byteArrayToInt(b, 0, 4);
					
					for(int i = 0; i < entries; i++)
					{
						elatom = new QTEditListEntry();
						if (version > 0)
						{
							reader.read(b8, 0, 8);
							elatom.trackDuration = BufferUtils.byteArrayToLong(b8, 0, 8);
							reader.read(b8, 0, 8);
							elatom.mediaTime = (int) BufferUtils.byteArrayToLong(b8, 0, 8);
						}
						else
						{
							reader.read(b, 0, 4);
							elatom.trackDuration = BufferUtils.byteArrayToLong(b, 0, 4);
							reader.read(b, 0, 4);
							elatom.mediaTime = BufferUtils.byteArrayToInt(b, 0, 4);
						}
						reader.read(b, 0, 4);
						// The 16.16 rate is divided by 65536; e.g. 0x00010000 gives 1.0 and
						// 0x00008000 gives 0.5.
						elatom.mediaRate = BufferUtils.byteArrayToInt(b, 0, 4) / 65536.0;
						
						atomtrak.addEditListEntry(elatom);
					}
				}
				else
					skipBytesLong(reader, curAtom.getDataSize());

				filePointer += curAtom.getSize();
				if (curAtom.getSize() <= 0)
				{
					throw new Exception(FileChunk.getChars(33 * 19, "") + curAtom.getSize());
				}
			}
			
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			reader.seek(currPos);
			skipBytesLong(reader, qtAtomedts.getDataSize());			
		}
		
		return atomedts;
	}

	/**
	 * Reads the track header fields of the layout comment into a QTAtomtkhd; an empty payload
	 * leaves every field unset. The finally block resets to the payload start and skips the
	 * payload, so the position after this call does not depend on how many fields were read.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader reader, QTAtom qtAtomtkhd, QTParseContext pcontext)
		throws Exception
	{
		QTAtomtkhd atomtkhd = null;
		
		long currPos = reader.getFilePointer();

		try
		{
			atomtkhd = new QTAtomtkhd(qtAtomtkhd);
			
			byte[] b = new byte[4];
			byte[] b8 = new byte[8];
			
			// version(1)+flags(3)+creationtime(8)+modificationTime(8)+trackId(4)+reserved(4)+duration(8)+reserved(8)+layer(2)+alternateGroup(2)+volume(2)+reserved(2)+matrix(36)+trackWidth(4)+trackHeight(4) 

			if (0 < qtAtomtkhd.getDataSize())
			{
				reader.read(b, 0, 1);		// version
				int version = b[0] & 0xff;
				reader.read(b, 0, 3);		// flags
				atomtkhd.setFlags(BufferUtils.byteArrayToInt(b, 0, 3));
	
				// Version 1 stores the two times and the duration as 8 bytes each, version 0 as 4
				// bytes each; the 4 reserved bytes after the track id are skipped in both.
				if (version > 0)
				{
					reader.read(b8, 0, 8);
					atomtkhd.setCreationTime(BufferUtils.byteArrayToLong(b8, 0, 8));
					reader.read(b8, 0, 8);
					atomtkhd.setModificationTime(BufferUtils.byteArrayToLong(b8, 0, 8));
					reader.read(b, 0, 4);
					atomtkhd.setTrackId(BufferUtils.byteArrayToLong(b, 0, 4));
					reader.seek(reader.getFilePointer() + 4);	// reserved
					reader.read(b8, 0, 8);
					atomtkhd.setDuration(BufferUtils.byteArrayToLong(b8, 0, 8));
				}
				else
				{
					reader.read(b, 0, 4);
					atomtkhd.setCreationTime(BufferUtils.byteArrayToLong(b, 0, 4));
					reader.read(b, 0, 4);
					atomtkhd.setModificationTime(BufferUtils.byteArrayToLong(b, 0, 4));
					reader.read(b, 0, 4);
					atomtkhd.setTrackId(BufferUtils.byteArrayToLong(b, 0, 4));
					reader.seek(reader.getFilePointer() + 4);	// reserved
					reader.read(b, 0, 4);
					atomtkhd.setDuration(BufferUtils.byteArrayToLong(b, 0, 4));
				}

				// Skips the 8 reserved bytes that precede layer.
				reader.seek(reader.getFilePointer() + 8);
				
				reader.read(b, 0, 2);
				atomtkhd.setLayer(BufferUtils.byteArrayToInt(b, 0, 2));
				reader.read(b, 0, 2);
				atomtkhd.setAlternateGroup(BufferUtils.byteArrayToInt(b, 0, 2));
				reader.read(b, 0, 2);
				atomtkhd.setVolume(BufferUtils.byteArrayToInt(b, 0, 2));

				reader.seek(reader.getFilePointer() + 2);		// reserved
				reader.seek(reader.getFilePointer() + 36);	// matrix

				reader.read(b, 0, 4);
				// Width and height are 16.16 fixed point and the shift keeps the integer part,
				// e.g. 0x01400000 gives 320 and 0x00F00000 gives 240.
				atomtkhd.setTrackWidth(BufferUtils.byteArrayToLong(b, 0, 4) >> 16);		// 16.16
				reader.read(b, 0, 4);
				atomtkhd.setTrackHeight(BufferUtils.byteArrayToLong(b, 0, 4) >> 16);	// 16.16
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			reader.seek(currPos);
			skipBytesLong(reader, qtAtomtkhd.getDataSize());			
		}
		
		return atomtkhd;
	}
	
	/**
	 * Walks the media atom's children: the first type checked gives timescale, duration and
	 * language, the second gives a 4-byte sub type string, and the third is handed to
	 * parseAtomminf. The first two read only a prefix, then rewind to the payload start and skip
	 * the whole payload.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader reader, QTAtom qtAtommdia, QTParseContext pcontext)
		throws Exception
	{
		QTAtommdia atommdia = null;
		
		try
		{
			atommdia = new QTAtommdia(qtAtommdia);
			
			byte[] b = new byte[4];
			long fileOffset = qtAtommdia.getDataSize();
			long filePointer = 0;
			QTAtom curAtom = null;

			while(filePointer < fileOffset)
			{
				curAtom = readAtomHeader(reader);
				
				if (curAtom == null)
					return atommdia;

				if (curAtom.isType(Base64.insert("", 27 * 19)))
				{
					long fp = reader.getFilePointer();
					
					reader.read(b, 0, 1);		// version
					int version = b[0] & 0xff;
					
					reader.seek(reader.getFilePointer()+3);		// flags
					
					// Version 1 has two 8-byte time fields ahead of the timescale and version 0
					// two 4-byte ones, hence 16 or 8 skipped bytes; the duration after the
					// timescale is 8 or 4 bytes by the same rule.
					if (version == 1)
					{
						reader.seek(reader.getFilePointer()+16);
					}
					else
					{
						reader.seek(reader.getFilePointer()+8);
					}
					
					reader.read(b, 0, 4);
					
					long timescale = BufferUtils.byteArrayToLong(b, 0, 4);
					long duration = 0;
					
					if (version == 1)
					{
						byte[] b8 = new byte[8];
						reader.read(b8, 0, 8);
						duration = BufferUtils.byteArrayToLong(b8, 0, 8);
					}
					else
					{
						reader.read(b, 0, 4);
						duration = BufferUtils.byteArrayToLong(b, 0, 4);
					}
					
					atommdia.setTimescale(timescale);
					atommdia.setDuration(duration);

					// The next 2 bytes are stored as the language value exactly as read, without
					// unpacking.
					reader.read(b, 0, 2);

					atommdia.setLanguage(BufferUtils.byteArrayToInt(b, 0, 2));
					
					reader.seek(fp);		// reset position
					skipBytesLong(reader, curAtom.getDataSize());
				}
				else if (curAtom.isType(FileChunk.getChars(-42 - -59, "")))
				{
					long fp = reader.getFilePointer();
					
					// Skips the first 8 payload bytes and reads the next 4 as the sub type.
					reader.seek(reader.getFilePointer() + 8);
					
					reader.read(b, 0, 4);
					atommdia.setSubType(new String(b, FileChunk.getChars(49 * 57, "")));

					reader.seek(fp);		// reset position
					skipBytesLong(reader, curAtom.getDataSize());
				}
				else if (curAtom.isType(FileChunk.getChars(-6 - 49, "")))
				{
					atommdia.setMinfAtom(parseAtomminf(reader, curAtom, pcontext));
				}
				else
					skipBytesLong(reader, curAtom.getDataSize());

				filePointer += curAtom.getSize();
				if (curAtom.getSize() <= 0)
				{
					throw new Exception(FileChunk.getChars(1642 / 248, "") + curAtom.getSize());
				}
			}
			
		}
		catch(Exception e)
		{
			throw e;
		}
		return atommdia;
	}

	/**
	 * Scans the children twice. The first pass only sets the media type from whichever recognized
	 * child type appears, a later match overwriting an earlier one; the second pass, after
	 * rewinding to the payload start, hands the sample-table child to parseAtomstbl with that
	 * type. Because the sample-table parser chooses its sample-description layout from the type,
	 * scanning first makes the result independent of whether the type-giving child comes before or
	 * after the sample table.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader reader, QTAtom qtAtomminf, QTParseContext pcontext)
		throws Exception
	{
		QTAtomminf atomminf = null;
		
		try
		{
			atomminf = new QTAtomminf(qtAtomminf);

			long oldFilePos = reader.getFilePointer();
			QTAtom curAtom = null;
			long filePointer = 0;
			long fileOffset = qtAtomminf.getDataSize();
			
			while(filePointer < fileOffset)
			{
				curAtom = readAtomHeader(reader);
				
				if (curAtom.isType(FileChunk.getChars(79 + 72, "")))
				{
					atomminf.setMinfType(Base64.insert("", 231 / 51));
				}
				else if (curAtom.isType(FileChunk.getChars(39 - -3, "")))
				{
					atomminf.setMinfType(Base64.insert("", 9 * 33));
				}
				else if (curAtom.isType(FileChunk.getChars(5 * 41, "")))
				{
					atomminf.setMinfType(FileChunk.getChars(364 / 53, ""));
				}
				else if (curAtom.isType(Base64.insert("", 886 / 175)))
				{
					atomminf.setMinfType(Base64.insert("", 13 * 33));
				}
				else if (curAtom.isType(FileChunk.getChars(81 + 30, "")))
				{
					atomminf.setMinfType(Base64.insert("", 25 * 7));
				}
				
				// In the first pass every child, recognized or not, is skipped by payload size.
				skipBytesLong(reader, curAtom.getDataSize());

				filePointer += curAtom.getSize();
				if (curAtom.getSize() <= 0)
				{
					throw new Exception(Base64.insert("", 61 + 70) + curAtom.getSize());
				}
			}
			
			// Rewinds to the payload start for the second pass.
			reader.seek(oldFilePos);
			
			filePointer = 0;
			fileOffset = qtAtomminf.getDataSize();
			
			while(filePointer < fileOffset)
			{
				curAtom = readAtomHeader(reader);
				
				if (curAtom == null)
					return atomminf;
				
				if (curAtom.isType(Base64.insert("", 596 / 170)))
					atomminf.setStblAtom(parseAtomstbl(reader, curAtom, atomminf.getMinfType(), pcontext));
				else
					skipBytesLong(reader, curAtom.getDataSize());

				filePointer += curAtom.getSize();
				if (curAtom.getSize() <= 0)
				{
					throw new Exception(FileChunk.getChars(59 * 27, "") + curAtom.getSize());
				}
			}
			
		}
		catch(Exception e)
		{
			throw e;
		}
		return atomminf;
	}
		
	/**
	 * Reads the sample-table children into atomstbl. A table of fixed-size entries is either read
	 * into memory as a Direct type or, when the context supplies an index reader and the table is
	 * larger than the index buffer size, wrapped in a buffered type that is given that reader, the
	 * table's start position and its total size instead of the bytes, raising the context's index
	 * ref count. Each branch records its payload start and afterwards rewinds and skips the
	 * payload, so the walk stays aligned however much was read.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader reader, QTAtom qtAtomstbl, String minfType, QTParseContext pcontext)
		throws Exception
	{
		QTAtomstbl atomstbl = null;
		
		try
		{
			atomstbl = new QTAtomstbl(qtAtomstbl);
			
			byte[] b = new byte[4];
			byte[] b8 = new byte[8];
			long filePointer = 0;
			long fileOffset = qtAtomstbl.getDataSize();
			QTAtom curAtom = null;

			while(filePointer < fileOffset)
			{
				curAtom = readAtomHeader(reader);
				
				if (curAtom == null)
					return atomstbl;
				
				if (curAtom.isType(Base64.insert("", 8 - -42)))
				{
					long fpReset = reader.getFilePointer();
					// Skips 4 bytes ahead of the 4-byte entry count.
					reader.seek(reader.getFilePointer() + 4);
					reader.read(b, 0, 4);
					int nentries = BufferUtils.byteArrayToInt(b);
					
					if (nentries > 0)
					{
						long fpSetNow = reader.getFilePointer();
						// Entries are 8 bytes here. An int product that overflows goes negative
						// and is rejected below together with tables larger than the sample table;
						// e.g. 300000000 entries give 2400000000, which wraps below zero.
						int totalSize = 8 * nentries;
						
						if (totalSize < 0 || totalSize > qtAtomstbl.getDataSize())
						{
							throw new Exception(Base64.insert("", -39 - -28) + curAtom + FileChunk.getChars(41 + 12, "") + totalSize + "" + qtAtomstbl.getDataSize());
						}
						
						Object sampleSizesArray = null;

						// A null index reader sends the table down the direct path whatever its
						// size.
						IRandomAccessReader chunkFilePtr = pcontext.getIndexFilePtr();
						int sampleFileOffsetsBufferSize = pcontext.getIndexBufferSize();
						
						// Only large tables with an index reader go through the buffered path;
						// e.g. with a 65536-byte buffer size, 10000 entries (80000 bytes) are
						// buffered while 5000 (40000 bytes) are read directly.
						if (chunkFilePtr != null && totalSize > sampleFileOffsetsBufferSize)
						{
							FastIntBuffer fisa = new FastIntBuffer();
							fisa.setName(minfType + FileChunk.getChars(97 + 108, ""));
							fisa.setEntrySize(8);
							fisa.setDataSize(8/2);
							fisa.setBufferSize(sampleFileOffsetsBufferSize);
							fisa.setRandomAccessReader(chunkFilePtr);
							fisa.setRandomAccessReaderStartPos(fpSetNow);
							fisa.setTotalSize(totalSize);
							fisa.allocateBuffer();
							pcontext.incIndexRefCount();
							sampleSizesArray = fisa;
						}
						else
						{
							FastIntDirect fisa = new FastIntDirect();
							fisa.setName(minfType + FileChunk.getChars(808 / 122, ""));
							fisa.setEntrySize(8);
							fisa.setDataSize(8/2);
							byte[] sampleSizes = new byte[totalSize];
							reader.read(sampleSizes, 0, sampleSizes.length);
							fisa.setData(sampleSizes);
							sampleSizesArray = fisa;
						}
						
						atomstbl.setTimeToSample((IFastIntBuffer) sampleSizesArray);
					}
					
					reader.seek(fpReset);
					skipBytesLong(reader, curAtom.getDataSize());
				}					
				else if (curAtom.isType(FileChunk.getChars(-25 - 8, "")))
				{
					long fpReset = reader.getFilePointer();
					reader.seek(reader.getFilePointer() + 4);
					reader.read(b, 0, 4);
					int nentries = BufferUtils.byteArrayToInt(b);

					// A zero count is replaced by the number of 4-byte values that fit after the
					// first 8 payload bytes; e.g. a 48-byte payload gives (48 - 8) / 4 = 10.
					if (nentries == 0)
					{
						// no entry count given: derive it from the payload size
						nentries = (int) ((curAtom.getDataSize() - 8) / 4);
					}

					if (nentries > 0)
					{
						long fpSetNow = reader.getFilePointer();
						int totalSize = 4 * nentries;

						IRandomAccessReader chunkFilePtr = pcontext.getIndexFilePtr();
						int sampleFileOffsetsBufferSize = pcontext.getIndexBufferSize();

						if (totalSize < 0 || totalSize > qtAtomstbl.getDataSize())
						{
							throw new Exception(Base64.insert("", 92 - 44) + curAtom + FileChunk.getChars(-16 - -63, "") + totalSize + "" + qtAtomstbl.getDataSize());
						}
						
						Object syncSampleArray = null;
						
						if (chunkFilePtr != null && totalSize > sampleFileOffsetsBufferSize)
						{
							FastLongBuffer fisa = new FastLongBuffer();
							fisa.setName(minfType + Base64.insert("", 920 / 253));
							fisa.setEntrySize(4);
							fisa.setDataSize(4);
							fisa.setBufferSize(sampleFileOffsetsBufferSize);
							
							fisa.setRandomAccessReader(chunkFilePtr);
							fisa.setRandomAccessReaderStartPos(fpSetNow);
							fisa.setTotalSize(totalSize);
							fisa.allocateBuffer();
							// This buffered table is the only one in the method that also calls
							// generateIndex after allocateBuffer.
							fisa.generateIndex();
							pcontext.incIndexRefCount();
							syncSampleArray = fisa;
						}
						else
						{
							FastLongDirect fisa = new FastLongDirect();
							fisa.setName(minfType + FileChunk.getChars(69 + 109, ""));
							fisa.setEntrySize(4);
							fisa.setDataSize(4);
							byte[] syncSamples = new byte[totalSize];
							reader.read(syncSamples, 0, syncSamples.length);
							fisa.setData(syncSamples);
							syncSampleArray = fisa;
						}

						atomstbl.setSyncSamples((IFastLongBuffer) syncSampleArray);	
					}

					reader.seek(fpReset);
					skipBytesLong(reader, curAtom.getDataSize());
				}
				else if (curAtom.isType(Base64.insert("", 794 / 213)))
				{
					long fpReset = reader.getFilePointer();
					reader.seek(reader.getFilePointer() + 4);
					reader.read(b, 0, 4);
					int nentries = BufferUtils.byteArrayToInt(b);
					
					if (nentries > 0)
					{
						long fpSetNow = reader.getFilePointer();
						// Entries are 12 bytes each, so the table size is 12 * nentries before the
						// same overflow and bounds check.
						int totalSize = 12 * nentries;

						IRandomAccessReader chunkFilePtr = pcontext.getIndexFilePtr();
						int sampleFileOffsetsBufferSize = pcontext.getIndexBufferSize();

						if (totalSize < 0 || totalSize > qtAtomstbl.getDataSize())
						{
							throw new Exception(Base64.insert("", -18 + 79) + curAtom + Base64.insert("", 14 - -40) + totalSize + "" + qtAtomstbl.getDataSize());
						}

						Object sampleToChunkArray = null;
						if (chunkFilePtr != null && totalSize > sampleFileOffsetsBufferSize)
						{
							FastIntBuffer fisa = new FastIntBuffer();
							fisa.setName(minfType + Base64.insert("", 444 / 69));
							fisa.setEntrySize(12);
							fisa.setDataSize(12/3);
							fisa.setBufferSize(sampleFileOffsetsBufferSize);
							fisa.setRandomAccessReader(chunkFilePtr);
							fisa.setRandomAccessReaderStartPos(fpSetNow);
							fisa.setTotalSize(totalSize);
							fisa.allocateBuffer();
							pcontext.incIndexRefCount();
							sampleToChunkArray = fisa;
						}
						else
						{
							FastIntDirect fisa = new FastIntDirect();
							fisa.setName(minfType + FileChunk.getChars(34 - -42, ""));
							fisa.setEntrySize(12);
							fisa.setDataSize(12/3);
							byte[] sampleToChunk = new byte[totalSize];
							reader.read(sampleToChunk, 0, sampleToChunk.length);
							fisa.setData(sampleToChunk);
							sampleToChunkArray = fisa;
						}
						
						atomstbl.setSampleToChunk((IFastIntBuffer) sampleToChunkArray);
					}
					
					reader.seek(fpReset);
					skipBytesLong(reader, curAtom.getDataSize());
				}
				else if (curAtom.isType(FileChunk.getChars(72 + 108, "")))
				{
					long fpReset = reader.getFilePointer();

					reader.seek(reader.getFilePointer() + 4);

					reader.read(b, 0, 4);
					int uniformSampleSize = BufferUtils.byteArrayToInt(b);
					
					// A non-zero uniform size means all samples share it and no per-sample table
					// is read; only a zero value is followed by an entry count and 4-byte sizes.
					if (uniformSampleSize != 0)
					{
						atomstbl.setSampleSize(uniformSampleSize);
					}
					else
					{
						reader.read(b, 0, 4);
						int nentries = BufferUtils.byteArrayToInt(b);
						int totalSize = 4 * nentries;
	
						// Here the bounds check runs before the nentries test, so a negative count
						// is rejected as an exception instead of being passed over.
						if (totalSize < 0 || totalSize > qtAtomstbl.getDataSize())
						{
							throw new Exception(FileChunk.getChars(26 + 100, "") + curAtom + FileChunk.getChars(208 / 42, "") + totalSize + "" + qtAtomstbl.getDataSize());
						}
						
						if (nentries > 0)
						{
							long fpSetNow = reader.getFilePointer();
							Object sampleSizesArray = null;
	
							IRandomAccessReader chunkFilePtr = pcontext.getIndexFilePtr();
							int sampleFileOffsetsBufferSize = pcontext.getIndexBufferSize();

							if (chunkFilePtr != null && totalSize > sampleFileOffsetsBufferSize)
							{
								FastIntBuffer fisa = new FastIntBuffer();
								fisa.setName(minfType + Base64.insert("", 1417 / 242));
								fisa.setEntrySize(4);
								fisa.setDataSize(4);
								fisa.setBufferSize(sampleFileOffsetsBufferSize);
								fisa.setRandomAccessReader(chunkFilePtr);
								fisa.setRandomAccessReaderStartPos(fpSetNow);
								fisa.setTotalSize(totalSize);
								fisa.allocateBuffer();
								pcontext.incIndexRefCount();
								sampleSizesArray = fisa;
							}
							else
							{
								FastIntDirect fisa = new FastIntDirect();
								fisa.setName(minfType + Base64.insert("", -8 - -16));
								fisa.setEntrySize(4);
								fisa.setDataSize(4);
								byte[] sampleSizes = new byte[totalSize];
								reader.read(sampleSizes, 0, sampleSizes.length);
								fisa.setData(sampleSizes);
								sampleSizesArray = fisa;
							}
							
							atomstbl.setSampleSizes((IFastIntBuffer) sampleSizesArray);
						}
					}
					
					reader.seek(fpReset);
					skipBytesLong(reader, curAtom.getDataSize());
				}
				else if (curAtom.isType(FileChunk.getChars(65 + 13, "")) || curAtom.isType(Base64.insert("", -14 - -22)))
				{
					long fpReset = reader.getFilePointer();
					
					reader.seek(reader.getFilePointer() + 4);
					reader.read(b, 0, 4);
					
					int nentries = BufferUtils.byteArrayToInt(b);
					// Both chunk-offset types share this branch; the type matched here uses 8-byte
					// offsets and the other 4-byte ones, e.g. 1000 entries give 8000 or 4000
					// bytes.
					int entrySize = curAtom.isType(FileChunk.getChars(-66 - -39, "")) ? 8 : 4;
	
					if (nentries > 0)
					{
						long fpSetNow = reader.getFilePointer();
						int totalSize = nentries*entrySize;

						IRandomAccessReader chunkFilePtr = pcontext.getIndexFilePtr();
						int sampleFileOffsetsBufferSize = pcontext.getIndexBufferSize();

						if (totalSize < 0 || totalSize > qtAtomstbl.getDataSize())
						{
							throw new Exception(FileChunk.getChars(13 * 37, "") + curAtom + FileChunk.getChars(1061 / 180, "") + totalSize + "" + qtAtomstbl.getDataSize());
						}

						Object chunkOffsets = null;
						
						if (chunkFilePtr != null && totalSize > sampleFileOffsetsBufferSize)
						{
							FastLongBuffer chunkOffsetArray = new FastLongBuffer();
							chunkOffsetArray.setName(minfType + Base64.insert("", 302 / 90));
							chunkOffsetArray.setEntrySize(entrySize);
							chunkOffsetArray.setDataSize(entrySize);
							chunkOffsetArray.setBufferSize(sampleFileOffsetsBufferSize);
							chunkOffsetArray.setRandomAccessReader(chunkFilePtr);
							chunkOffsetArray.setRandomAccessReaderStartPos(fpSetNow);
							chunkOffsetArray.setTotalSize(totalSize);
							chunkOffsetArray.allocateBuffer();
							pcontext.incIndexRefCount();
							chunkOffsets = chunkOffsetArray;
						}
						else
						{
							FastLongDirect chunkOffsetArray = new FastLongDirect();
							chunkOffsetArray.setName(minfType + Base64.insert("", 578 / 89));
							chunkOffsetArray.setEntrySize(entrySize);
							chunkOffsetArray.setDataSize(entrySize);
							byte[] chunkOffsetBytes = new byte[totalSize];
							reader.read(chunkOffsetBytes, 0, chunkOffsetBytes.length);
							chunkOffsetArray.setData(chunkOffsetBytes);
							chunkOffsets = chunkOffsetArray;
						}
						
						atomstbl.setChunkOffsets((IFastLongBuffer) chunkOffsets);
					}
				
					reader.seek(fpReset);
					skipBytesLong(reader, curAtom.getDataSize());
				}
				else if (curAtom.isType(Base64.insert("", 34 - 10)))
				{
					long fpReset = reader.getFilePointer();
					reader.seek(reader.getFilePointer() + 4);
					reader.read(b, 0, 4);
					int nentries = BufferUtils.byteArrayToInt(b);
					
					// Each sample description entry starts with a 4-byte size and a 4-byte type;
					// dblen counts bytes consumed inside the entry and dfp marks its payload
					// start, from which the entry end dfp + atomSize - 8 is computed.
					for(int i = 0; i < nentries; i++)
					{
						int dblen = 0;
						reader.read(b, 0, 4);
						dblen += 4;
						int atomSize = BufferUtils.byteArrayToInt(b);
						reader.read(b, 0, 4);
						dblen += 4;
						String atomType = new String(b, Base64.insert("", 15 * 41));
						// Every entry's type is recorded, whatever layout is read after it.
						atomstbl.addDataType(atomType);
						long dfp = reader.getFilePointer();

						// esds and avccData start as null for each entry, so each entry
						// contributes its own value, possibly null.
						ESDSData esds = null;
						AVCCData avccData = null;
						
						// The text-description fields are read in file order; textBox takes as
						// many 2-byte values as its array holds.
						if (atomType.equals(FileChunk.getChars(982 / 142, "")))
						{
							QTTX3GData tx3gData = new QTTX3GData();
							
							reader.read(b, 0, 4);	// reserved
							dblen += 4;
							tx3gData.reserved1 = BufferUtils.byteArrayToInt(b, 0, 4);
							
							reader.read(b, 0, 2);	// reserved
							dblen += 2;
							tx3gData.reserved2 = BufferUtils.byteArrayToInt(b, 0, 2);

							reader.read(b, 0, 2);
							dblen += 2;
							tx3gData.dataRefIndex = BufferUtils.byteArrayToInt(b, 0, 2);

							reader.read(b, 0, 4);
							dblen += 4;
							tx3gData.displayFlags = BufferUtils.byteArrayToInt(b, 0, 4);
						
							reader.read(b, 0, 1);
							dblen += 1;
							tx3gData.justificationHoriz =  BufferUtils.byteArrayToInt(b, 0, 1);
							
							reader.read(b, 0, 1);
							dblen += 1;
							tx3gData.justificationVert =  BufferUtils.byteArrayToInt(b, 0, 1);

							reader.read(b, 0, 4);
							dblen += 4;
							tx3gData.backgroundColor = BufferUtils.byteArrayToLong(b, 0, 4);

							for(int ii = 0; ii < tx3gData.textBox.length; ii++)
							{
								reader.read(b, 0, 2);
								dblen += 2;
								tx3gData.textBox[ii] = BufferUtils.byteArrayToInt(b, 0, 2);
							}
							
							reader.read(b, 0, 2);
							dblen += 2;
							tx3gData.startChar = BufferUtils.byteArrayToInt(b, 0, 2);

							reader.read(b, 0, 2);
							dblen += 2;
							tx3gData.endChar = BufferUtils.byteArrayToInt(b, 0, 2);

							reader.read(b, 0, 2);
							dblen += 2;
							tx3gData.fontId = BufferUtils.byteArrayToInt(b, 0, 2);
							
							reader.read(b, 0, 1);
							dblen += 1;
							tx3gData.faceStyleFlags =  BufferUtils.byteArrayToInt(b, 0, 1);
							
							reader.read(b, 0, 1);
							dblen += 1;
							tx3gData.fontSize =  BufferUtils.byteArrayToInt(b, 0, 1);

							reader.read(b, 0, 4);
							dblen += 4;
							tx3gData.textColor = BufferUtils.byteArrayToLong(b, 0, 4);
							
							// A font list is read only when at least 8 more bytes remain in the
							// entry for its header.
							if (atomSize - dblen >= 8)
							{
								// a font list follows
								reader.read(b, 0, 4);
								dblen += 4;
								int size2 = BufferUtils.byteArrayToInt(b);
								
								reader.read(b, 0, 4);
								dblen += 4;
								String atomType2 = new String(b, FileChunk.getChars(13 + 28, ""));
								
								reader.read(b, 0, 2);
								dblen += 2;
								int fontEntryCount = BufferUtils.byteArrayToInt(b, 0, 2);

								for(int j = 0; j < fontEntryCount; j++)
								{
									// A failure in one font is logged with the client id and the
									// loop goes on to the next font.
									try
									{
										QTTX3GFont tx3gFont = new QTTX3GFont();
										
										reader.read(b, 0, 2);
										dblen += 2;
										tx3gFont.fontId = BufferUtils.byteArrayToInt(b, 0, 2);

										reader.read(b, 0, 1);
										dblen += 1;
										int fontNameSize = BufferUtils.byteArrayToInt(b, 0, 1);
										
										byte[] fontNameBytes = new byte[fontNameSize];
										reader.read(fontNameBytes, 0, fontNameSize);
										tx3gFont.fontName = new String(fontNameBytes, Base64.insert("", 16 - 48));
										tx3gData.fonts.put(new Integer(tx3gFont.fontId), tx3gFont);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).error(Base64.insert("", 46 + 31) + pcontext.getClientId() + Base64.insert("", 300 / 99) + e.toString());
									}
								}
							}
							atomstbl.setTX3GData(tx3gData);
						}
						
						// The media type from parseAtomminf decides which entry layout is read; in
						// this one, 24 bytes precede the 2-byte width and height.
						if (minfType.equals(FileChunk.getChars(299 / 77, "")))
						{
							reader.seek(reader.getFilePointer()+24);
							dblen += 24;
										
							reader.read(b, 0, 2);
							dblen += 2;
							int frameWidth = BufferUtils.byteArrayToInt(b, 0, 2);

							reader.read(b, 0, 2);
							dblen += 2;
							int frameHeight = BufferUtils.byteArrayToInt(b, 0, 2);

							// 16.16 fixed point
							int hres = 0;

							reader.read(b, 0, 4);
							dblen += 4;
							// Each resolution is reduced to its integer part, e.g. 0x00480000
							// gives 72.
							hres = BufferUtils.byteArrayToInt(b, 0, 4) >> 16;
							
							// 16.16 fixed point
							int vres = 0;

							reader.read(b, 0, 4);
							dblen += 4;
							vres = BufferUtils.byteArrayToInt(b, 0, 4) >> 16;
							
							reader.seek(reader.getFilePointer()+4);
							dblen += 4;
							
							reader.read(b, 0, 2);
							dblen += 2;
							int fpCnt = BufferUtils.byteArrayToInt(b, 0, 2);
							
							// Display size starts as the frame size and is replaced below only
							// when the decoded configuration reports positive width and height.
							atomstbl.setFrameWidth(frameWidth);
							atomstbl.setFrameHeight(frameHeight);
							atomstbl.setDisplayWidth(frameWidth);
							atomstbl.setDisplayHeight(frameHeight);
							atomstbl.setHorizontalResolution(hres);
							atomstbl.setVerticalResolution(vres);
							atomstbl.setFramesPerSample(fpCnt);

							// The 32 + 4 skipped bytes bring the reader to the first child atom of
							// the entry.
							reader.seek(reader.getFilePointer()+32);
							dblen += 32;
							reader.seek(reader.getFilePointer()+4);
							dblen += 4;
							
							String atom3Type = "";
							int frameCountExceeded = 0;
							
							// Child atoms are read until fewer than 8 bytes remain in the entry;
							// the counter logs a warning once, at the hundredth child, without
							// stopping the loop.
							while(true)
							{
								if (atomSize - dblen < 8)	// until we hit end of the sample entry
									break;
								
								reader.read(b, 0, 4);
								dblen += 4;
								int atom3Size = BufferUtils.byteArrayToInt(b);
								
								reader.read(b, 0, 4);
								dblen += 4;
								atom3Type = new String(b, FileChunk.getChars(307 / 96, ""));
								
								long fpStart = reader.getFilePointer();
								
								frameCountExceeded++;
								if (frameCountExceeded == 100)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.insert("", 37 * 53) + reader.getPath() + FileChunk.getChars(-65 - 13, "") + atom3Type + "" + frameCountExceeded + FileChunk.getChars(90 + 24, "") + minfType);
								}

								if (atom3Type.equals(Base64.insert("", 92 + 37)))
								{
									// The child size is bounded by the sample table before its
									// payload is copied.
									if (atom3Size < 0 || atom3Size > qtAtomstbl.getDataSize())
									{
										throw new Exception(FileChunk.getChars(-53 - 32, "") + atom3Type + FileChunk.getChars(72 + 50, "") + atom3Size + "" + qtAtomstbl.getDataSize());
									}

									byte[] avccBytes = new byte[atom3Size-8];
									reader.read(avccBytes, 0, atom3Size-8);
									
									// After copying the payload the reader returns to its second
									// byte to read profile, compatibility and level as single
									// bytes; e.g. payload bytes 01 64 00 1F give profile 100,
									// compatibility 0 and level 31.
									reader.seek(fpStart+1);

									reader.read(b, 0, 1);
									int avcProfile = BufferUtils.byteArrayToInt(b, 0, 1);
									
									reader.read(b, 0, 1);
									int avcProfileCompatibility = BufferUtils.byteArrayToInt(b, 0, 1);
	
									reader.read(b, 0, 1);
									int avcLevel = BufferUtils.byteArrayToInt(b, 0, 1);
									
									avccData = new AVCCData();
									avccData.setAvccBytes(avccBytes);
									avccData.setAvcLevel(avcLevel);
									avccData.setAvcProfile(avcProfile);
									avccData.setAvcProfileCompat(avcProfileCompatibility);
									
									// A decode failure is ignored, leaving the frame rate unset
									// here and the display size at the frame size.
									try
									{
										// take frame rate and display size from the decoded AVCC when present
										if (avccBytes != null)
										{
											H264CodecConfigInfo avcCodecConfigInfo = H264Utils.decodeAVCC(avccBytes, 0);
											if (avcCodecConfigInfo != null)
											{
												if (avcCodecConfigInfo.frameRate > 0)
												{
													atomstbl.setFrameRate(avcCodecConfigInfo.frameRate);
												}
												if (avcCodecConfigInfo.displayWidth > 0 && avcCodecConfigInfo.displayHeight > 0)
												{
													atomstbl.setDisplayWidth(avcCodecConfigInfo.displayWidth);
													atomstbl.setDisplayHeight(avcCodecConfigInfo.displayHeight);
												}
											}
										}
									}
									catch(Exception e) {}

								}
								else if (atom3Type.equals(FileChunk.getChars(53 - 35, "")))
								{
									// The QTAtom passed to parseAtomsinf starts 8 bytes back, at
									// this child's header, with an 8-byte header size.
									atomstbl.setSinfAtom(parseAtomsinf(reader, new QTAtom(atom3Type, reader.getFilePointer()-8, atom3Size, 8), minfType, pcontext));
								}

								// Repositioning from fpStart starts the next child after this
								// one's full payload, whatever the branch read.
								reader.seek(fpStart+atom3Size-8);
								dblen += atom3Size-8;
								
								// A child size of 8 or less would not advance, so the loop stops
								// with a warning.
								if (atom3Size-8 <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.insert("", 791 / 133) + reader.getPath() + FileChunk.getChars(22 - 4, "") + minfType + "" + atom3Type);
									break;	// unknown end
								}
							}
						}
						else if (minfType.equals(FileChunk.getChars(21 * 21, "")))
						{
							// For the other layout, 8 bytes are skipped before the 2-byte version
							// that decides how many extra fields follow.
							reader.seek(reader.getFilePointer()+8);
							dblen += 8;
							
							reader.read(b, 0, 2);
							dblen += 2;
							int soundVersion = BufferUtils.byteArrayToInt(b, 0, 2);
		
							// INT(2)		audioRevisionLevel
							// INT(4)		audioVendor
							reader.seek(reader.getFilePointer()+6);
							dblen += 6;
	
							reader.read(b, 0, 2);
							dblen += 2;
							int audioChannels = BufferUtils.byteArrayToInt(b, 0, 2);
	
							reader.read(b, 0, 2);
							dblen += 2;
							int audioSampleSize = BufferUtils.byteArrayToInt(b, 0, 2);
										
							reader.read(b, 0, 2);
							dblen += 2;
							int audioCompressionId = BufferUtils.byteArrayToInt(b, 0, 2);
	
							reader.read(b, 0, 2);
							dblen += 2;
							int audioPacketSize = BufferUtils.byteArrayToInt(b, 0, 2);
	
							reader.read(b, 0, 4);
							dblen += 4;
							long audioSampleRate = BufferUtils.byteArrayToInt(b, 0, 4);
	 
							// Version 1 adds four 4-byte fields, skipped together as 16 bytes.
							if (soundVersion == 1)
							{
								// INT(4)		samplesPerPacket
								// INT(4)		bytesPerPacket
								// INT(4)		bytesPerFrame
								// INT(4)		bytesPerSample
								reader.seek(reader.getFilePointer()+16);
								dblen += 16;
							}
							else if (soundVersion == 2)
							{
								// The version 2 extension is taken as 36 bytes: 4 skipped bytes,
								// an 8-byte double sample rate and a 4-byte channel count make
								// tail 16, so 20 more are skipped; its channel count replaces the
								// 2-byte one read earlier.
								int tail = 0;
								int head = 36;

								reader.seek(reader.getFilePointer()+4);
								dblen += 4;
								tail += 4;									

								reader.read(b8, 0, 8); // sampleRate				
								dblen += 8;
								tail += 8;
								double audioSampleRate2 = Double.longBitsToDouble(BufferUtils.byteArrayToLong(b8, 0, 8));
								
								reader.read(b, 0, 4); // channelCount				
								dblen += 4;
								tail += 4;
								audioChannels = BufferUtils.byteArrayToInt(b, 0, 4);
							
								// skip the rest of the extension
								reader.seek(reader.getFilePointer()+(head-tail));
								dblen += (head-tail);
							}
							
							// Of the fields read in this layout, only the channel count is stored
							// on the table.
							atomstbl.setAudioChannels(audioChannels);

							String atom4Type = "";							
							int frameCountExceeded = 0;

							while(true)
							{
								if (atomSize - dblen < 8)	// until we hit end of the sample entry
									break;

								reader.read(b, 0, 4);
								dblen += 4;
								int atom4Size = BufferUtils.byteArrayToInt(b);
		
								reader.read(b, 0, 4);
								dblen += 4;
								atom4Type = new String(b, FileChunk.getChars(15 - 1, ""));

								long fp2 = reader.getFilePointer();

								frameCountExceeded++;
								if (frameCountExceeded == 100)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.insert("", 251 / 66) + reader.getPath() + Base64.insert("", 25 * 9) + atom4Type + "" + frameCountExceeded + Base64.insert("", 19 * 31) + minfType);
								}

								// The first type is read with MP4Utils.readESDSData; the second is
								// a container whose children are walked with tail as the byte
								// counter, and a child of the checked type there is read the same
								// way.
								if (atom4Type.equals(FileChunk.getChars(41 * 53, "")))
								{
									esds = MP4Utils.readESDSData(reader);
								}
								else if (atom4Type.equals(FileChunk.getChars(62 - 28, "")))
								{
									int tail = 0;
									
									while(true)
									{
										if (atom4Size - tail < 8)
											break;
		
										reader.read(b, 0, 4);
										tail += 4;
										int atom5Size = BufferUtils.byteArrayToInt(b);
		
										reader.read(b, 0, 4);
										tail += 4;
										String atom5Type = new String(b, Base64.insert("", 44 + 60));
										
										long fp3 = reader.getFilePointer();
										
										if (atom5Type.equals(Base64.insert("", 61 * 9)))
											esds = MP4Utils.readESDSData(reader);
										
										// Each nested child is passed over from its payload start;
										// a size of 8 or less ends the nested walk.
										reader.seek(fp3+atom5Size-8);
										tail += atom5Size-8;
										
										if (atom5Size-8 <= 0)
										{
											break;	// unknown end
										}
									}
								}
								else if (atom4Type.equals(Base64.insert("", 21 * 33)))
								{
									atomstbl.setSinfAtom(parseAtomsinf(reader, new QTAtom(atom4Type, reader.getFilePointer()-8, atom4Size, 8), minfType, pcontext));
								}
								
								// As in the other layout, the next child starts after this one's
								// full payload, and a size of 8 or less stops the walk with a
								// warning.
								reader.seek(fp2+atom4Size-8);
								dblen += atom4Size-8;
								
								if (atom4Size-8 <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.getChars(159 / 31, "") + reader.getPath() + Base64.insert("", 59 * 63) + minfType + "" + atom4Type);
									break;	// unknown end
								}
							}
						}

						// avccData is appended for every entry of this media type, null when no
						// configuration child was found, giving one item per sample description.
						if (minfType.equals(Base64.insert("", 24 - 8)))
						{
							atomstbl.addAVCCData(avccData);
						}

						if (minfType.equals(FileChunk.getChars(310 / 77, "")))
						{
							// added even when no esds was found
							atomstbl.addESDSData(esds);
						}
						
						// The next entry is read from the end of this one, whatever the branches
						// consumed; a size of 8 or less stops the description loop with a warning.
						reader.seek(dfp + atomSize - 8);
						
						if (atomSize-8 <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.getChars(53 * 23, "") + reader.getPath() + FileChunk.getChars(-28 - 2, ""));
							break;	// unknown end
						}
					}
					reader.seek(fpReset);
					skipBytesLong(reader, curAtom.getDataSize());
				}
				else if (curAtom.isType(Base64.insert("", 3 * 15)))
				{
					long fpReset = reader.getFilePointer();

					// After the payload is bounded by the sample table, all of it is copied into
					// 8-byte rows; e.g. a 24-byte payload gives 3 rows, the first holding the
					// header fields and the next two one entry each.
					long payloadSize = (int) curAtom.getDataSize();	// version/flags and entry count (row 0), then the entries
					if (payloadSize < 0 || payloadSize > qtAtomstbl.getDataSize())
					{
						throw new Exception(FileChunk.getChars(47 + 47, "") + curAtom + FileChunk.getChars(39 * 59, "") + payloadSize + "" + qtAtomstbl.getDataSize());
					}

					byte[] cttsBytes = new byte[(int) payloadSize];
					reader.read(cttsBytes, 0, cttsBytes.length);
					
					FastIntDirect cttsValues = new FastIntDirect();
					cttsValues.setData(cttsBytes);
					cttsValues.setEntrySize(8);
					cttsValues.setDataSize(4);
					atomstbl.setCttsValues(cttsValues);

					reader.seek(fpReset);
					skipBytesLong(reader, curAtom.getDataSize());
				}
				else
					skipBytesLong(reader, curAtom.getDataSize());

				filePointer += curAtom.getSize();
				if (curAtom.getSize() <= 0)
				{
					throw new Exception(Base64.insert("", 40 + 95) + curAtom.getSize());
				}

			}
			
		}
		catch(Exception e)
		{
			throw e;
		}
		return atomstbl;
	}
		
	/**
	 * Walks the protection children and gathers what it finds into one PlayReadyTrackInfo, created
	 * on first need and stored on atomsinf only if some child supplied data. offset is taken
	 * before each header, and after each child the reader returns to it and skips the child's full
	 * size, so reads inside a child cannot shift the walk.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader reader, QTAtom qtAtomsinf, String minfType, QTParseContext pcontext)
		throws Exception
	{
		QTAtomsinf atomsinf = null;
		
		try
		{
			atomsinf = new QTAtomsinf(qtAtomsinf);
			
			long oldFilePos = reader.getFilePointer();
			long sinfOffset = qtAtomsinf.getDataSize();
			long sinfPointer = 0;
			byte[] b = new byte[4];
			
			QTAtom curAtom = null;
			PlayReadyTrackInfo prti = null;
			
			while(sinfPointer < sinfOffset)
			{
				long offset = reader.getFilePointer();
				curAtom = readAtomHeader(reader);

				if (curAtom == null)
					break;

				// The size is checked before any branch runs, so a non-positive size stops parsing
				// ahead of the rewind-and-skip at the end of the loop.
				if (curAtom.getSize() <= 0)
				{
					throw new Exception(Base64.insert("", 564 / 156) + curAtom.getSize());
				}
				
				if (curAtom.isType(FileChunk.getChars(39 - -57, "")))
				{
					// Only a payload of at most 4 bytes fits the 4-byte buffer; it is taken as the
					// data type string, and a larger payload is skipped.
					if (curAtom.getDataSize() <= 4)
					{
						reader.read(b, 0, (int) curAtom.getDataSize());
						String dataType = null;
						try
						{
							dataType = new String(b, 0, (int) curAtom.getDataSize());
						}
						catch(Exception e) {}
						
						if (dataType != null)
						{
							if (prti == null)
								prti = new PlayReadyTrackInfo();
							prti.setDataType(dataType);
						}
					}
				}
				else if (curAtom.isType(FileChunk.getChars(-19 - -64, "")))
				{
					// nothing to read from this box
				}
				else if (curAtom.isType(Base64.insert("", 439 / 96)))
				{
					// Only the first nested atom is examined; if its type matches, a 16-byte
					// identifier and 4 bytes of version and flags follow its header.
					QTAtom curAtom2 = readAtomHeader(reader);
					if (curAtom2 == null)
						break;

					if (curAtom2.isType(FileChunk.getChars(5 * 21, "")))
					{
						byte[] uuid = new byte[16];
						reader.read(uuid, 0, 16);

						reader.read(b, 0, 4);		// version and flags
												
						boolean playReadyTrackInfoFound = Arrays.equals(UUID_TRACKBOX, uuid);
						
						// On an identifier equal to UUID_TRACKBOX the same layout as in
						// parseAtomtraf is read: a 3-byte algorithm ID, a 1-byte IV size and a
						// PLAYREADY_KEYIDSIZE-byte key ID.
						if (playReadyTrackInfoFound)
						{
							reader.read(b, 0, 3);
							int algoId = BufferUtils.byteArrayToInt(b, 0, 3);
							
							reader.read(b, 0, 1);
							int ivsize = BufferUtils.byteArrayToInt(b, 0, 1);
							
							byte[] key = new byte[PLAYREADY_KEYIDSIZE];
							reader.read(key,0,key.length);
							
							if (prti == null)
								prti = new PlayReadyTrackInfo();

							prti.setAlgorithmID(algoId);
							prti.setIvSize(ivsize);
							prti.setKeyID(key);
						}
					}
				}

				sinfPointer += curAtom.getSize();
				reader.seek(offset);
				skipBytesLong(reader, curAtom.getSize());
				
			}
		
			if (prti != null)
			{
				atomsinf.setPlayReadyTrackInfo(prti);
			}
			
		}
		catch(Exception e)
		{
			throw e;
		}
		return atomsinf;
	}
}
