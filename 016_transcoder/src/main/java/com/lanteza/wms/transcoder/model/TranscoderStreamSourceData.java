package com.lanteza.wms.transcoder.model;

// The data of the transcoder's source
public class TranscoderStreamSourceData extends TranscoderStreamSourceBase
{
}
