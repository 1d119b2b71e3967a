/*
 * Carries one encryption's output together: the encrypted fragments, the IV used and the subsample
 * list. All three are set once in the constructor, and the getters return the stored references.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragmentList;

import java.util.List;

public class PlayReadyEncryptionResult
{
	private PacketFragmentList fragments = null;
	private byte[] iv = null;
	private List<PlayReadySubSampleInfo> subSamples = null;

	public PlayReadyEncryptionResult(PacketFragmentList fragments, byte[] iv, List<PlayReadySubSampleInfo> subSamples)
	{
		this.fragments = fragments;
		this.iv = iv;
		this.subSamples = subSamples;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public byte[] getIV()
	{
		return iv;
	}

	public List<PlayReadySubSampleInfo> getSubSamples()
	{
		return subSamples;
	}
}
