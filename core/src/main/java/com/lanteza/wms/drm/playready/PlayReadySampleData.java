/*
 * Collects encryption results for a run of samples and serializes them lazily into one block: a
 * 4-byte sample count, then each sample's IV and, when any sample has subsamples, its subsample
 * table. add drops the cached bytes and getData rebuilds them through flush when needed.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PlayReadySampleData
{
	private List<PlayReadyEncryptionResult> samples = new ArrayList<PlayReadyEncryptionResult>();
	/**
	 * Once any added sample has subsamples this stays true, and every sample then gets a subsample
	 * count in the output.
	 */
	private boolean hasSubSamples = false;
	private byte[] data = null;

	public void add(PlayReadyEncryptionResult result)
	{
		samples.add(result);
		if (result.getSubSamples() != null)
			hasSubSamples = true;
		// Drops the cached bytes so the next getData rebuilds them with the new sample.
		data = null;
	}

	public void flush()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(BufferUtils.intToByteArray(samples.size(), 4));
		for (PlayReadyEncryptionResult sample : samples)
		{
			out.writeBytes(sample.getIV());
			if (!hasSubSamples)
				continue;
			List<PlayReadySubSampleInfo> subSamples = sample.getSubSamples();
			// A sample without a list writes count 0 and nothing more; two samples with 8-byte
			// IVs, one having two subsamples, give 4 + (8+2+2*6) + (8+2) = 36 bytes.
			out.writeBytes(BufferUtils.intToByteArray(subSamples == null ? 0 : subSamples.size(), 2));
			if (subSamples == null)
				continue;
			for (PlayReadySubSampleInfo subSample : subSamples)
			{
				out.writeBytes(BufferUtils.intToByteArray(subSample.bytesClear, 2));
				out.writeBytes(BufferUtils.intToByteArray(subSample.bytesEncrypted, 4));
			}
		}
		data = out.toByteArray();
	}

	public byte[] getData()
	{
		if (data == null)
			flush();
		return data;
	}

	public boolean hasSubSamples()
	{
		return hasSubSamples;
	}
}
