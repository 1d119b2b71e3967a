/*
 * Collects what a parser learns about one track's sample table: media description values, the
 * timing, size, chunk and sync tables as int and long buffers, per-description codec entries, and
 * an optional protection atom. addDataType and setSinfAtom classify the track. They match
 * lowercase type strings by substring and raise the audio, video and data flags, which only ever
 * turn on. setSinfAtom may replace the recorded types, so later addDataType calls append to that
 * replaced list. Getters return the stored lists and buffers themselves, so callers share them.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{
	/**
	 * Values dataTrackType can take; it stays UNKNOWN unless a type that passes the data check
	 * also passes the AMF or text check.
	 */
	public static final int DATATRACKTYPE_UNKNOWN = 0;
	public static final int DATATRACKTYPE_AMF = 1;
	public static final int DATATRACKTYPE_TEXT = 2;
	/**
	 * Index constants grouped by table prefix, numbered from 0 within each group.
	 */
	public static final int TIMETOSAMPLE_COUNT=0;
	public static final int TIMETOSAMPLE_DURATION=1;
	public static final int SAMPLETOCHUNK_FIRSTCHUNK=0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK=1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION=2;
	public static final int CTTS_COUNT=0;
	public static final int CTTS_DURATION=1;
	/**
	 * Type strings in the order added, stored exactly as passed; setSinfAtom can cut this down to
	 * a single entry.
	 */
	List<String> dataTypes = new ArrayList<String>();
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;
	int framesPerSample = 0;
	int audioChannels = 0;
	double frameRate = 0;
	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();

	QTAtomsinf sinfAtom = null;
	
	/**
	 * Holds 2 until a parser calls setAacAOT.
	 */
	int aacAOT = 2;
	
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;
	
	IFastIntBuffer timeToSample = null;
	IFastLongBuffer syncSamples = null;
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer cttsValues = null;
	long sampleSize = 0;
	
	int dataTrackType = DATATRACKTYPE_UNKNOWN;
	
	QTTX3GData tx3gData = null;
    
    public QTAtomstbl(String type, long position, long size, long bodyPosition)
    {
        super(type, position, size, bodyPosition);
    }
    
    public QTAtomstbl(QTAtom atom)
    {
        super(atom.type, atom.offset, atom.size, atom.headerSize);
    }

	/**
	 * Each is* check lowercases the input and looks for a substring anywhere in it, so one type
	 * string can pass more than one check.
	 */
	private final boolean isAudioType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(FileChunk.getChars(55 - 52, ""))>=0 || dataType.toLowerCase().indexOf(FileChunk.getChars(102 - 30, ""))>=0);
	}
    
	private final boolean isVideoType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(Base64.insert("", 41 * 63))>=0);
	}
    
	private final boolean isDataType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(FileChunk.getChars(39 - -36, ""))>=0 || dataType.toLowerCase().indexOf(FileChunk.getChars(16 - 29, ""))>=0 || dataType.toLowerCase().indexOf(FileChunk.getChars(118 + 46, ""))>=0);
	}

	private final boolean isAmfType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(Base64.insert("", 35 * 29))>=0 || dataType.toLowerCase().indexOf(Base64.insert("", 30 + 37))>=0);
	}

	private final boolean isTextType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(FileChunk.getChars(313 / 47, ""))>=0);
	}
	
	/**
	 * The three flag checks run independently, so one string can mark the track as both audio and
	 * video. Among data types the AMF check is tried before the text check, and a later matching
	 * call overwrites the dataTrackType set earlier. Because the string is stored unchanged,
	 * containsDataType compares case-sensitively even though classification ignores case.
	 */
	public void addDataType(String dataType)
	{
		if (isAudioType(dataType))
			validAudioFormat = true;
		if (isVideoType(dataType))
			validVideoFormat = true;
		if (isDataType(dataType))
		{
			validDataFormat = true;
			if(isAmfType(dataType))
				dataTrackType = QTAtomstbl.DATATRACKTYPE_AMF;
			else if(isTextType(dataType))
				dataTrackType = QTAtomstbl.DATATRACKTYPE_TEXT;
		}
		dataTypes.add(dataType);
	}
	
	public List<String> getDataTypes()
	{
		return dataTypes;
	}
	
	public boolean containsDataType(String dataType)
	{
		return dataTypes.contains(dataType);
	}
	
	public int getFrameWidth() {
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth) {
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight) {
		this.frameHeight = frameHeight;
	}

	public int getFramesPerSample() {
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample) {
		this.framesPerSample = framesPerSample;
	}

	public int getAacAOT() {
		return aacAOT;
	}

	public void setAacAOT(int aacAOT) {
		this.aacAOT = aacAOT;
	}

	public int getAudioChannels() {
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels) {
		this.audioChannels = audioChannels;
	}

	public IFastLongBuffer getSyncSamples() {
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples) {
		this.syncSamples = syncSamples;
	}

	public long getSampleSize() {
		return sampleSize;
	}

	public void setSampleSize(long sampleSize) {
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes() {
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes) {
		this.sampleSizes = sampleSizes;
	}

	public IFastLongBuffer getChunkOffsets() {
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets) {
		this.chunkOffsets = chunkOffsets;
	}

	@Override
    public String toString()
    {
        // Built for logging; when no type has been added it prints a fixed fallback in place of
        // the first type.
        return Base64.insert("", 61 * 55) + super.type + FileChunk.getChars(969 / 157, "") + super.offset + FileChunk.getChars(-31 - -8, "") + super.size + Base64.insert("", 55 * 63) + frameWidth + FileChunk.getChars(-20 - -39, "") + frameHeight + FileChunk.getChars(15 * 63, "")
        		+ framesPerSample + FileChunk.getChars(37 * 23, "") + (dataTypes.size()>0?dataTypes.get(0):FileChunk.getChars(8 + 123, "")) + "";
    }

	public IFastIntBuffer getTimeToSample() {
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer sampleTimes) {
		this.timeToSample = sampleTimes;
	}

	public IFastIntBuffer getSampleToChunk() {
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleChunkOffsets) {
		this.sampleToChunk = sampleChunkOffsets;
	}

	public IFastIntBuffer getCttsValues() {
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues) {
		this.cttsValues = cttsValues;
	}

	public boolean isValidDataFormat() {
		return validDataFormat;
	}

	public boolean isValidVideoFormat() {
		return validVideoFormat;
	}

	public boolean isValidAudioFormat() {
		return validAudioFormat;
	}
	
	public void addAVCCData(AVCCData d)
	{
		avccDataList.add(d);
	}
	
	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}
	
	/**
	 * Walks from index down to 0 and returns the nearest non-null entry, so an index past the end
	 * falls back to the last stored entry. Example: with two entries and index 5, i runs 5, 4, 3,
	 * 2 without a hit, then returns entry 1, or entry 0 if entry 1 is null. An empty list or a
	 * negative index gives null.
	 */
	public AVCCData getAVCCData(int index)
	{
		AVCCData d = null;
		for(int i=index;i>=0;i--)
		{
			if(i<avccDataList.size())
			{
				d = avccDataList.get(i);
				if (d != null)
					break;
			}
		}
		return d;
	}
	
	public void addESDSData(ESDSData d)
	{
		esdsDataList.add(d);
	}
	
	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}
	
	/**
	 * Same backward search as getAVCCData, over the ESDS entries.
	 */
	public ESDSData getESDSData(int index)
	{
		ESDSData d = null;
		for(int i=index;i>=0;i--)
		{
			if(i<esdsDataList.size())
			{
				d = esdsDataList.get(i);
				if (d != null)
					break;
			}
		}
		return d;
	}
	
	public List<AVCCData> getAVCCDataList()
	{
		return avccDataList;
	}
	
	public List<ESDSData> getESDSDataList()
	{
		return esdsDataList;
	}
	
	/**
	 * Takes the larger list size rather than the sum; e.g. three AVCC entries and no ESDS entries
	 * give 3, and one entry in each gives 1, not 2.
	 */
	public long getSampleDescriptionCount()
	{
		return Math.max(avccDataList.size(), esdsDataList.size());
	}

	/**
	 * Null when no sinf atom is set or when it yields no track info; isPlayReadyProtected depends
	 * on exactly this null.
	 */
	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo trackInfo = null;
		if (sinfAtom != null)
			trackInfo = sinfAtom.getPlayReadyTrackInfo();
		return trackInfo;
	}
	
	public boolean isPlayReadyProtected() {
		return getPlayReadyTrackInfo() != null;
	}

	public QTAtomsinf getSinfAtom() {
		return sinfAtom;
	}

	/**
	 * The atom is stored even when it gives no track info. When it does, the protected data type
	 * is tested for audio first and then video, so a type that matches both sets only the audio
	 * flag. A type that matches neither leaves dataTypes and the flags as they were. The AMF or
	 * text data-track classification from addDataType is not applied on this path.
	 */
	public void setSinfAtom(QTAtomsinf sinfAtom) {
		this.sinfAtom = sinfAtom;
		if(sinfAtom != null)
		{
			PlayReadyTrackInfo trackInfo = sinfAtom.getPlayReadyTrackInfo();
			if(trackInfo != null)
			{
				boolean isSupported = false;
				String dataType = trackInfo.getDataType();
				if (isAudioType(dataType))
				{
					validAudioFormat = true;
					isSupported = true;
				}
				else if (isVideoType(dataType))
				{
					validVideoFormat = true;
					isSupported = true;
				}
				// protected tracks report their original data type in place of the encrypted one
				if(isSupported)
				{
					dataTypes.clear();
					dataTypes.add(dataType);
				}
			}
		}
	}

	public int getHorizontalResolution() {
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution) {
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution() {
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution) {
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	public double getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}
	
	public int getDataTrackType()
	{
		return dataTrackType;
	}

	public QTTX3GData getTX3GData() {
		return tx3gData;
	}

	public void setTX3GData(QTTX3GData data) {
		this.tx3gData = data;
	}
}
