/*
 * Audio source of a transcoder stream, adding nothing to TranscoderStreamSourceBase.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceAudio extends TranscoderStreamSourceBase
{
}
