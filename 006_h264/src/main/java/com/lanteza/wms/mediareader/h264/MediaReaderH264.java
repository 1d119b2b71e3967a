/*
 * Serves one MP4/QuickTime-style media file to a stream. open() parses the moov atom tree through
 * QTUtils, builds an H264Cursor that walks the video (type 9), audio (type 8) and data (types 15
 * and 18) samples of the chosen tracks, and readMetadata() turns the tracks into one serialized
 * AMF metadata message. Seeking repositions that cursor per track, and the writePackets variants
 * then fetch each sample's bytes through asynchronous read-ahead requests and emit them either as
 * RTMP chunks on an OutputStream or as AMFPacket objects, inserting FLV-style prefix bytes and
 * codec configuration messages whenever a sample description changes. The expected order is
 * setProperties and setMediaReaderItem, init, open, then seek and write calls, then close; every
 * sample loop holds the shared lock, which init replaces with the stream object.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayWriteControl;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;

/**
 * Acts both as the media reader and as its own data-sample-to-AMF converter, because
 * dataDataToAMFHandler starts out as this instance and is handed to every new read-ahead request.
 */
public class MediaReaderH264 implements IMediaReader,IQTDataDataToAMF
{
	/**
	 * init reads the file extension from this item, so setMediaReaderItem must be called before
	 * init or init fails with a null dereference.
	 */
	protected MediaReaderItem mediaReaderItem = null;
	
	protected IMediaStream stream = null;
	/**
	 * Monitor held by every sample-writing loop; init swaps it for the stream object when a stream
	 * is given, so these loops and anything else locking the stream use one monitor.
	 */
	protected Object lock = new Object();
	/**
	 * init lower-cases this value and copies it into mediaReaderExt.
	 */
	protected String mediaReaderType = Base64.insert("", 21 - -64);
	protected String mediaReaderExt = FileChunk.getChars(47 - 11, "");

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = FileChunk.getChars(-61 - 20, "");

	protected QTMediaContainer container = null;
	/**
	 * Playback cursor: the write loops read the current sample's type, time, size and key-frame
	 * flag from it and then advance it, so its position is the stream's play position.
	 */
	protected H264Cursor cursor = null;
	protected int cursorType = H264Cursor.CURSORTYPE_MILLIS;
	/**
	 * Separate cursor used only to plan read-ahead requests, so planning never moves the playback
	 * cursor; it is created lazily on the first request.
	 */
	protected H264Cursor cursorReadAhead = null;
	/**
	 * Request that served the most recent packet; a lookup that misses it drops it, and recycles
	 * it into readAheadCache when cacheReadAhead is on.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	/**
	 * Prefetched request covering the samples after currReadAhead; it is started once a served
	 * packet is marked as past the trigger and becomes current on the next miss.
	 */
	protected H264ReadAheadRequest nextReadAhead = null;
	/**
	 * When true, finished requests are kept in readAheadCache and cleared for reuse instead of
	 * being rebuilt.
	 */
	protected boolean cacheReadAhead = false;
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();

	/**
	 * Byte budget per read-ahead request; planning keeps adding samples until the running total
	 * exceeds it, so a request always holds at least one sample.
	 */
	protected int readAheadSize = 65536;
	/**
	 * Passed to each request, which decides from it which packets count as past the trigger and
	 * therefore start the next prefetch.
	 */
	protected int readAheadTrigger = readAheadSize/2;
	/**
	 * Buffer size given to the index parser and, when bufferSeekIO is on, to the buffered wrapper
	 * used during parsing.
	 */
	protected int indexBufferSize = 16384;
	/**
	 * Selects whether the two primary size keys in the metadata carry display or coded frame
	 * dimensions; both pairs are also written under their own keys.
	 */
	protected boolean useDisplaySize = true;
	/**
	 * Reader for sample payloads, used by read-ahead requests and by the metadata scan; it stays
	 * open while the reader is open.
	 */
	protected IRandomAccessReader videoFileStream = null;

	/**
	 * Reader for the atom index; open() closes and nulls it when parsing leaves no outstanding
	 * index references, and the next open() creates a fresh one.
	 */
	protected IRandomAccessReader metaFileStream = null;

	/**
	 * Holds one ByteBuffer with the serialized metadata message after a successful open, null when
	 * closed.
	 */
	protected List metaData = null;
	/**
	 * Duration in milliseconds; -1 means not known yet, which makes getDuration parse the file
	 * itself.
	 */
	protected long duration = -1;

	/**
	 * File length recorded by open and reset by close; getLength does not read it and asks
	 * videoFileStream instead.
	 */
	protected long length = 0;

	/**
	 * Sample counts copied from the cursor on open and reset to -1 by close; videoSampleCount lets
	 * writePackets recognise the last video sample.
	 */
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;

	/**
	 * Scratch buffer for chunk header bytes and the per-message prefix bytes; checkWorkBuffer
	 * grows it to the chunk size before each write pass.
	 */
	protected byte[] chunkWorkBuffer = null;
	/**
	 * Per-sample header values shared by the write paths: slot 0 holds the message type, slot 1
	 * the payload size, slot 2 the 32-bit timestamp and slot 3 the first FLV payload byte.
	 */
	protected int[] chunkHeaderValues = null;

	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	/**
	 * One-shot flag set by startPlayback and cleared by the next writeGeneratedKeyFrame, so the
	 * seek command pair is written at most once per playback start.
	 */
	protected boolean doSendEnhanceSeek = false;
	protected boolean errorReported = false;

	/**
	 * First payload byte of every audio message and the count of prefix bytes before audio data;
	 * 0xAF with 2 bytes is the FLV AAC layout, and readMetadata may switch to 0x2F with 1 byte.
	 */
	protected int audioType = 0xaf;
	protected int audioExtraSize = 2;
	protected String randomAccessReaderClass = FileChunk.getChars(-46 - -40, "");
	protected IApplicationInstance appInstance = null;

	/**
	 * FLV codec ids: 7 is AVC video and 10 is AAC audio; readMetadata sets audioCodec to 2 when it
	 * switches to the one-byte audio layout.
	 */
	protected int videoCodec = 7;
	protected int audioCodec = 10;

	/**
	 * Passed to the parse context to choose whether audio and video tracks are parsed at all.
	 */
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;

	/**
	 * Pick which video, audio and data track open() and readMetadata use; they take effect only on
	 * the next open().
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = 0;
	/**
	 * Character set used by dataDataToAMF to decode text samples.
	 */
	protected String trackDataCharSet = FileChunk.getChars(62 + 63, "");

	/**
	 * Sample index of the data sample whose metadata readMetadata merged into the generated
	 * message; all write paths skip that sample so it is not sent twice.
	 */
	protected long onMetadataSample = -1;

