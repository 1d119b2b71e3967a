/*
 * Concrete stream source type that adds nothing to TranscoderStreamSourceBase.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceData extends TranscoderStreamSourceBase
{
}
