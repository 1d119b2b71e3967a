/*
 * Holds an audio and a video data rate, both zero until set.
 */
package com.lanteza.util;

public class OnMetadataBasic
{
	public double audiodatarate = 0;
	public double videodatarate = 0;
}