	/**
	 * When true, index parsing reads through a ScheduledRandomAccessReaderWrapper instead of
	 * straight from metaFileStream.
	 */
	protected boolean bufferSeekIO = false;
	/**
	 * Converter handed to new read-ahead requests for data-track samples.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;

	static long staticValue = -1L;

	public MediaReaderH264()
	{
		// Five slots are allocated; this class reads and writes only the first four.
		this.chunkHeaderValues = new int[5];
	}

	/**
	 * Reads tuning overrides from the properties, keeping each current value as the default when a
	 * key is absent.
	 */
	public void setProperties(WMSProperties properties)
	{
		readAheadSize = properties.getPropertyInt(Base64.insert("", 42 - 27), readAheadSize);
		// The trigger is recomputed from the new size before its own override, so a size of 131072
		// with no trigger key gives a trigger of 65536.
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = properties.getPropertyInt(FileChunk.getChars(104 + 65, ""), readAheadTrigger);
		indexBufferSize = properties.getPropertyInt(FileChunk.getChars(45 * 13, ""), indexBufferSize);
		cacheReadAhead = properties.getPropertyBoolean(FileChunk.getChars(43 * 29, ""), cacheReadAhead);
		randomAccessReaderClass = properties.getPropertyStr(Base64.insert("", 57 * 21), randomAccessReaderClass);
		useDisplaySize = properties.getPropertyBoolean(Base64.insert("", 15 * 21), useDisplaySize);
		// Two keys feed the same flag; the second is read with the first result as its default, so
		// it wins only when present.
		bufferSeekIO = properties.getPropertyBoolean(FileChunk.getChars(17 + 57, ""), bufferSeekIO);
		bufferSeekIO = properties.getPropertyBoolean(FileChunk.getChars(39 * 39, ""), bufferSeekIO);

		// Logs the effective read-ahead, trigger, index buffer and reader class values at debug
		// level.
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(-46 - -17, "") + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(22 - 23, "") + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(4 + 11, "") + indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.insert("", 202 / 52) + randomAccessReaderClass);
		}
	}

	@Override
	public void setMediaReaderItem(MediaReaderItem item)
	{
		this.mediaReaderItem = item;
	}

	/**
	 * Stores the context and creates the two file readers; it must run after setMediaReaderItem
	 * and before open, and it does not open the readers.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String rootPath, String mediaFileBasePath)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// A null stream keeps the private lock object; otherwise the stream becomes the monitor
		// for all sample loops.
		lock = this.stream == null ? lock : this.stream;
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;

		this.basePath = rootPath;
		this.mediaName = mediaFileBasePath;
		// Dereferences mediaReaderItem, which is why setMediaReaderItem must come first.
		this.mediaExtension = mediaReaderItem.getFileExtension();
		
		// Index parsing and payload reads use separate readers so seeks on one never move the
		// other's file position.
		metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance,randomAccessReaderClass, rootPath, mediaFileBasePath, mediaExtension, stream);
		videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance,randomAccessReaderClass, rootPath, mediaFileBasePath, mediaExtension, stream);

		appInstance.notifyMediaReaderInit(this, stream);
	}

	@Override
	public void open(String fileName, String fileTypes)
	{
		// Opening runs under the lock so no write loop sees a half-built cursor or container.
		synchronized(lock)
		{
			// A missing meta reader (released after an earlier open) or one still open means
			// earlier state exists, so close() clears it before reopening.
			if (metaFileStream == null || metaFileStream.isOpen())
				close();
			if (metaFileStream == null)
				metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance,randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);

			// Both readers are opened; a failure is logged once and leaves container null, so
			// isOpen() reports false.
			try
			{
				metaFileStream.open();
				videoFileStream.open();
				errorReported = false;
			}
			catch (Exception e)
			{
				// errorReported keeps repeated failures from flooding the log; a successful open
				// resets it.
				if (!errorReported)
				{
					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN,FileChunk.getChars(23 * 29, "")+e.toString(),null,FileChunk.getChars(37 - 28, ""),"",404,this.mediaName);
				}
				errorReported = true;
			}

			// Parsing runs only when the meta reader actually opened.
			if (this.metaFileStream != null && metaFileStream.isOpen())
			{
				try
				{
					length = metaFileStream.length();
	
					// The parse context keeps metaFileStream as the index source for any index
					// data loaded after this first parse.
					QTParseContext parseContext = new QTParseContext();
					parseContext.setClientId(stream.getClientId());
					parseContext.setIndexBufferSize(indexBufferSize);
					parseContext.setParseAudioTrack(openAudioTrack);
					parseContext.setParseVideoTrack(openVideoTrack);
					parseContext.setIndexFilePtr(metaFileStream);

					IRandomAccessReader indexFileStream = metaFileStream;
					// The buffered wrapper exists only for this parse and is closed right after
					// it; metaFileStream itself stays open.
					if (bufferSeekIO)
					{
						indexFileStream = new ScheduledRandomAccessReaderWrapper(stream, metaFileStream, indexBufferSize, indexBufferSize/2);
						indexFileStream.open();
					}
					container = QTUtils.parseQTMediaContainer(indexFileStream, indexFileStream.length(), parseContext);
									
					if (bufferSeekIO)
					{
						indexFileStream.close();
						indexFileStream = null;
					}
	
					if (container != null)
					{
						appInstance.notifyMediaReaderOpen(this, stream);
		
						// Tracks are chosen by the configured indexes; the cursor is built over
						// whichever of the three this returns.
						QTAtomtrak trackVideo = container.getMoovAtom().getVideoTrack(trackIndexVideo);
						QTAtomtrak trackAudio = container.getMoovAtom().getAudioTrack(trackIndexAudio);
						QTAtomtrak trackData = container.getMoovAtom().getDataTrack(trackIndexData);
		
						cursor = new H264Cursor(trackVideo,trackAudio,trackData,cursorType);
						if (cursor != null)
						{
							// Sample counts are cached so close() and the last-frame check do not
							// need the cursor.
							videoSampleCount = cursor.getVideoSampleCount();
							audioSampleCount = cursor.getAudioSampleCount();
							dataSampleCount = cursor.getDataSampleCount();
						}
		
						// readMetadata needs both the container and the cursor, so it runs after
						// they exist.
						readMetadata();
		
						appInstance.notifyMediaReaderExtractMetaData(this, stream);
						// When the parser holds no index references, the meta reader is released
						// now; a later open() re-creates it.
						if (parseContext.getIndexRefCount() <= 0)
						{
							metaFileStream.close();
							metaFileStream = null;
						}
					}
	
					// Parsing without an exception can still yield no container, which is reported
					// once with status 500.
					if (container == null)
					{
						if (!errorReported)
						{
							WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN,FileChunk.getChars(81 + 93, ""),null,FileChunk.getChars(-52 - 61, ""),"",500,this.mediaName);
						}
	
						errorReported = true;
					}
				}
				catch (Exception e)
				{
					if (!errorReported)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN,Base64.insert("", -64 - 10)+e.toString(),null,FileChunk.getChars(17 + 76, ""),"",404,this.mediaName);
					}
	
					errorReported = true;
					container = null;
				}
			}
		}
	}

	@Override
	public boolean isOpen()
	{
		// Open means a parsed container exists; the readers alone do not count.
		return container == null ? false : true;
	}

	@Override
	public void close()
	{
		// Cleared first so isOpen() is false even if closing a reader throws.
		container = null;

		try
		{
			if (videoFileStream != null)
				videoFileStream.close();

			if (metaFileStream != null)
				metaFileStream.close();

			if (cursor != null)
			{
				cursor.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.getChars(1334 / 193, "") + e.toString());
		}

		// Resetting these lets the next open() rebuild metadata and duration from scratch.
		metaData = null;
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		cursor = null;

		length = 0;
		onMetadataSample = -1;

		// Requires init to have stored appInstance.
		appInstance.notifyMediaReaderClose(this, stream);
	}

	/**
	 * Builds the metadata message from the parsed tracks, merges any metadata object embedded at
	 * time 0 in the data track, sets duration in milliseconds, and finally picks the audio prefix
	 * layout.
	 */
	protected void readMetadata()
	{
		if (container == null)
		{
			metaData = null;
			return;
		}

		metaData = new ArrayList();
		AMFDataMixedArray seed = new AMFDataMixedArray();

		QTAtommoov moov = container.getMoovAtom();
		QTAtomtrak trackVideo = moov.getVideoTrack(trackIndexVideo);
		QTAtomstbl stblVideo = trackVideo == null ? null : trackVideo.getMdiaAtom().getMinfAtom().getStblAtom();

		QTAtomtrak trackAudio = moov.getAudioTrack(trackIndexAudio);
		QTAtomstbl stblAudio = trackAudio == null ? null : trackAudio.getMdiaAtom().getMinfAtom().getStblAtom();

		// The embedded-metadata scan moves the playback cursor, so its position is saved here and
		// restored afterwards.
		if (cursor != null && cursor.getDataSampleCount()>0)
		{
			IMediaReaderStreamPosition streampos = getStreamPosition();
			int loopCount = 10;
			for (int i=0; i<loopCount; i++)
			{
				int type = cursor.getCurrentType();
				// Only samples at time 0 are examined; the scan stops at the first later sample,
				// after 10 samples, or at the end.
				if (cursor.getTimeMillis() > 0)
					break;

				// Types 18 and 15 are AMF data messages; other sample types at time 0 are stepped
				// over.
				if (type == 18 || type == 15)
				{
					// Any failure reading or parsing a sample is swallowed, so a malformed sample
					// just counts as having no metadata.
					try
					{
						long pos = cursor.getFileLoc();
						long dataLen = cursor.getSize();
						if (dataLen > 0)
						{
							byte dataBuffer[] = new byte[(int)dataLen];
							int bytesRead = 0;
				
							// Seek and read happen under the reader's monitor so another user
							// cannot move its position between them.
							synchronized(videoFileStream)
							{
								videoFileStream.seek(pos);
								bytesRead = videoFileStream.read(dataBuffer, 0, (int)dataLen);
							}
							
							// A short read is ignored rather than parsed.
							if (bytesRead == dataLen)
							{
								AMFDataList amf = new AMFDataList(dataBuffer);
								
								// The AMF list must start with a string (AMF0 marker 2) followed
								// by at least one more value.
								if (	amf != null
										&& amf.size() > 1
										&& amf.get(0).getType() == 2)
								{
									// A leading string equal to this value is dropped so the name
									// check below sees the next string.
									if (amf.getString(0).equals(Base64.insert("", 1004 / 165)))
									{
										amf.remove(0);
									}
									
									// The name check is case-insensitive, and the payload must be
									// an AMF object (marker 3) or an ECMA array (marker 8); every
									// key is copied into seed.
									if (	amf.size() > 1
											&& amf.get(0).getType() == 2
											&& amf.getString(0).equalsIgnoreCase(Base64.insert("", -55 - 25)))
									{
										int amftype = amf.get(1).getType();
										if (amftype == 3 || amftype == 8)
										{
											if (amftype == 3)
											{
												AMFDataObj obj = (AMFDataObj)amf.get(1);
												Iterator<String> it = obj.getKeys().iterator();
												while(it.hasNext())
												{
													String k = it.next();
													seed.put(k, obj.get(k));
												}
											}
											else if (amftype == 8)
											{
												AMFDataMixedArray obj = (AMFDataMixedArray)amf.get(1);
												Iterator<String> it = obj.getKeys().iterator();
												while(it.hasNext())
												{
													String k = it.next();
													seed.put(k, obj.get(k));
												}
											}
											
											// Recording the sample makes every write path skip it
											// later and ends the scan.
											onMetadataSample = cursor.getSample();
										}
										
									}
								}
							}
						}
					} 
					catch (Exception e) 
					{
					}
				}
				
				if (onMetadataSample >= 0)
					break;

				cursor.moveNextSample();
				if (cursor.isAtEnd())
					break;
			}

			// Restores the saved audio, video and data samples so playback starts where it was
			// before the scan.
			setStreamPosition(streampos);
		}

		
		// One entry per track with timescale, duration, language and one entry per
		// sample-description type.
		AMFDataArray allTracks = new AMFDataArray();
		
		int trackCount = moov.getTrakCount();
		for (int i=0;i<trackCount;i++)
		{
			QTAtomtrak trak = moov.getTrak(i);

			if (trak == null)
				continue;
			
			AMFDataObj obj = new AMFDataObj();
			obj.put(Base64.insert("", 707 / 220), new AMFDataItem( trak.getMdiaAtom().getTimescale()));
			obj.put(FileChunk.getChars(124 - 73, ""), new AMFDataItem( trak.getMdiaAtom().getDuration()));
			String lang = trak.getLanguageStr();
			// An empty language string is replaced by a fixed default.
			if (lang.length()<=0)
				lang = FileChunk.getChars(112 - 7, "");

			obj.put(FileChunk.getChars(55 + 95, ""), new AMFDataItem(lang));
			
			AMFDataArray typeArray = new AMFDataArray();
			Iterator<String> it = trak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes().iterator();
			while (it.hasNext())
			{
				AMFDataObj trackobj = new AMFDataObj();
				String codecStr = it.next();
				trackobj.put(FileChunk.getChars(21 - -34, ""), new AMFDataItem(codecStr));
				// Only for the codec string tested here, and only when the sample table carries
				// TX3G data, are style, text box, flags, colours and fonts added.
				if (codecStr.equals(Base64.insert("", -66 - -44)))
				{
					QTTX3GData tx3gData = trak.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
					if (tx3gData!=null)
					{
						AMFDataObj styleInfo = new AMFDataObj();
						trackobj.put(Base64.insert("", 275 / 57), styleInfo);

						AMFDataObj textBoxInfo = new AMFDataObj();
						trackobj.put(Base64.insert("", 1343 / 224), textBoxInfo);

						trackobj.put(FileChunk.getChars(27 * 13, ""), new AMFDataItem(tx3gData.displayFlags));
						trackobj.put(Base64.insert("", 46 + 94), new AMFDataItem(tx3gData.justificationHoriz));
						trackobj.put(Base64.insert("", 59 - 24), new AMFDataItem(tx3gData.justificationVert));
						trackobj.put(Base64.insert("", 7 * 29), new AMFDataItem(tx3gData.backgroundColor));

						// The four textBox values are written in the order 0, 3, 1, 2 under four
						// separate keys.
						textBoxInfo.put(FileChunk.getChars(35 * 9, ""), new AMFDataItem(tx3gData.textBox[0]));
						textBoxInfo.put(FileChunk.getChars(-58 - 21, ""), new AMFDataItem(tx3gData.textBox[3]));
						textBoxInfo.put(FileChunk.getChars(55 + 69, ""), new AMFDataItem(tx3gData.textBox[1]));
						textBoxInfo.put(Base64.insert("", 55 * 31), new AMFDataItem(tx3gData.textBox[2]));

						styleInfo.put(Base64.insert("", 385 / 92), new AMFDataItem(tx3gData.startChar));
						styleInfo.put(FileChunk.getChars(51 + 90, ""), new AMFDataItem(tx3gData.endChar));
						styleInfo.put(Base64.insert("", 76 - 24), new AMFDataItem(tx3gData.fontId));
						styleInfo.put(Base64.insert("", 19 * 5), new AMFDataItem(tx3gData.faceStyleFlags));
						styleInfo.put(Base64.insert("", 48 + 34), new AMFDataItem(tx3gData.fontSize));
						styleInfo.put(FileChunk.getChars(849 / 191, ""), new AMFDataItem(tx3gData.textColor));

						// Fonts are written as an object keyed by the decimal font id, each
						// mapping to the font name.
						if (tx3gData.fonts.size()>0)
						{
							AMFDataObj fontMap = new AMFDataObj();
							trackobj.put(Base64.insert("", 322 / 65), fontMap);

							Iterator<Integer> kit = tx3gData.fonts.keySet().iterator();
							while(kit.hasNext())
							{
								Integer key = kit.next();
								QTTX3GFont font = tx3gData.fonts.get(key);
								fontMap.put(font.fontId+"", new AMFDataItem(font.fontName));
							}
						}
					}
				}

				typeArray.add(trackobj);
			}
			obj.put(Base64.insert("", 48 - -20), typeArray);
			allTracks.add(obj);
		}
		seed.put(FileChunk.getChars(7 * 23, ""), allTracks);

		// Channel count from the audio sample table plus the audio track timescale.
		if (stblAudio != null)
		{
			seed.put(Base64.insert("", 40 - 57), new AMFDataItem( stblAudio.getAudioChannels()));
			seed.put(FileChunk.getChars(29 * 61, ""), new AMFDataItem( trackAudio.getMdiaAtom().getTimescale()));
		}

		// Frame rate is the video timescale divided by the first time-to-sample duration: 30000 /
		// 1001 gives about 29.97; with no time-to-sample table it stays 0.
		if (stblVideo != null)
		{
			long timescale = trackVideo.getMdiaAtom().getTimescale();
			double frameRate = 0;
			if (stblVideo.getTimeToSample() != null)
				frameRate = (double)timescale / (long)stblVideo.getTimeToSample().get(0,QTAtomstbl.TIMETOSAMPLE_DURATION);
			seed.put(FileChunk.getChars(1014 / 233, ""), new AMFDataItem(frameRate));
		}
		seed.put(Base64.insert("", 11 * 43), new AMFDataItem(2.0));
		if (stblVideo != null)
		{
			AVCCData avc = stblVideo.getAVCCData();
			if (avc != null)
			{
				seed.put(FileChunk.getChars(865 / 179, ""), new AMFDataItem( avc.getAvcLevel()));
				seed.put(Base64.insert("", 1038 / 185), new AMFDataItem( avc.getAvcProfile()));
			}
		}

		// Only the first sample-description type of each track is reported as its codec.
		if (stblAudio != null)
			seed.put(FileChunk.getChars(31 - -47, ""), new AMFDataItem(stblAudio.getDataTypes().get(0)));

		if (stblVideo != null)
			seed.put(FileChunk.getChars(61 + 50, ""), new AMFDataItem(stblVideo.getDataTypes().get(0)));

		if (stblVideo != null)
		{
			// The primary size keys follow useDisplaySize, while the frame and display sizes are
			// also always written under their own keys.
			if (useDisplaySize)
			{
				seed.put(FileChunk.getChars(55 * 63, ""), new AMFDataItem( stblVideo.getDisplayWidth()));
				seed.put(Base64.insert("", 81 - 61), new AMFDataItem( stblVideo.getDisplayHeight()));
			}
			else
			{
				seed.put(FileChunk.getChars(-21 - 7, ""), new AMFDataItem( stblVideo.getFrameWidth()));
				seed.put(FileChunk.getChars(23 + 26, ""), new AMFDataItem( stblVideo.getFrameHeight()));
			}
			seed.put(Base64.insert("", 47 - -49), new AMFDataItem( stblVideo.getFrameWidth()));
			seed.put(FileChunk.getChars(35 * 3, ""), new AMFDataItem( stblVideo.getFrameHeight()));
			seed.put(Base64.insert("", 17 * 21), new AMFDataItem( stblVideo.getDisplayWidth()));
			seed.put(FileChunk.getChars(1255 / 246, ""), new AMFDataItem( stblVideo.getDisplayHeight()));
			
			// The sample table's own frame-rate value is added only when positive.
			double frameRate = stblVideo.getFrameRate();
			if (frameRate > 0)
			{
				seed.put(FileChunk.getChars(51 * 35, ""), new AMFDataItem(frameRate));
			}
		}

		// moov atom offset plus its 8-byte atom header.
		seed.put(Base64.insert("", 17 - -17), new AMFDataItem(container.getMoovAtom().getOffset()+8));
		
		// Track durations are converted to seconds and the longer one wins: audio 441000 / 44100 =
		// 10.0 s and video 300300 / 30000 = 10.01 s give 10.01 s, stored in the duration field as
		// 10010 ms.
		double audioDuration = 0;
		if (trackAudio != null)
		{
			long timescale = trackAudio.getMdiaAtom().getTimescale();
			long duration = trackAudio.getMdiaAtom().getDuration();
			audioDuration = (double)duration/(double)timescale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(999 / 167, "")+audioDuration+""+timescale+""+duration);
		}
		double videoDuration = 0;
		if (trackVideo != null)
		{
			long timescale = trackVideo.getMdiaAtom().getTimescale();
			long duration = trackVideo.getMdiaAtom().getDuration();
			videoDuration = (double)duration/(double)timescale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(31 * 15, "")+videoDuration+""+timescale+""+duration);
		}
		
		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.insert("", 27 + 72)+Math.max(audioDuration, videoDuration));
		
		duration = Math.round(1000.0*Math.max(audioDuration, videoDuration));
				
		seed.put(Base64.insert("", 90 - 22), new AMFDataItem(Math.max(audioDuration, videoDuration)));

		// The message is serialized as a two-item AMF list, a name string followed by the seed
		// array, and wrapped in a ByteBuffer.
		AMFDataList outList = new AMFDataList();
		outList.add(new AMFDataItem(Base64.insert("", 19 + 6)));
		outList.add(seed);
		
		byte[] outBuffer = outList.serialize();

		metaData.add(ByteBuffer.wrap(outBuffer));

		// When the audio codec list contains the first tested type, or contains the second with no
		// ESDS config in sample description 0, audio switches to the one-byte 0x2F prefix and
		// codec id 2; otherwise the AAC defaults stay.
		if (stblAudio != null)
		{
			List codecList = stblAudio.getDataTypes();
			byte[] audioConfig = getAudioCodecConfig(0);
			if (codecList.contains(Base64.insert("", 236 / 47)) || (codecList.contains(FileChunk.getChars(13 * 41, "")) && audioConfig == null))
			{
				audioType = 0x2f;
				audioExtraSize = 1;
				audioCodec = 2;
			}
		}
	}

	/**
	 * Returns the cached duration when known; otherwise parses the file with a temporary reader
	 * just to read the track durations.
	 */
	@Override
	public long getDuration()
	{
		if (duration >= 0)
			return duration;
		
		double audioDuration = 0;
		double videoDuration = 0;
		double fileDuration = 0;

		IRandomAccessReader fs = null;
		try
		{
			// A separate reader keeps this lookup from disturbing the open reader's file
			// positions.
			fs = RandomAccessReaderFactory.createInstance(appInstance,randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			fs.open();
			QTParseContext parseContext = new QTParseContext();
			parseContext.setClientId(stream.getClientId());
			parseContext.setIndexFilePtr(fs);
			QTMediaContainer tempContainer = QTUtils.parseQTMediaContainer(fs, fs.length(), parseContext);

			QTAtomtrak trackVideo = tempContainer.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak trackAudio = tempContainer.getMoovAtom().getAudioTrack(trackIndexAudio);
		
			if (trackAudio != null)
			{
				long timescale = trackAudio.getMdiaAtom().getTimescale();
				long duration = trackAudio.getMdiaAtom().getDuration();
				audioDuration = (double)duration/(double)timescale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(57 * 43, "")+audioDuration+""+timescale+""+duration);
			}
			if (trackVideo != null)
			{
				long timescale = trackVideo.getMdiaAtom().getTimescale();
				long duration = trackVideo.getMdiaAtom().getDuration();
				videoDuration = (double)duration/(double)timescale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.insert("", 25 * 17)+videoDuration+""+timescale+""+duration);
			}
			
			// The longer of audio and video duration in seconds; any failure above leaves it 0, so
			// the method returns 0.
			fileDuration = Math.max(audioDuration, videoDuration);
				
		}
		catch (Exception e) {}
		// The temporary reader is closed whether or not parsing succeeded; close errors are
		// ignored.
		if (fs != null)
		{
			try
			{
				fs.close();
			} catch (Exception e) {}	
		}
		fs = null;
		
		// Seconds to rounded milliseconds, e.g. 12.3456 s becomes 12346.
		fileDuration = 1000.0*fileDuration;
		
		return Math.round(fileDuration);
	}

	/**
	 * Snapshot of the cursor's three track positions; a data track already at its end is recorded
	 * as -1.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		if (container == null)
			return new H264StreamPosition();

		return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.isAtDataEnd() ? -1 : cursor.getDataSample());
	}

	/**
	 * Restores a snapshot from getStreamPosition; the argument must be an H264StreamPosition or
	 * the cast fails.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition)
	{
		if (container == null)
			return;

		H264StreamPosition position = (H264StreamPosition)streamPosition;
		long audioSample = position.getAudioSample();
		long videoSample = position.getVideoSample();
		long dataSample = position.getDataSample();

		// Negative audio or video samples leave that track where it is.
		if (audioSample >= 0)
			cursor.setAudioSample(audioSample);

		if (videoSample >= 0)
			cursor.setVideoSample(videoSample);

		// A negative data sample puts the data track at its end, mirroring getStreamPosition.
		if (dataSample >= 0)
			cursor.setDataSample(dataSample);
		else
			cursor.setDataAtEnd();
	}

	@Override
	public long getLength() 
	{
		// Reports the payload reader's length, 0 when there is no reader.
		return videoFileStream != null ? videoFileStream.length() : 0;
	}

	public String getMediaExtension()
	{
		return this.mediaExtension;
	}

	public List getMetadata()
	{
		return metaData;
	}

	public String getPath()
	{
		return this.basePath;
	}

	/**
	 * Moves all three tracks back to their first sample; nothing happens when not open.
	 */
	public void rewind()
	{
		if (container == null)
			return;

		this.cursor.setAudioSample(0);
		this.cursor.setVideoSample(0);
		this.cursor.setDataSample(0);
	}

	public PlaylistSeekResult seek(long seekTime, int fastSeek)
	{
		// Negative seek times are clamped to 0.
		if (seekTime<=0)
			seekTime = 0;

		return internalSeek(seekTime, fastSeek);
	}

	/**
	 * Converts a time in milliseconds to a sample per track, snaps video to a key frame for
	 * fastSeek modes 1 to 3, realigns audio and data to that key frame, and reports the resulting
	 * positions and timecodes without moving the cursor.
	 */
	protected PlaylistSeekResult internalSeek(long seekTime, int fastSeek)
	{
		PlaylistSeekResult result = new PlaylistSeekResult(seekTime);
		if (container == null)
			return result;

		long asample = -1;
		long vkeysample = -1;
		long vsample = -1;
		long dsample = -1;

		// Each conversion goes milliseconds to track timecode to sample index, so tracks with
		// different timescales land on their own sample for the same time.
		if (this.cursor.containsAudio())
		{
			asample = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(seekTime));
		}

		// The data sample found for the time may start earlier; the loop steps forward up to 10
		// samples until one starts at or after seekTime, e.g. seekTime 5000 with samples at 4800
		// and 5200 picks 5200.
		if (this.cursor.containsData())
		{
			dsample = cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(seekTime));
			if (dsample >= 0)
			{
				int maxMoveCount = 10;
				for(int m=0; m<maxMoveCount; m++)
				{
					long curtc = cursor.dataSampleToTimecode(dsample);
					long curtimemillis = cursor.dataTimecodeToTimeMillis(curtc);
					if (curtimemillis >= seekTime)
					{
						break;
					}
					else if (cursor.getDataSampleValid(dsample+1))
					{
						dsample++;
					}
					else
					{
						// Running out of data samples before reaching seekTime means no data
						// sample is sent, marked by -1.
						dsample = -1;
						break;
					}
				}
			}
		}

		if (this.cursor.containsVideo())
		{
			vsample = cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(seekTime));
			// Only modes 1, 2 and 3 search for a key sample; any other mode leaves vkeysample at
			// -1, so the key-frame branch is skipped.
			switch (fastSeek)
			{
				case 1:
					vkeysample = cursor.videoFindKeySample(vsample, 1);
					break;
				case 2:
					vkeysample = cursor.videoFindKeySample(vsample, 2);
					break;
				case 3:
					vkeysample = cursor.videoFindKeySample(vsample, 3);
					break;
			}
		}

		// With a key sample, audio and data positions are recomputed from the key frame's time so
		// playback from the key frame stays in step.
		if (vkeysample >= 0)
		{
			long vtc = cursor.videoSampleToTimecode(vkeysample);
			long vtcms = cursor.videoTimecodeToTimeMillis(vtc);
			long atc = cursor.audioTimeMillisToTimecode(vtcms);
			long asamp = cursor.audioTimecodeToSample(atc);
			long dtc = cursor.dataTimeMillisToTimecode(vtcms);
			long sdsample = cursor.dataTimecodeToSample(dtc);

			// Same forward walk as above, but bounded by the key frame time.
			if (sdsample >= 0)
			{
				int maxMoveCount = 10;
				for(int m=0; m<maxMoveCount; m++)
				{
					long curtc = cursor.dataSampleToTimecode(sdsample);
					long curtimemillis = cursor.dataTimecodeToTimeMillis(curtc);
					if (curtimemillis >= vtcms)
					{
						break;
					}
					else if (cursor.getDataSampleValid(sdsample+1))
					{
						sdsample++;
					}
					else
					{
						sdsample = -1;
						break;
					}
				}
			}

			long asampleatfs = cursor.audioSampleToTimecode(asamp);
			long asamptcatfs = cursor.audioTimecodeToTimeMillis(asampleatfs);
			// An audio sample starting before the key frame is moved one sample forward when a
			// next sample exists, so audio does not begin earlier than video.
			if (asamptcatfs < vtcms)
			{
				if (cursor.getAudioSampleValid(asamp+1))
				{
					asamp++;
					asampleatfs = cursor.audioSampleToTimecode(asamp);
					asamptcatfs = cursor.audioTimecodeToTimeMillis(asampleatfs);
				}
			}

			// The key-frame-aligned position is kept as the result's video stream position,
			// separate from the exact position set below.
			H264StreamPosition streamPosition = new H264StreamPosition(asamp, vkeysample, sdsample);
			result.setVideoStreamPos(streamPosition);

			// With audio present the reported video timecode is the earlier of key frame and
			// realigned audio; e.g. key frame 4000 ms with audio left at 3990 ms (no next sample)
			// reports 3990.
			if (asample >= 0)
			{
				vtcms = Math.min(asamptcatfs,vtcms);
				result.setResultVideoTimecode(vtcms);
			}
			else
				result.setResultVideoTimecode(vtcms);

			cursor.resetVideoAtEnd();
		}
		else
		{
			// Without a key sample the video stream position is all -1, meaning no
			// key-frame-aligned start.
			H264StreamPosition streamPosition = new H264StreamPosition(-1, -1, -1);
			result.setVideoStreamPos(streamPosition);
		}

		// Result timecode is the earlier start of the exact audio and video samples, e.g. audio
		// 5005 ms and video 4998 ms give 4998; end-of-track flags are reset for each track that
		// has a sample.
		long leastTcInBoth = 0;
		if (asample >= 0 && vsample >= 0)
		{
			long sampleToTimestamp = this.cursor.audioSampleToTimecode(asample);
			long tcInAudio = this.cursor.audioTimecodeToTimeMillis(sampleToTimestamp);
			long sampleToTimestamp2 = this.cursor.videoSampleToTimecode(vsample);
			long tcInVideo = this.cursor.videoTimecodeToTimeMillis(sampleToTimestamp2);
			leastTcInBoth = Math.min(tcInAudio,tcInVideo);
			
			this.cursor.resetAudioAtEnd();
			this.cursor.resetVideoAtEnd();
		}
		else if (vsample >= 0)
		{
			long sampleToTimestamp2 = this.cursor.videoSampleToTimecode(vsample);
			leastTcInBoth = this.cursor.videoTimecodeToTimeMillis(sampleToTimestamp2);
			
			this.cursor.resetVideoAtEnd();
		}
		else if (asample >= 0)
		{
			long sampleToTimestamp = this.cursor.audioSampleToTimecode(asample);
			leastTcInBoth = this.cursor.audioTimecodeToTimeMillis(sampleToTimestamp);
			
			this.cursor.resetAudioAtEnd();
		}
		
		if (dsample >= 0)
			cursor.resetDataAtEnd();
		
		H264StreamPosition streamPosition = new H264StreamPosition(asample, vsample, dsample);
		// The exact sample positions and the earliest timecode are stored together with the search
		// time.
		result.setResults(streamPosition, leastTcInBoth, 8, 1);
		result.setResultTimecode(leastTcInBoth);
		result.setSearchTimecode(seekTime);

		return result;
	}

	/**
	 * Grows the shared work buffer to at least size bytes; it never shrinks, so a 4096-byte buffer
	 * stays 4096 when 128 is asked for later.
	 */
	protected void checkWorkBuffer(int size)
	{
		boolean doRealloc = false;

		if (this.chunkWorkBuffer == null)
			doRealloc = true;
		else if (this.chunkWorkBuffer.length < size)
			doRealloc = true;

		if (doRealloc)
			this.chunkWorkBuffer = new byte[size];
	}

	/**
	 * Arms the per-playback flags; only the enhanced-seek flag is consumed, by
	 * writeGeneratedKeyFrame.
	 */
	public void startPlayback()
	{
		this.doSendVideoTrakInfo = true;
		this.doSendAudioTrakInfo = true;
		this.doSendEnhanceSeek = true;
	}

	/**
	 * A client passing its version test counts as able to take seek command frames; with no client
	 * the answer is false.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;

		return false;
	}

	/**
	 * Prefers the sample description recorded in the read-ahead packet; fetching that packet also
	 * loads the sample's bytes before they are written.
	 */
	protected long getSampleDesc(H264Cursor cursor, long sample, int dataType)
	{
		long sampleDesc = 0;
		H264ReadAheadPacket p = getReadAheadPacket(dataType, sample);
		if (p != null)
			sampleDesc = p.getSampleDesc();
		else
			sampleDesc = cursor.getSampleDesc();

		return sampleDesc;
	}

	
	/**
	 * Writes video samples from the current cursor position up to the seek start sample (seek
	 * target 4) or just the first video sample (any other target), optionally bracketed by seek
	 * command frames; audio and data samples are stepped over.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outSock, AMFObj header, AMFObj headerVideo, AMFObj headerData, PlaylistCursor playCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] outputTypeCounters, FastPlaySettings fastPlaySettings, boolean isFirstWriteQuick)
	{
		int totalBufferSize = 0;

		if (container==null)
			return totalBufferSize;

		int videoPackets = 0;

		// The enhanced-seek flag is read and cleared in one step, so only this call may send the
		// command pair.
		boolean doSendEnhanceSeek = this.doSendEnhanceSeek;
		this.doSendEnhanceSeek = false;
		// With no seek start position this is -1, so with seek target 4 the first advance already
		// satisfies the stop test and only one sample is handled.
		long seekStreamPositionInKeyBoundary = playCursor.getSeekStartStreamPos() == null ? -1 : ((H264StreamPosition)playCursor.getSeekStartStreamPos()).getVideoSample();

		int seekTarget = playCursor.getSeekTarget();
		// The forced video timecode is consumed here and cleared on the play cursor so later
		// writes do not reuse it.
		long forceVideoTC = playCursor.getForceVideoTC();
		playCursor.setForceVideoTC(-1);

		boolean isEnhanceSeekCapable = isEnhancedSeekCapable(stream);

		int chunkSize = playCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);
		// Forward reading direction for the payload reader.
		videoFileStream.setDirecton(1);
		
		boolean isFirstVideoPacket = true;
		
		while(true)
		{
			synchronized(lock)
			{
				if (playCursor.isBreakLoop())
					break;

				// Reaching the end is reported through results and stops the pass.
				if (cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				// The cursor time is truncated to 32 bits and read back unsigned, so timestamps up
				// to 4294967295 ms survive.
				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = this.getFirstByte(cursor);
				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);
				long mlen = 0;
				long timecode = chunkHeaderValues[2]&0xFFFFFFFFL;
				boolean forceHeader = false;

				// Only video samples are written here; every other type falls through to the
				// cursor advance.
				switch (chunkHeaderValues[0])
				{
					case 9:
						if (!stream.isReceiveVideo())
							break;

						// The first frame gets an absolute timestamp from the forced timecode plus
						// the start offset; later frames get a 0 delta.
						forceHeader = playCursor.isSendAbsVideoTC();
						if (forceHeader)
						{
							chunkHeaderValues[2] = (int)(forceVideoTC + playCursor.getStartTCOffset());
							timecode = forceVideoTC;
							playCursor.setSendAbsVideoTC(false);
						}
						else
							chunkHeaderValues[2] = 0;

						playCursor.setLastVideoTC(forceVideoTC);
						playCursor.incVideoPacketCount();

						// A quick first write forces a 0 timestamp.
						if (isFirstWriteQuick)
							chunkHeaderValues[2] = 0;

						if (isFirstVideoPacket)
						{
							isFirstVideoPacket = false;
							if (isEnhanceSeekCapable)
							{
								// 0x57 is the FLV video byte for a command frame with codec 7;
								// command 0 marks the start of the generated frames.
								if (doSendEnhanceSeek)
									totalBufferSize += this.writeEnhancedCmd((byte)0x57, 0, chunkHeaderValues[2], forceHeader, stream, outSock, headerVideo, outputTypeCounters, chunkSize);
							}
						}

						// A new sample description triggers sending the AVC configuration, but
						// only when its bytes differ from the last one sent; after a sequence
						// header is written the frame's own header is no longer forced and its
						// timestamp becomes 0.
						long videoSampleDesc = sampleDesc;
						if (videoSampleDesc != playCursor.getVideoSampleDesc())
						{
							byte[] videoTrakData = getVideoCodecConfig(videoSampleDesc);
							boolean sameConfig = playCursor.compareAndSetVideoCodecConfig(videoTrakData);
							if (!sameConfig)
							{
								int sz = sendVideoTrakData(chunkHeaderValues[2], forceHeader, stream, outSock, headerVideo, playCursor, writeControl, results, outputTypeCounters, isFirstWriteQuick, videoTrakData);
								if (sz > 0)
								{
									forceHeader = false;
									chunkHeaderValues[2] = 0;
								}
							}
							playCursor.setVideoSampleDesc(videoSampleDesc);
						}

						// Writes the frame itself as chunked messages on the video header.
						mlen = this.directOutput(chunkHeaderValues, sample, forceHeader, stream.getSrc(), outSock, headerVideo, this.chunkWorkBuffer, chunkSize, cursor, false);
						totalBufferSize += mlen;

						videoPackets++;
						results.incVideoPackets();
						results.setLastTC(forceVideoTC);

						outputTypeCounters[2] += mlen;
						outputTypeCounters[3]++;
						break;
				}

				// The cursor always advances, including past skipped non-video samples.
				cursor.moveNextSample();

				if (seekTarget == 4)
				{
					if (cursor.getVideoSample() >= seekStreamPositionInKeyBoundary)
						break;
				}
				else if (videoPackets > 0)
					break;
			}
		}

		// The closing command (id 1) is sent only when at least one video frame was handled and
		// the start command was armed.
		if (!isFirstVideoPacket && isEnhanceSeekCapable)
		{
			if (doSendEnhanceSeek)
				totalBufferSize += this.writeEnhancedCmd((byte)0x57, 1, 0, false, stream, outSock, headerVideo, outputTypeCounters, chunkSize);
		}

		results.setTotalSize(totalBufferSize);
		return totalBufferSize;
	}

	/**
	 * Computes the FLV first payload byte: 0x17 for an AVC key frame, 0x27 for an AVC inter frame,
	 * audioType for audio, and 0 for data.
	 */
	public byte getFirstByte(H264Cursor cursor) 
	{
		byte b = 0;
		switch (cursor.getCurrentType())
		{
			case 9:
			{
				boolean isKeyFrame = cursor.isKeyFrame();
				b = (byte)(isKeyFrame?0x17:0x27);

			}
			break;
	
			case 8:
			{
				b = (byte)audioType;
			}
			break;
	
			case 15:
			case 18:
				break;
		}

		return b;
	}

	/**
	 * Writes a 2-byte video message (media byte, command id) through directOutputBuf; without a
	 * client nothing is written and 0 is returned.
	 */
	protected int writeEnhancedCmd(int mediatype, int commandid, int timecode, boolean forceHeader, IMediaStream stream, OutputStream outSock, AMFObj header, long[] outputTypeCounters, int chunkSize)
	{
		int packetSize = 0;
		if (stream.getClient() == null)
			return packetSize;

		// When the output supports write control it is told before and after the message, with 1
		// for a start command and 2 otherwise.
		IFasterByteArrayWriteControl outSockWriteControl = (outSock instanceof IFasterByteArrayWriteControl) ? (IFasterByteArrayWriteControl)outSock : null;

		try
		{
			if (outSockWriteControl != null)
				outSockWriteControl.writeControl(stream.getSrc(), true, commandid == 0 ? 1 : 2, null);

			int[] newHeaderValues = new int[5];
			newHeaderValues[2] = timecode;
			newHeaderValues[0] = 9;
			int sz = 2;
			byte[] buf = new byte[sz];

			buf[0] = (byte)mediatype;
			buf[1] = (byte)(0xFF&commandid);
			newHeaderValues[1] = sz;
			int mlen = directOutputBuf(newHeaderValues, forceHeader, stream.getSrc(), outSock, header, this.chunkWorkBuffer, chunkSize, buf);

			packetSize += mlen;
			outputTypeCounters[2] += mlen;
			outputTypeCounters[3]++;

			if (outSockWriteControl != null)
				outSockWriteControl.writeControl(stream.getSrc(), false, commandid == 0 ? 1 : 2, null);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.getChars(-30 - 59, "")+ e.toString());
		}

		return packetSize;
	}

	/**
	 * For type 9 only, writes a 5-byte AVC key-frame message with packet type 1 and zero
	 * composition time, carrying no picture data; every other type writes nothing and returns 0.
	 * Needs an open container.
	 */
	public int sendZeroLengthPacket(int dataType, int timecode, boolean forceHeader, IMediaStream stream, OutputStream outSock, AMFObj header, PlaylistCursor playCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] outputTypeCounters, boolean isFirstWriteQuick)
	{
		int totalBufferSize = 0;

		switch (dataType)
		{
			case 9:
			{
				Object avcCData = null;

				QTAtommoov moov = container.getMoovAtom();
				if (moov != null)
				{
					QTAtomtrak trackVideo = moov.getVideoTrack(trackIndexVideo);
					if (trackVideo != null)
					{
						QTAtommdia mdia = trackVideo.getMdiaAtom();
						if (mdia != null)
						{
							QTAtomminf minf = mdia.getMinfAtom();
							if (minf != null)
							{
								QTAtomstbl stbl = minf.getStblAtom();
								if (stbl != null)
								{
									long videoSampleDesc = playCursor.getVideoSampleDesc();
									if (videoSampleDesc<0)
										videoSampleDesc = 0;

									AVCCData avcc = stbl.getAVCCData((int)videoSampleDesc);
									if (avcc != null)
									{
										avcCData = avcc.getAvccBytes();
									}

								}
							}
						}
					}
				}

				int chunkSize = playCursor.getWriteControl().getChunkSize();
				checkWorkBuffer(chunkSize);

				byte[] dataOut = new byte[5];
			
				int packetLen = 0;

				int[] newHeaderValues = new int[5];
				newHeaderValues[2] = timecode;
				newHeaderValues[0] = 9;

				// 0x17 key frame, AVC packet type 1 (NAL units), then three zero composition-time
				// bytes.
				dataOut[0] =  (byte)0x17;
				dataOut[1] = (byte)1;
				dataOut[2] = 0;
				dataOut[3] = 0;
				dataOut[4] = 0;

				packetLen = 5;

				newHeaderValues[1] = packetLen;
				int sz = directOutputBuf(newHeaderValues, forceHeader,stream.getSrc(), outSock, header, this.chunkWorkBuffer, chunkSize, dataOut);
				totalBufferSize += sz;
				outputTypeCounters[2] += sz;
				outputTypeCounters[3]++;
			}
			break;
		}

		return totalBufferSize;
	}

	/**
	 * Returns the avcC bytes for the given sample description of the chosen video track, or null
	 * when any atom along the path is missing.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
		byte[] videoTrakData = null;

		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak trackVideo = moov.getVideoTrack(trackIndexVideo);
			if (trackVideo != null)
			{
				QTAtommdia mdia = trackVideo.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						QTAtomstbl stbl = minf.getStblAtom();
						if (stbl != null)
						{
							AVCCData avcc = stbl.getAVCCData((int)sampleDesc);
							if (avcc != null)
							{
								videoTrakData = avcc.getAvccBytes();
							}
						}
					}
				}
			}
		}

		return videoTrakData;
	}

	/**
	 * Wraps the avcC bytes in an AVC sequence-header message and writes it once; null config
	 * writes nothing and returns 0.
	 */
	public int sendVideoTrakData(int timecode, boolean forceHeader, IMediaStream stream, OutputStream outSock, AMFObj header, PlaylistCursor playCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] outputTypeCounters, boolean isFirstWriteQuick, byte[] videoTrakData)
	{
		int totalBufferSize = 0;

		boolean doResend = false;
		int chunkSize = playCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		// Message length is 5 prefix bytes plus the config, so a 40-byte avcC yields a 45-byte
		// message.
		int bufferLen = 5;
		if (videoTrakData != null)
			bufferLen += videoTrakData.length;

		byte[] dataOut = new byte[bufferLen];

		int packetLen = 0;

		int[] newHeaderValues = new int[5];
		newHeaderValues[2] = timecode;
		newHeaderValues[0] = 9;

		if (videoTrakData != null)
		{
			// 0x17 key frame, AVC packet type 0 (sequence header), composition time 0.
			dataOut[0] =  (byte)0x17;
			dataOut[1] = (byte)0;
			dataOut[2] = 0;
			dataOut[3] = 0;
			dataOut[4] = 0;
			packetLen = 5;

			System.arraycopy(videoTrakData, 0, dataOut, packetLen, videoTrakData.length);
			packetLen += videoTrakData.length;

			newHeaderValues[1] = packetLen;
			int sz = 1;
			if (doResend)
				sz = 2;

			for (int i=0; i<sz; i++)
			{
				int mlen = directOutputBuf(newHeaderValues, forceHeader,stream.getSrc(), outSock, header, this.chunkWorkBuffer, chunkSize, dataOut);
				totalBufferSize += mlen;
				outputTypeCounters[2] += mlen;
				outputTypeCounters[3]++;
			}
		}

		return totalBufferSize;
	}

	/**
	 * Returns the ESDS decoder-specific bytes for the given sample description of the chosen audio
	 * track, or null when absent.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		byte[] audioTrakData = null;
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak trackAudio = moov.getAudioTrack(trackIndexAudio);
			if (trackAudio != null)
			{
				QTAtommdia mdia = trackAudio.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						QTAtomstbl stbl = minf.getStblAtom();
						if (stbl != null)
						{
							ESDSData esds = stbl.getESDSData((int)sampleDesc);
							if (esds != null)
							{
								audioTrakData = esds.specData;
							}
						}
					}
				}
			}
		}

		return audioTrakData;
	}

	/**
	 * Writes an AAC sequence-header message (0xAF, packet type 0, config bytes); e.g. a 2-byte
	 * config becomes a 4-byte message. Null config writes nothing.
	 */
	public int sendAudioTrakData(int timecode, boolean forceHeader, IMediaStream stream, OutputStream outSock, AMFObj header, PlaylistCursor playCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] outputTypeCounters, boolean isFirstWriteQuick, byte[] audioTrakData)
	{
		int totalBufferSize = 0;

		if (audioTrakData != null)
		{
			int chunkSize = playCursor.getWriteControl().getChunkSize();
			checkWorkBuffer(chunkSize);

			int[] newHeaderValues = new int[5];
			newHeaderValues[2] = timecode;
			newHeaderValues[0] = 8;
			byte[] buf = new byte[audioTrakData.length+2];

			buf[0] = (byte)0xAF;
			buf[1] = (byte)0;
			System.arraycopy(audioTrakData, 0, buf, 2, audioTrakData.length);
			newHeaderValues[1] = audioTrakData.length+2;
			int mlen = directOutputBuf(newHeaderValues, forceHeader, stream.getSrc(), outSock, header, this.chunkWorkBuffer, chunkSize, buf);
			totalBufferSize += mlen;
			// outputTypeCounters layout used throughout: slots 0 and 1 audio bytes and messages, 2
			// and 3 video, 4 and 5 data, 6 and 7 video frames rejected by the frame filter.
			outputTypeCounters[0] += mlen;
			outputTypeCounters[1]++;
		}

		return totalBufferSize;
	}

	/**
	 * Dispatches on fast-play settings: absent settings or a negative direction use the normal
	 * path, forward fast play uses writePacketsFastPlay.
	 */
	public int writePackets(IMediaStream stream, OutputStream outSock, AMFObj header, AMFObj headerVideo, AMFObj headerData, PlaylistCursor playCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] outputTypeCounters, FastPlaySettings fastPlaySettings, boolean isFirstWriteQuick)
	{
		if (container==null)
			return 0;

		if (fastPlaySettings != null)
		{
			if (fastPlaySettings.getDirection()<0)
				return writePackets(stream, outSock, header, headerVideo, headerData, playCursor, writeControl, results, outputTypeCounters, isFirstWriteQuick);
			return writePacketsFastPlay(stream, outSock, header, headerVideo, headerData, playCursor, writeControl, results, outputTypeCounters, fastPlaySettings, isFirstWriteQuick);
		}

		return writePackets(stream, outSock, header, headerVideo, headerData, playCursor, writeControl, results, outputTypeCounters, isFirstWriteQuick);
	}

	/**
	 * Normal playback pass: writes interleaved audio, video and data samples as chunked messages
	 * with delta timestamps, stopping at the play range end, or when no range is set after the
	 * first video frame or more than 20 samples.
	 */
	public int writePackets(IMediaStream stream, OutputStream outSock, AMFObj header, AMFObj headerVideo, AMFObj headerData, PlaylistCursor playCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] outputTypeCounters, boolean isFirstWriteQuick)
	{
		int totalBufferSize = 0;

		int videoPackets = 0;
		int packetCount = 0;
		// Maximum timecode of the play range; 0 or less means no upper bound.
		long playrangeEndTime = writeControl.getMaxTC();
		videoFileStream.setDirecton(1);

		int chunkSize = playCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);
		
		while(true)
		{
			synchronized(lock)
			{
				if (playCursor.isBreakLoop())
					break;

				if (cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = this.getFirstByte(cursor);
				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);

				long mlen = 0;
				long timecode = chunkHeaderValues[2]&0xFFFFFFFFL;
				boolean forceHeader = false;
				// A sample at or past the range end stops the pass without advancing the cursor,
				// so the next call resumes on it.
				if (playrangeEndTime <= 0 || timecode < playrangeEndTime)
				{
					switch (chunkHeaderValues[0])
					{
						case 8:
							// Audio is dropped when the stream does not receive it or the write
							// control skips or filters it; the cursor still advances.
							if (!stream.isReceiveAudio())
								break;

							if (writeControl.isSkipAudio())
								break;

							if (writeControl.isAudioFilter())
								break;

							// The first audio message after a reset carries an absolute timestamp
							// (sample time plus start offset) with a forced full header; later
							// ones carry the 32-bit delta from the previous audio time, e.g. 1023
							// after 1000 gives 23.
							forceHeader = playCursor.isSendAbsAudioTC();

							if (playCursor.isSendAbsAudioTC())
							{
								chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + playCursor.getStartTCOffset());
								// A negative absolute timestamp skips the sample and keeps the
								// absolute flag set, so the next sample tries again.
								if (chunkHeaderValues[2]<0)
									break;
								playCursor.setSendAbsAudioTC(false);
							}
							else
							{
								chunkHeaderValues[2] = (int)((timecode-playCursor.getLastAudioTC())&0xFFFFFFFFL);
							}

							if (chunkHeaderValues[2] >= 0)
							{
								if (isFirstWriteQuick)
									chunkHeaderValues[2] = 0;

								// A change of audio sample description sends the AAC config only
								// if its bytes differ from the last sent; afterwards the frame
								// gets a 0 delta and no forced header.
								long audioSampleDesc = sampleDesc;
								if (audioSampleDesc != playCursor.getAudioSampleDesc())
								{
									byte[] audioTrakData = getAudioCodecConfig(audioSampleDesc);
									boolean sameConfig = playCursor.compareAndSetAudioCodecConfig(audioTrakData);
									if (!sameConfig)
									{
										int sz = sendAudioTrakData(chunkHeaderValues[2], forceHeader, stream, outSock, header, playCursor, writeControl, results, outputTypeCounters, isFirstWriteQuick, audioTrakData);
										if (sz > 0)
										{
											forceHeader = false;
											chunkHeaderValues[2] = 0;
										}
									}
									playCursor.setAudioSampleDesc(audioSampleDesc);
								}

								playCursor.setLastAudioTC(timecode);
								playCursor.incAudioPacketCount();

								mlen = this.directOutput(chunkHeaderValues, sample, forceHeader, stream.getSrc(), outSock, header, this.chunkWorkBuffer, chunkSize, cursor, false);
								totalBufferSize += mlen;

								results.incAudioPackets();

								outputTypeCounters[0] += mlen;
								outputTypeCounters[1]++;
							}
							break;

						case 9:
							// Video is skipped when not received, except for AVC, where
							// header-only frames still go out.
							if (!stream.isReceiveVideo() && videoCodec != 7)
								break;

							// While waiting for a key frame every non-key frame is dropped; the
							// first key frame ends the wait.
							if (playCursor.isWaitForKeyFrame())
							{
								if (FLVUtils.getFrameType(chunkHeaderValues[3]) == 1)
									playCursor.setWaitForKeyFrame(false);
								else
									break;
							}

							forceHeader = playCursor.isSendAbsVideoTC();

							// A forced video timecode, when set, replaces the sample time for the
							// absolute timestamp and for the stored last video time.
							if (playCursor.isSendAbsVideoTC())
							{
								long forcedTC = playCursor.getForceVideoTC();

								if (forcedTC>=0)
								{
									chunkHeaderValues[2] = (int)(forcedTC + playCursor.getStartTCOffset());
									timecode = forcedTC;
								}
								else
									chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + playCursor.getStartTCOffset());

								if (chunkHeaderValues[2]<0)
									break;

								playCursor.setForceVideoTC(-1);
								playCursor.setSendAbsVideoTC(false);
							}
							else
							{
								// Delta from the previous video time, masked to 32 bits.
								chunkHeaderValues[2] = (int)((timecode-playCursor.getLastVideoTC())&0xFFFFFFFFL);
							}

							// The write control may reject frames by type; rejected frames are
							// only counted in slots 6 and 7.
							boolean isFrameTypeAllowed = writeControl.testVideoFrame(chunkHeaderValues[3]);

							if (chunkHeaderValues[2] >= 0 && isFrameTypeAllowed)
							{
								if (isFirstWriteQuick)
									chunkHeaderValues[2] = 0;

								long videoSampleDesc = sampleDesc;
								if (videoSampleDesc != playCursor.getVideoSampleDesc())
								{												
									byte[] videoTrakData = getVideoCodecConfig(videoSampleDesc);
									boolean sameConfig = playCursor.compareAndSetVideoCodecConfig(videoTrakData);
									if (!sameConfig)
									{
										int sz = sendVideoTrakData(chunkHeaderValues[2], forceHeader, stream, outSock, headerVideo, playCursor, writeControl, results, outputTypeCounters, isFirstWriteQuick, videoTrakData);
										if (sz > 0)
										{
											forceHeader = false;
											chunkHeaderValues[2] = 0;
										}
										totalBufferSize += sz;
									}
									playCursor.setVideoSampleDesc(videoSampleDesc);
								}

								playCursor.setLastVideoTC(timecode);
								playCursor.incVideoPacketCount();

								// client does not receive video: send the frame header without payload
								boolean headerOnly = !stream.isReceiveVideo() && videoCodec == 7;

								mlen = this.directOutput(chunkHeaderValues, sample, forceHeader, stream.getSrc(), outSock, headerVideo, this.chunkWorkBuffer, chunkSize, cursor, headerOnly);
								totalBufferSize += mlen;
								
								videoPackets++;
								results.incVideoPackets();
																
								// The last video sample of the file is followed by a second
								// message for the same sample with an empty payload, keeping just
								// the prefix bytes.
								if (videoSampleCount > 0 && sample == videoSampleCount - 1)
								{
									totalBufferSize += this.directOutput(chunkHeaderValues, sample, forceHeader, stream.getSrc(), outSock, headerVideo, this.chunkWorkBuffer, chunkSize, cursor, true);
									
									results.incVideoPackets();
								}

								
								outputTypeCounters[2] += mlen;
								outputTypeCounters[3]++;
							}
							else if (!isFrameTypeAllowed)
							{
								outputTypeCounters[6] += chunkHeaderValues[1];
								outputTypeCounters[7] ++;
							}
							break;
	
						case 15:
						case 18:
						{
							// The metadata sample already merged by readMetadata is skipped.
							if (onMetadataSample >= 0)
							{
								if (sample == onMetadataSample)
									break;
							}

							// Data messages follow the same absolute-then-delta timestamp rule as
							// audio, tracked by the broadcast timecode.
							forceHeader = playCursor.isSendAbsBroadcastTC();
		
							if (playCursor.isSendAbsBroadcastTC())
							{
								chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + playCursor.getStartTCOffset());
								if (chunkHeaderValues[2]<0)
									break;

								playCursor.setSendAbsBroadcastTC(false);
							}
							else
							{
								chunkHeaderValues[2] = (int)((timecode-playCursor.getLastBroadcastTC())&0xFFFFFFFFL);
							}

							playCursor.setLastBroadcastTC(timecode);
							playCursor.incDataPacketCount();

							if (isFirstWriteQuick)
								chunkHeaderValues[2] = 0;

							mlen = this.directOutput(chunkHeaderValues, sample, forceHeader, stream.getSrc(), outSock, headerData, this.chunkWorkBuffer, chunkSize, cursor, false);

							totalBufferSize += mlen;

							outputTypeCounters[4] += mlen;
							outputTypeCounters[5]++;
							break;								
						}

						default:
							break;
					}

					// Every visited sample counts toward the 20-sample limit, including skipped
					// ones, e.g. an audio-only file advances 21 samples per call with no range.
					results.setLastTC(timecode);
					packetCount++;

					cursor.moveNextSample();
					if (playrangeEndTime == 0)
					{
						if (videoPackets>0 || packetCount>20)
							break;
					}
					else
					{
						if (timecode >= playrangeEndTime)
							break;
					}
				}
				else
				{
					break;
				}
			}
		}

		results.setTotalSize(totalBufferSize);
		return totalBufferSize;
	}

	/**
	 * Fast-play pass: writes key frames only (after an absolute first frame) with timestamps
	 * shrunk by the multiplier, plus data messages, and steps the cursor forward or backward by
	 * direction; audio samples are not written.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream outSock, AMFObj header, AMFObj headerVideo, AMFObj headerData, PlaylistCursor playCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] outputTypeCounters, FastPlaySettings fastPlaySettings, boolean isFirstWriteQuick)
	{
		int totalBufferSize = 0;

		double mult = fastPlaySettings.getMultiplier();
		int direction = fastPlaySettings.getDirection();
		long startFPTC = fastPlaySettings.getStartTC();

		videoFileStream.setDirecton(direction);
		// Backward play disables both frame-type permissions on the play cursor up front.
		if (direction < 0)
		{
			playCursor.setVideoCanDFrame(false);
			playCursor.setVideoCanPFrame(false);
		}

		int chunkSize = playCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		int packetCount = 0;
		boolean hasVideo = false;
		long playrangeEndTime = writeControl.getMaxTC();

		while(true)
		{
			synchronized(lock)
			{
				if (playCursor.isBreakLoop())
					break;

				if (cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = this.getFirstByte(cursor);
				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);
				long mlen = 0;
				long timecode = chunkHeaderValues[2]&0xFFFFFFFFL;
				boolean forceHeader = false;

				// Past the range end the pass stops before handling the sample.
				if (playrangeEndTime > 0 && timecode >= playrangeEndTime)
					break;

				switch (chunkHeaderValues[0])
				{
					case 9:
						int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
						if (playCursor.isWaitForKeyFrame())
						{
							if (frameType == 1)
								playCursor.setWaitForKeyFrame(false);
							else
								break;
						}

						boolean writeVideoFrame = true;
						forceHeader = playCursor.isSendAbsVideoTC();
						boolean sendAbsVideoTC = playCursor.isSendAbsVideoTC();

						// The first frame carries an absolute timestamp and sets the fast-play
						// base timecode.
						if (forceHeader)
						{
							long forcedTC = playCursor.getForceVideoTC();
							if (forcedTC>=0)
							{
								chunkHeaderValues[2] = (int)(forcedTC + playCursor.getStartTCOffset());
								timecode = forcedTC;
							}
							else
								chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + playCursor.getStartTCOffset());

							if (chunkHeaderValues[2]<0)
								break;

							playCursor.setForceVideoTC(-1);
							playCursor.setSendAbsVideoTC(false);

							playCursor.setLastVideoFastTC(timecode);
						}
						else
						{
							// Later frames: the source distance from startFPTC is divided by the
							// multiplier and the time already emitted is subtracted; with
							// startFPTC 10000, base 10000, multiplier 2 and a key frame at 12000,
							// the delta is 1000 - 0 = 1000.
							long currentTC = playCursor.getLastVideoFastTC() - startFPTC;
							long timeAdj = startFPTC - timecode;
							timeAdj = Math.round(Math.abs(timeAdj)/mult);
							long adjustedVideoTimecode = timeAdj - currentTC;

							// Only key frames (frame type 1) are written after the first frame.
							writeVideoFrame = frameType == 1;

							if (writeVideoFrame)
							{
								chunkHeaderValues[2] = (int)(adjustedVideoTimecode&0xFFFFFFFFL);
								playCursor.incLastVideoFastTC(adjustedVideoTimecode);
							}
						}

						if (writeVideoFrame)
						{
							if (isFirstWriteQuick)
								chunkHeaderValues[2] = 0;

							long videoSampleDesc = sampleDesc;
							if (videoSampleDesc != playCursor.getVideoSampleDesc())
							{
								byte[] videoTrakData = getVideoCodecConfig(videoSampleDesc);
								boolean sameConfig = playCursor.compareAndSetVideoCodecConfig(videoTrakData);
								if (!sameConfig)
								{
									int sz = sendVideoTrakData(chunkHeaderValues[2], sendAbsVideoTC, stream, outSock, headerVideo, playCursor, writeControl, results, outputTypeCounters, isFirstWriteQuick, videoTrakData);
									if (sz > 0)
									{
										sendAbsVideoTC = false;
										chunkHeaderValues[2] = 0;
									}
								}
								playCursor.setVideoSampleDesc(videoSampleDesc);
							}

							playCursor.setLastVideoTC(timecode);
							playCursor.incVideoPacketCount();

							// The header is forced only while the absolute flag still holds;
							// sending a config message first clears it.
							mlen = directOutput(chunkHeaderValues, sample, sendAbsVideoTC, stream.getSrc(), outSock, headerVideo, this.chunkWorkBuffer, chunkSize, cursor, false);
							totalBufferSize += mlen;

							hasVideo = true;

							results.incVideoPackets();

							outputTypeCounters[2] += mlen;
							outputTypeCounters[3]++;

							// In forward play the frame-type permissions track what was just
							// written or skipped.
							if (direction>0)
							{
								playCursor.setVideoCanPFrame(true);
								if (frameType == 1)
									playCursor.setVideoCanDFrame(true);
							}
						}
						else
						{
							if (direction>0)
							{
								playCursor.setVideoCanPFrame(false);
								if (frameType == 1)
									playCursor.setVideoCanDFrame(false);
							}
						}
						break;

					case 15:
					case 18:
					{
						if (onMetadataSample >= 0)
						{
							if (sample == onMetadataSample)
								break;
						}

						// Data messages get absolute timestamps adjusted through calcTCAdj and
						// always a forced full header; negative times are skipped.
						long newtimecode = (chunkHeaderValues[2]&0xFFFFFFFFL) + playCursor.getStartTCOffset();
						if (newtimecode < 0)
							break;

						chunkHeaderValues[2] = (int)(playCursor.calcTCAdj(newtimecode)&0xFFFFFFFFL);

						if (isFirstWriteQuick)
							chunkHeaderValues[2] = 0;

						mlen = directOutput(chunkHeaderValues, sample, true, stream.getSrc(), outSock, headerData, this.chunkWorkBuffer, chunkSize, cursor, false);
						totalBufferSize += mlen;

						playCursor.setLastBroadcastTC(timecode);
						playCursor.incDataPacketCount();

						outputTypeCounters[4] += mlen;
						outputTypeCounters[5]++;
						break;								
					}

					default:
						break;
				}

				results.setLastTC(timecode);
				
				// Direction decides whether the cursor steps back or forward.
				if (direction<0)
					cursor.movePrevSample();
				else
					cursor.moveNextSample();
				
				// The pass continues until at least one video frame is written, and, when a range
				// is set, while the adjusted timecode is still before its end; otherwise the break
				// below ends it.
				if (!hasVideo || (playrangeEndTime != 0 && playCursor.calcTCAdj(timecode) < playrangeEndTime))
					continue;
			}

			break;
		}
		results.setTotalSize(totalBufferSize);
		return totalBufferSize;
	}

	/**
	 * Writes one sample as an RTMP message split into chunks, returning the bytes written; payload
	 * bytes come from the read-ahead packet, preceded by the audio or video prefix bytes, and
	 * header state is cached in header.
	 */
	protected int directOutput(int[] dat, long sample, boolean forceHeader, int src, OutputStream outStream, AMFObj header, byte[] buf, int chunkSize, H264Cursor cursor, boolean repeatFrame)
	{
		int packetSize = 0;
		try
		{
			long timecode = dat[2]&0xFFFFFFFFL;
			
			int type = dat[0];

			int psize = 0;
			byte[] mbuf = null;
			int moff = 0;
			boolean isBuffered = false;

			// Without a read-ahead packet the payload size is 0, so only prefix bytes are written.
			H264ReadAheadPacket p = getReadAheadPacket(type,sample);
			if (p != null)
			{
				mbuf = p.getBuffer();
				moff = p.getBufferOffet();
				psize = (int)p.getSize();

				if (psize > 0)
				{
					// A data payload whose first byte is 0 is sent as type 15.
					if ((type == 18 || type == 15) && mbuf[moff]==0)
						type = 15;
				}
				isBuffered = true;
			}

			// A repeated frame keeps its prefix bytes but drops the payload.
			if (repeatFrame)
			{
				psize = 0;
			}

			dat[1] = psize;

			// Audio carries audioExtraSize prefix bytes, video 5 (first byte, packet type, 3-byte
			// composition time), data none.
			int extraSize = 0;
			if (type == 8)
				extraSize = audioExtraSize;
			else if (type == 9)
				extraSize = 5;

			int plen = psize + extraSize;

			// header's id is the chunk stream id; a new header forces a full first chunk header
			// once.
			int msid = header.getId();

			boolean forceHeaderWrite = header.isNew()|forceHeader;
			header.setNew(false);

			int localoffset = 1;
			long mlen = 0;

			// buf layout: 0 basic header, 1-3 timestamp, 4-6 length, 7 type, 8-11 message stream
			// id little-endian.
			buf[0] = (byte)(msid&0xFF);

			// The stream id is written on a forced header or when it changed, giving the 12-byte
			// form; otherwise the form is 8 bytes, since length, type and timestamp are always
			// written.
			if (forceHeaderWrite || header.getSrc()!=src)
			{
				buf[8] = (byte)(src&0xFF);
				buf[9] = (byte)((src>>8)&0xFF);
				buf[10] = (byte)((src>>16)&0xFF);
				buf[11] = (byte)((src>>24)&0xFF);

				header.setSrc(src);
				forceHeaderWrite = true;
				localoffset += 4;
			}

			boolean updateSize = forceHeaderWrite ? true : (header.getSize() != plen || header.getType() != type);

			// Message length is the 24-bit big-endian payload plus prefix size.
			mlen = plen;
			buf[4] = (byte)((mlen>>16)&0xFF);
			buf[5] = (byte)((mlen>>8)&0xFF);
			buf[6] = (byte)(mlen&0xFF);
			buf[7] = (byte)type;

			header.setSize(plen);
			header.setType(type);

			localoffset += 4;

			boolean tcUpdate = true;

			boolean forceEnhanceTC = false;
			boolean forceEnhanceTCSet = false;
			// write timestamp
			if (tcUpdate || header.getTimecode()!=timecode || (forceEnhanceTC))
			{				
				tcUpdate = true;
				// Timecodes of 0xFFFFFF or more are sent as 0xFFFFFF with the full value in an
				// extended 4-byte field, e.g. 16777216.
				if ((timecode >= 0xFFFFFF) || forceEnhanceTC)
				{
					forceEnhanceTCSet = true;
					buf[1] = (byte)0xFF;
					buf[2] = (byte)0xFF;
					buf[3] = (byte)0xFF;
				}
				else 
				{
					buf[1] = (byte)((timecode>>16)&0xFF);
					buf[2] = (byte)((timecode>>8)&0xFF);
					buf[3] = (byte)(timecode&0xFF);					
				}
			
				header.setTimecode(timecode);
				localoffset += 3;
			}

			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String debugMessage = FileChunk.getChars(18 - 40, "")+localoffset;
				if (localoffset <= 4)
					WMSLoggerFactory.getLogger(null).error(debugMessage);
				else 
					WMSLoggerFactory.getLogger(null).info(debugMessage);
			}

			int idx = msid;

			// Chunk stream ids of 64 and up use the 2-byte basic header (id minus 64), or 3 bytes
			// when id minus 64 exceeds 255, little-endian; e.g. id 70 writes a format byte then 6.
			if (idx >= 64)
			{
				int idx2 = idx - 64;
				int fbyteLen = 2;
				if (idx2 > 255)
					fbyteLen = 3;

				byte[] idBuf = new byte[fbyteLen];

				// The top two bits give the chunk format: 0 for the 12-byte form, 64 for 8 bytes,
				// 128 for 4, 192 for the 1-byte continuation.
				switch (localoffset)
				{
					case 12:
						idBuf[0] = (byte)(0+(fbyteLen-2));
						break;
					case 8:
						idBuf[0] = (byte)(64+(fbyteLen-2));
						break;
					case 4:
						idBuf[0] = (byte)(128+(fbyteLen-2));
						break;
					case 1:
						idBuf[0] = (byte)(192+(fbyteLen-2));
						break;
				}

				idBuf[1] = (byte)(idx2&0xFF);
				if (fbyteLen == 3)
					idBuf[2] = (byte)((idx2>>8)&0xFF);

				outStream.write(idBuf,0,fbyteLen);
				outStream.write(buf, 1, localoffset-1);
				localoffset += 1;
				packetSize += localoffset;
			}
			else
			{
				// mask by header size
				switch (localoffset)
				{
					case 12:
						// no mask needed
						break;
					case 8:
						buf[0] |= 64;
						break;
					case 4:
						buf[0] |= 128;
						break;
					case 1:
						buf[0] |= 192;
						break;
				}

				outStream.write(buf, 0, localoffset);
				packetSize += localoffset;
			}

			// The extended timestamp follows the header here and after every continuation header.
			if (forceEnhanceTCSet)
			{
				buf[0] = (byte)((timecode>>24)&0xFF);
				buf[1] = (byte)((timecode>>16)&0xFF);
				buf[2] = (byte)((timecode>>8)&0xFF);
				buf[3] = (byte)(timecode&0xFF);
				outStream.write(buf, 0, 4);
				packetSize += 4;
			}

			boolean isFirst = true;

			// The message is split into chunks of at most chunkSize bytes; 10000 bytes at 4096
			// gives 4096, 4096 and 1808, with a 1-byte format-3 header before each of the last two
			// when id is under 64.
			if (plen > 0)
			{
				int remaining = plen;
				int offset = 0;

				int voffset = moff;
				byte[] vbuf = mbuf;

				do
				{
					if (offset > 0)
					{
						idx = msid ;
						if (idx >= 64)
						{
							int idx2 = idx - 64;
							int fbyteLen = 2;
							if (idx2 > 255)
								fbyteLen = 3;

							byte[] idBuf = new byte[fbyteLen];

							idBuf[0] = (byte)(192+(fbyteLen-2));
							idBuf[1] = (byte)(idx2&0xFF);
							if (fbyteLen == 3)
								idBuf[2] = (byte)((idx2>>8)&0xFF);
							outStream.write(idBuf,0,fbyteLen);
							packetSize += fbyteLen;
						}
						else
						{
							// For an id of 3 the continuation byte is 0xC3.
							buf[0] = (byte)((msid&0xFF)+192);
							outStream.write(buf, 0, 1);
							packetSize++;
						}

						if (forceEnhanceTCSet)
						{
							buf[0] = (byte)((timecode>>24)&0xFF);
							buf[1] = (byte)((timecode>>16)&0xFF);
							buf[2] = (byte)((timecode>>8)&0xFF);
							buf[3] = (byte)(timecode&0xFF);
							outStream.write(buf, 0, 4);
							packetSize += 4;
						}
					}

					int msize = chunkSize;

					if (msize > remaining-offset)
						msize = remaining-offset;

					try
					{
						// The prefix bytes are built only in the first chunk and count toward its
						// size.
						if (extraSize>0 && isFirst)
						{
							buf[0] = getFirstByte(cursor);							
							// Byte 1 is 1, meaning an AVC NAL unit or raw AAC frame.
							if (extraSize >= 2)
								buf[1] = 1;
							
							if (extraSize >= 5)
							{
								if (cursor.getCurrentType() == 9)
								{
									// The video composition time offset from the cursor goes in
									// big-endian order; the cursor must still be on this sample.
									int ctts = cursor.getCTTSMillis();
									buf[2] = (byte)((ctts>>16)&0xFF);  // CTS--
									buf[3] = (byte)((ctts>>8)&0xFF);  // CTS--
									buf[4] = (byte)(ctts&0xFF);  // CTS--									
								}
							}
							
							outStream.write(buf, 0, extraSize);
						}

						if (vbuf != null)
						{
							int vmsize = msize;

							// The first chunk's payload share is reduced by the prefix bytes
							// already written.
							if (isFirst)
								vmsize -= extraSize;

							outStream.write(vbuf, voffset, vmsize);
							voffset += vmsize;
						}
						isFirst = false;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.getChars(1197 / 190, "") + e.toString());
						e.printStackTrace();
					}
					// Each chunk's size is counted even if its write failed and was logged.
					packetSize += msize;
					offset += msize;
				}
				while (offset != plen);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.getChars(87 + 115, "") + e.toString());
			e.printStackTrace();
		}
		return packetSize;
	}

	/**
	 * Same chunked writer as directOutput, but for a ready-made payload in mbuf of dat[1] bytes
	 * with no prefix bytes and no read-ahead lookup.
	 */
	protected int directOutputBuf(int[] dat, boolean forceHeader, int src, OutputStream outStream, AMFObj header, byte[] buf, int chunkSize, byte[] mbuf)
	{
		int packetSize = 0;
		try
		{
			long timecode = dat[2]&0xFFFFFFFFL;
			int size = dat[1];
			int type = dat[0];

			int msid = header.getId();

			boolean forceHeaderWrite = header.isNew()|forceHeader;
			header.setNew(false);

			int localoffset = 1;
			long mlen = 0;

			buf[0] = (byte)(msid&0xFF);

			if (forceHeaderWrite || header.getSrc()!=src)
			{
				buf[8] = (byte)(src&0xFF);
				buf[9] = (byte)((src>>8)&0xFF);
				buf[10] = (byte)((src>>16)&0xFF);
				buf[11] = (byte)((src>>24)&0xFF);

				header.setSrc(src);
				forceHeaderWrite = true;
				localoffset += 4;
			}

			boolean updateSize = forceHeaderWrite ? true : (header.getSize() != size || header.getType() != type);

			mlen = size;
			buf[4] = (byte)((mlen>>16)&0xFF);
			buf[5] = (byte)((mlen>>8)&0xFF);
			buf[6] = (byte)(mlen&0xFF);
			buf[7] = (byte)type;

			header.setSize(size);
			header.setType(type);

			localoffset += 4;

			boolean tcUpdate = true;

			boolean forceEnhanceTC = false;
			boolean forceEnhanceTCSet = false;
			// write timestamp
			if (tcUpdate || header.getTimecode()!=timecode || (forceEnhanceTC))
			{				
				tcUpdate = true;
				if ((timecode >= 0xFFFFFF) || forceEnhanceTC)
				{
					forceEnhanceTCSet = true;
					buf[1] = (byte)0xFF;
					buf[2] = (byte)0xFF;
					buf[3] = (byte)0xFF;
				}
				else 
				{
					buf[1] = (byte)((timecode>>16)&0xFF);
					buf[2] = (byte)((timecode>>8)&0xFF);
					buf[3] = (byte)(timecode&0xFF);					
				}
			
				header.setTimecode(timecode);
				localoffset += 3;
			}

			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String debugMessage = Base64.insert("", -54 - 56)+localoffset;
				if (localoffset <= 4)
					WMSLoggerFactory.getLogger(null).error(debugMessage);
				else 
					WMSLoggerFactory.getLogger(null).info(debugMessage);
			}

			int idx = msid;

			if (idx >= 64)
			{
				int idx2 = idx - 64;
				int fbyteLen = 2;
				if (idx2 > 255)
					fbyteLen = 3;

				byte[] idBuf = new byte[fbyteLen];

				switch (localoffset)
				{
					case 12:
						idBuf[0] = (byte)(0+(fbyteLen-2));
						break;
					case 8:
						idBuf[0] = (byte)(64+(fbyteLen-2));
						break;
					case 4:
						idBuf[0] = (byte)(128+(fbyteLen-2));
						break;
					case 1:
						idBuf[0] = (byte)(192+(fbyteLen-2));
						break;
				}

				idBuf[1] = (byte)(idx2&0xFF);
				if (fbyteLen == 3)
					idBuf[2] = (byte)((idx2>>8)&0xFF);

				outStream.write(idBuf,0,fbyteLen);
				outStream.write(buf, 1, localoffset-1);
				localoffset += 1;
				packetSize += localoffset;
			}
			else
			{
				// mask by header size
				switch (localoffset)
				{
					case 12:
						// no mask needed
						break;
					case 8:
						buf[0] |= 64;
						break;
					case 4:
						buf[0] |= 128;
						break;
					case 1:
						buf[0] |= 192;
						break;
				}

				outStream.write(buf, 0, localoffset);
				packetSize += localoffset;
			}

			if (forceEnhanceTCSet)
			{
				buf[0] = (byte)((timecode>>24)&0xFF);
				buf[1] = (byte)((timecode>>16)&0xFF);
				buf[2] = (byte)((timecode>>8)&0xFF);
				buf[3] = (byte)(timecode&0xFF);
				outStream.write(buf, 0, 4);
				packetSize += 4;
			}

			if (size > 0)
			{
				int remaining = size;
				int offset = 0;

				do
				{
					if (offset > 0)
					{
						idx = msid;
						if (idx >= 64)
						{
							int idx2 = idx - 64;
							int fbyteLen = 2;
							if (idx2 > 255)
								fbyteLen = 3;

							byte[] idBuf = new byte[fbyteLen];

							idBuf[0] = (byte)(192+(fbyteLen-2));
							idBuf[1] = (byte)(idx2&0xFF);
							if (fbyteLen == 3)
								idBuf[2] = (byte)((idx2>>8)&0xFF);
							outStream.write(idBuf,0,fbyteLen);
							packetSize += fbyteLen;
						}
						else
						{
							buf[0] = (byte)((msid&0xFF)+192);
							outStream.write(buf, 0, 1);
							packetSize++;
						}

						if (forceEnhanceTCSet)
						{
							buf[0] = (byte)((timecode>>24)&0xFF);
							buf[1] = (byte)((timecode>>16)&0xFF);
							buf[2] = (byte)((timecode>>8)&0xFF);
							buf[3] = (byte)(timecode&0xFF);
							outStream.write(buf, 0, 4);
							packetSize += 4;
						}
					}

					int msize = chunkSize;

					if (msize > remaining-offset)
						msize = remaining-offset;

					try
					{
						// Chunk payload is taken from mbuf at the running offset.
						outStream.write(mbuf, offset, msize);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.getChars(34 - 10, "") + e.toString());
					}
					packetSize += msize;
					offset += msize;
				}
				while (offset != size);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.getChars(17 * 23, "") + e.toString());
			e.printStackTrace();
		}
		return packetSize;
	}

	@SuppressWarnings("unused")
	public void debugPackets(int packetSize)
	{
		WMSLogger log = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		QTMediaContainer ct = container;

		QTAtomtrak trackVideo = ct.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak trackAudio = ct.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak trackData = ct.getMoovAtom().getDataTrack(trackIndexData);

		H264Cursor ca = new H264Cursor(trackVideo,trackAudio,trackData,H264Cursor.CURSORTYPE_FILE);

		int count = 0;

		while(true)
		{
			long size = (int)ca.getSize();
			long tc = ca.getTimeMillis();

			if (size <= 0 || size >= packetSize)
			{
				log.info(Base64.insert("", 15 * 5)+size+""+packetSize);
			}

			boolean atEnd = false;
			ca.moveNextSample();
			atEnd = ca.isAtEnd();
			if (atEnd)
				break;
			count++;
		}

		// The count is one less than the number of samples, since the final step reaches the end
		// before incrementing, e.g. 3 samples log 2.
		log.info(FileChunk.getChars(667 / 201, "")+count);
	}

	/**
	 * Plans the next read-ahead request from the end of curReq, or from the playback cursor when
	 * curReq is null, and submits it to the I/O scheduler; returns null at end of file.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest curReq)
	{
		H264ReadAheadRequest req = null;

		QTMediaContainer ct = container;

		QTAtomtrak trackVideo = ct.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak trackAudio = ct.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak trackData = ct.getMoovAtom().getDataTrack(trackIndexData);

		if (cursorReadAhead == null)
			cursorReadAhead = new H264Cursor(trackVideo,trackAudio,trackData);
		
		if (curReq != null)
			cursorReadAhead.setCurrentPosition(curReq.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());


		// No request is made once the planning cursor is at the end.
		if (cursorReadAhead.isAtEnd())
			return null;

		// A cached request is cleared and reused, keeping its data track and converter.
		if (readAheadCache.size()>0)
		{
			req = readAheadCache.remove(0);
			req.clear();
		}
		else
		{
			req = new H264ReadAheadRequest();
			req.setDataTrack(trackData);
			req.setDataDataToAMFHandler(dataDataToAMFHandler);
		}
		req.setFileStream(videoFileStream);
		req.setReadAheadTrigger(readAheadTrigger);

		long samplesize = 0;
		long readSize = 0;
		long sampleTC = 0;
		int sampleType = 0;
		long sampleDesc = 0;

		// Samples are added until the total passes readAheadSize, so a 65536 budget with
		// 30000-byte samples takes 3 samples (90000 bytes).
		do
		{
			samplesize = cursorReadAhead.getSize();
			sampleType = cursorReadAhead.getCurrentType();
			sampleTC = cursorReadAhead.getSample();
			sampleDesc = cursorReadAhead.getSampleDesc();


			req.addPacket(sampleType, sampleTC, cursorReadAhead.getFileLoc(), samplesize, sampleDesc);

			readSize += samplesize;

			cursorReadAhead.moveNextSample();

		} while (!(readSize > readAheadSize || cursorReadAhead.isAtEnd() ));


		if (req != null)
		{
			// The stored end position is where the following request will start.
			req.setCursorPosition(cursorReadAhead.getCurrentPosition());
			// Without a stream the request is built but never submitted.
			if (stream != null)
				stream.getStreams().getVHost().getIOScheduler().executeRaw(req);
		}

		return req;
	}

	/**
	 * Finds the packet for a sample by trying the current request, then the prefetched one, then a
	 * fresh request from the playback cursor; each lookup waits for its request's read to finish.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int dataType,  long sample)
	{
		H264ReadAheadPacket p = null;

		if (currReadAhead != null)
		{
			currReadAhead.waitForComplete();				    

			p = currReadAhead.getReadAheadPacket(dataType, sample);

			boolean done = p != null;

			// A miss, for example after a seek, drops the current request, recycling it when
			// caching is on.
			if (!done)
			{
				if (cacheReadAhead)
					readAheadCache.add(currReadAhead);

				currReadAhead = null;
			}
		}

		if (p == null)
		{
			currReadAhead = nextReadAhead;
			nextReadAhead = null;

			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();				    

				p = currReadAhead.getReadAheadPacket(dataType, sample);
				boolean done = p != null;

				if (!done)
				{
					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);

					currReadAhead = null;
				}
			}

			// Both requests missed, so a new request starts exactly at the playback cursor.
			if (currReadAhead == null)
			{
				currReadAhead = tiggerNextReadAhead(null);
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
					p = currReadAhead.getReadAheadPacket(dataType, sample);

					boolean done = p != null;

					if (!done)
					{
						if (cacheReadAhead)
							readAheadCache.add(currReadAhead);

						currReadAhead = null;
					}
				}
			}
		}

		// A served packet past the trigger starts prefetching the following request, so its read
		// overlaps playback of the current one.
		if ((p  != null) && nextReadAhead == null && p.isAfterTrigger)
		{
			nextReadAhead = tiggerNextReadAhead(currReadAhead);
		}

		return p;
	}

	/**
	 * Same playback selection as the normal chunk pass, but appends AMFPacket objects with
	 * absolute timecodes to playList instead of writing chunks.
	 */
	public int writePackets(List<AMFPacket> playList, PlaylistCursor playCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] outputTypeCounters, FastPlaySettings fastPlaySettings)
	{
		int totalBufferSize = 0;

		{
			int packetCount = 0;
			boolean hasKeyframe = false;
			long playrangeEndTime = writeControl.getMaxTC();
			videoFileStream.setDirecton(1);

			while(true)
			{
				synchronized(lock)
				{
					if (playCursor.isBreakLoop())
						break;

					// A closed reader has no cursor, so the pass ends at once.
					if (cursor == null)
						break;

					if (cursor.isAtEnd())
					{
						results.setHitEnd(true);
						break;
					}

					chunkHeaderValues[2] = (int)cursor.getTimeMillis();
					chunkHeaderValues[0] = cursor.getCurrentType();
					chunkHeaderValues[3] = this.getFirstByte(cursor);
					long sample = cursor.getSample();
					long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);
					long timecode = chunkHeaderValues[2]&0xFFFFFFFFL;

					if (playrangeEndTime <= 0 || timecode < playrangeEndTime)
					{
						switch (chunkHeaderValues[0])
						{
							case 8:
								if (!stream.isReceiveAudio())
									break;

								if (writeControl.isSkipAudio())
									break;

								if (writeControl.isAudioFilter())
									break;

								playCursor.setLastAudioTC(timecode);
								playCursor.incAudioPacketCount();

								// AAC configuration packets are inserted only when the audio codec
								// id is 10; the description is marked as sent only when a config
								// packet was actually built.
								if (audioCodec == 10)
								{
									long audioSampleDesc = sampleDesc;
									if (audioSampleDesc != playCursor.getAudioSampleDesc())
									{
										byte[] audioTrakData = getAudioCodecConfig(audioSampleDesc);
										boolean sameConfig = playCursor.compareAndSetAudioCodecConfig(audioTrakData);
										if (!sameConfig)
										{
											AMFPacket acfgp = audioConfigPacket(chunkHeaderValues[2], audioTrakData);
											if (acfgp != null)
											{
												acfgp.setAbsTimecode(timecode);
												playList.add(acfgp);
												packetCount++;
												totalBufferSize += acfgp.getSize();
												outputTypeCounters[0] += acfgp.getSize();
												outputTypeCounters[1]++;										
								
												playCursor.setAudioSampleDesc(audioSampleDesc);
											}
										}
									}
								}

								// A sample with no read-ahead payload yields no packet.
								AMFPacket ap = getFramePacket(chunkHeaderValues,sample);
								if (ap != null)
								{
									ap.setAbsTimecode(timecode);
									playList.add(ap);

									packetCount++;
									totalBufferSize += ap.getSize();
									results.incAudioPackets();

									outputTypeCounters[0] += ap.getSize();
									outputTypeCounters[1]++;

									// hasKeyframe is set by a video frame packet and stops the
									// pass when no range is set.
									hasKeyframe = false;
								}
								break;

							case 9:
								if (!stream.isReceiveVideo())
									break;
	
								if (playCursor.isWaitForKeyFrame())
								{
									if (FLVUtils.getFrameType(chunkHeaderValues[3]) == 1)
										playCursor.setWaitForKeyFrame(false);
									else
										break;
								}

								boolean isFrameTypeAllowed = writeControl.testVideoFrame(chunkHeaderValues[3]);

								if (isFrameTypeAllowed)
								{
									long videoSampleDesc = sampleDesc;
									if (videoSampleDesc != playCursor.getVideoSampleDesc())
									{												
										byte[] videoTrakData = getVideoCodecConfig(videoSampleDesc);
										boolean sameConfig = playCursor.compareAndSetVideoCodecConfig(videoTrakData);
	
										if (!sameConfig)
										{
											AMFPacket vcfgp = videoConfigPacket(chunkHeaderValues[2], videoTrakData);
											if (vcfgp != null)
											{
												vcfgp.setAbsTimecode(timecode);
												playList.add(vcfgp);
												packetCount++;
												totalBufferSize += vcfgp.getSize();
												results.incVideoPackets();

												outputTypeCounters[2] += vcfgp.getSize();
												outputTypeCounters[3]++;

												playCursor.setVideoSampleDesc(videoSampleDesc);
											}
										}
									}

									playCursor.setLastVideoTC(timecode);
									playCursor.incVideoPacketCount();

									ap = getFramePacket(chunkHeaderValues, sample);
									if (ap != null)
									{
										ap.setAbsTimecode(timecode);
										playList.add(ap);
										packetCount++;
										totalBufferSize += ap.getSize();
										results.incVideoPackets();

										outputTypeCounters[2] += ap.getSize();
										outputTypeCounters[3]++;

										// Setting the flag here ends the pass right after this
										// sample when no range end applies.
										hasKeyframe = true;
									}
								}
								else
								{
									if (!isFrameTypeAllowed)
									{
										outputTypeCounters[6] += chunkHeaderValues[1];
										outputTypeCounters[7] ++;
									}
								}
								break;

							case 15:
							case 18:
								// The merged metadata sample is skipped here too.
								if (onMetadataSample >= 0)
								{
									if (sample == onMetadataSample)
										break;
								}

								playCursor.incDataPacketCount();

								ap = getFramePacket(chunkHeaderValues,sample);
								if (ap != null)
								{
									ap.setAbsTimecode(timecode);
									playList.add(ap);

									packetCount++;
									totalBufferSize += ap.getSize();
									results.incDataPackets();

									outputTypeCounters[4] += ap.getSize();
									outputTypeCounters[5]++;

									hasKeyframe = false;
								}
								break;
							default:
								break;
						}
					}
					else
						break;

					results.setLastTC(timecode);

					cursor.moveNextSample();
					// No range end: stop after a sample produced a video frame packet or after
					// more than 20 samples; otherwise stop once a timecode reaches the end.
					if (playrangeEndTime == 0)
					{
						if (hasKeyframe || packetCount>20)
							break;
					}
					else
					{
						if (timecode >= playrangeEndTime)
							break;
					}
				}
			}
		}

		results.setTotalSize(totalBufferSize);

		return totalBufferSize;				
	}

	/**
	 * Builds an AVC sequence-header packet: 0x17, packet type 0, zero composition time, then the
	 * avcC bytes; null config gives null.
	 */
	private final AMFPacket videoConfigPacket(int timecode, byte[] videoTrakData)
	{
		AMFPacket vacf = null;
		if (videoTrakData != null)
		{			
			vacf = new AMFPacket(9, 0, videoTrakData.length + 5);
			byte[] vdata = vacf.getData();

			vdata[0] = (byte)0x17;
			vdata[1] = (byte)0;
			vdata[2] = 0;
			vdata[3] = 0;
			vdata[4] = 0;

			vacf.addDataEx(videoTrakData, 0, 5, videoTrakData.length);
		}
		return vacf;
	}

	/**
	 * Builds an AAC sequence-header packet: 0xAF, packet type 0, then the config bytes; null
	 * config gives null.
	 */
	private final AMFPacket audioConfigPacket(int timecode, byte[] audioTrakData)
	{
		AMFPacket aacf = null;
		if (audioTrakData != null)
		{
			aacf = new AMFPacket(8, 0, audioTrakData.length + 2);
			byte[] adata = aacf.getData();

			adata[0] = (byte)0xAF;
			adata[1] = (byte)0;

			aacf.addDataEx(audioTrakData, 0, 2, audioTrakData.length);
		}
		return aacf;
	}

	/**
	 * Builds one frame packet from the read-ahead payload with the type's prefix bytes; an empty
	 * or missing payload gives null.
	 */
	protected AMFPacket getFramePacket(int[] dat, long sample)
	{
		AMFPacket packet = null;
		try
		{
			int type = dat[0];
			int psize = 0;
			int moff = 0;

			H264ReadAheadPacket p = getReadAheadPacket(type, sample);
			if (p != null)
				psize = (int)p.getSize();

			// Video takes 5 prefix bytes, audio audioExtraSize, data none, so a 1200-byte video
			// payload becomes a 1205-byte packet.
			if (psize > 0)
			{
				int extraSize = 5;
				if (type == 8)
					extraSize = audioExtraSize;
				else if (type == 18 || type == 15)
					extraSize = 0;

				packet = new AMFPacket(dat[0], 0, psize+extraSize);
				byte []buf = packet.getData();

				// The first byte comes from the shared header values computed for this sample.
				buf[0] = (byte)chunkHeaderValues[3];

				if (extraSize>1)
					buf[1] = 1;

				// Composition time comes from the playback cursor, which has not yet advanced past
				// this sample.
				if (extraSize==5)
				{
					int ctts = cursor.getCTTSMillis();
					buf[2] = (byte)((ctts>>16)&0xFF);  // CTS--
					buf[3] = (byte)((ctts>>8)&0xFF);  // CTS--
					buf[4] = (byte)(ctts&0xFF);  // CTS--						
				}

				byte []mbuf = null;

				if (p != null)
				{
					mbuf = p.getBuffer();
					moff = p.boffset;
				}

				// The payload is placed after the prefix bytes.
				packet.addDataEx(mbuf, moff, extraSize, psize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.getChars(1220 / 181, "") + e.toString());
			e.printStackTrace();
		}

		return packet;
	}

	/**
	 * Track index accessors; new values apply on the next open().
	 */
	public int getTrackIndexVideo()
	{
		return trackIndexVideo;
	}

	public void setTrackIndexVideo(int trackIndexVideo)
	{
		this.trackIndexVideo = trackIndexVideo;
	}

	public int getTrackIndexAudio()
	{
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndexAudio)
	{
		this.trackIndexAudio = trackIndexAudio;
	}

	public int getTrackIndexData()
	{
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndexData)
	{
		this.trackIndexData = trackIndexData;
	}

	/**
	 * Track counts are 0 when no container is open.
	 */
	public int getTrackCountVideo()
	{
		int tcount = 0;
		if (this.container!=null)
			tcount = container.getMoovAtom().getVideoTrackCount();
			
		return tcount;
	}

	public int getTrackCountAudio()
	{
		int tcount = 0;
		if (this.container!=null)
			tcount = container.getMoovAtom().getAudioTrackCount();
		return tcount;
	}

	public int getTrackCountData()
	{
		int tcount = 0;
		if (this.container!=null)
			tcount = container.getMoovAtom().getDataTrackCount();
		return tcount;
	}

	public String getTrackLanguageAudio(int trackIndex)
	{
		String lang = "";
		if (this.container!=null)
			lang = container.getMoovAtom().getAudioTrackLanguage(trackIndex);
		return lang;
	}

	public String getTrackLanguageData(int trackIndex)
	{
		String lang = "";
		if (this.container!=null)
			lang = container.getMoovAtom().getDataTrackLanguage(trackIndex);
		return lang;
	}

	/**
	 * Track id lookups return -1 when not open or when no track has that index.
	 */
	public long getTrackDataTrackId(int trackIndex)
	{
		long trackID = -1;
		if (this.container!=null)
		{
			QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA,trackIndex);
			if (track != null)
				trackID = track.getTkhdAtom().getTrackId();
		}
		return trackID;
	}

	public long getTrackAudioTrackId(int trackIndex)
	{
		long trackID = -1;
		if (this.container!=null)
		{
			QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO,trackIndex);
			if (track != null)
				trackID = track.getTkhdAtom().getTrackId();
		}
		return trackID;
	}

	public QTAtomtrak getTrackDataAtom(int trackIndex)
	{
		QTAtomtrak track = null;
		if (this.container!=null)
		{
			track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA,trackIndex);
		}
		return track;
	}

	public QTAtomtrak getTrackAudioAtom(int trackIndex)
	{
		QTAtomtrak track = null;
		if (this.container!=null)
		{
			track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO,trackIndex);
		}
		return track;
	}

	public QTAtomtrak getTrackVideoAtom(int trackIndex)
	{
		QTAtomtrak track = null;
		if (this.container!=null)
		{
			track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO,trackIndex);
		}
		return track;
	}

	public long getTrackVideoTrackId(int trackIndex)
	{
		long trackID = -1;
		if (this.container!=null)
		{
			QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO,trackIndex);
			if (track != null)
				trackID = track.getTkhdAtom().getTrackId();
		}
		return trackID;
	}

	/**
	 * Width and height come from the track header; -1 when not open or missing.
	 */
	public long getTrackVideoWidth(int trackIndex)
	{
		long trackWidth = -1;
		if (this.container!=null)
		{
			QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO,trackIndex);
			if (track != null)
				trackWidth = track.getTkhdAtom().getTrackWidth();
		}
		return trackWidth;
	}

	public long getTrackVideoHeight(int trackIndex)
	{
		long trackHeight = -1;
		if (this.container!=null)
		{
			QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO,trackIndex);
			if (track != null)
				trackHeight = track.getTkhdAtom().getTrackHeight();
		}
		return trackHeight;
	}
	
	public String getTrackDataCharSet() 
	{
		return trackDataCharSet;
	}

	/**
	 * Affects text decoding of data samples converted from then on.
	 */
	public void setTrackDataCharSet(String charSet) 
	{
		this.trackDataCharSet = charSet;
	}
	
	/**
	 * Converts a text-track sample into a serialized AMF message of a name and an object with
	 * track index, language and the decoded text; other track kinds return null.
	 */
	public byte[] dataDataToAMF(QTAtomtrak trakAtom, byte[] mdata, int off, int len)
	{
		byte[] dataOut = null;
		AMFDataList amfSend = null;

		QTAtomstbl stblData = trakAtom == null ? null : trakAtom.getMdiaAtom().getMinfAtom().getStblAtom();

		if (stblData != null && stblData.getDataTrackType() == QTAtomstbl.DATATRACKTYPE_TEXT)
		{
				amfSend = new AMFDataList();
				AMFDataObj outobj = new AMFDataObj();
				amfSend.add(new AMFDataItem(FileChunk.getChars(55 - -7, "")));
				amfSend.add(outobj);
				String lang = trakAtom.getLanguageStr();
				outobj.put(Base64.insert("", 52 - -3), new AMFDataItem(""));
				outobj.put(FileChunk.getChars(90 - 2, ""), new AMFDataItem(trakAtom.getTrackIndex()));
				outobj.put(Base64.insert("", 7 * 17), new AMFDataItem(lang));
				
				if (len>=2)
				{
					int boff = 0;
					
					// Text samples start with a 2-byte length followed by the text bytes.
					int slen = BufferUtils.byteArrayToInt(mdata, off, 2);
					boff+=2;
					// The text is added only when the stated length fits the buffer: len 7 with
					// length 5 fits exactly, length 6 leaves the key out.
					if (slen>0 && slen<=(len-boff))
					{
						String t = "";
						try
						{
							// An unsupported character set leaves the text empty instead of
							// failing.
							t = new String(mdata,off+boff, slen,trackDataCharSet);
						}
						catch (Exception e) {}
						outobj.put(Base64.insert("", 34 - -60), new AMFDataItem(t));
					}
				}

		}

		if (amfSend != null)
			dataOut = amfSend.serialize(0);

		return dataOut;
	}

	public int getCursorType() 
	{
		return cursorType;
	}

	/**
	 * Cursor type used when open() builds the playback cursor; set it before open.
	 */
	public void setCursorType(int cursorType) 
	{
		this.cursorType = cursorType;
	}

	
}
