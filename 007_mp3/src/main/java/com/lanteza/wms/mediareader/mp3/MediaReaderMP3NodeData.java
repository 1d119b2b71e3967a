package com.lanteza.wms.mediareader.mp3;

/**
 * Per playlist node state of an MP3 reader; MediaReaderMP3 keeps none yet, so its nodeData field stays null.
 */
public class MediaReaderMP3NodeData
{
}
