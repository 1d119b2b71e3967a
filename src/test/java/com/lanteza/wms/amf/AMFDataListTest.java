/*
 * Round-trips an onMetaData-style AMF0 list: a name string, then a mixed array holding a number,
 * an integer, a date, and a nested array of an object and a null. The bytes are checked at both
 * ends, parsed back value by value and reserialised. A second test cuts a buffer short and expects
 * the parser to throw.
 */
package com.lanteza.wms.amf;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

public class AMFDataListTest
{
	@Test
	public void onMetaDataRoundTripsThroughAMF0()
	{
		AMFDataObj track = new AMFDataObj();
		track.put("type", "video");
		track.put("default", new AMFDataItem(true));
		AMFDataArray tracks = new AMFDataArray();
		tracks.add(track);
		tracks.add(new AMFDataItem((String)null));
		AMFDataMixedArray metadata = new AMFDataMixedArray();
		metadata.put("duration", new AMFDataItem(12.5));
		metadata.put("width", new AMFDataItem(640));
		metadata.put("tracks", tracks);
		metadata.put("created", new AMFDataItem(new Date(1000000000000L)));
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem("onMetaData"));
		list.add(metadata);

		byte[] bytes = list.serialize();
		// string marker, 16-bit length, name; then the ECMA array marker with its 32-bit count; object end at the end
		assertArrayEquals(new byte[] {2, 0, 10, 'o', 'n', 'M', 'e', 't', 'a', 'D', 'a', 't', 'a', 8, 0, 0, 0, 4}, Arrays.copyOf(bytes, 18));
		// The last three bytes, an empty key followed by marker 9, close the mixed array.
		assertArrayEquals(new byte[] {0, 0, 9}, Arrays.copyOfRange(bytes, bytes.length - 3, bytes.length));

		AMFDataList parsed = new AMFDataList(ByteBuffer.wrap(bytes));
		assertEquals(2, parsed.size());
		assertEquals("onMetaData", parsed.getString(0));
		assertEquals(AMFData.DATA_TYPE_MIXED_ARRAY, parsed.getType(1));
		AMFDataMixedArray parsedMetadata = (AMFDataMixedArray)parsed.get(1);
		// Keys come back in insertion order, not sorted or hashed.
		assertEquals(Arrays.asList("duration", "width", "tracks", "created"), parsedMetadata.getKeys());
		assertEquals(12.5, parsedMetadata.getDouble("duration"));
		assertEquals(640, parsedMetadata.getInt("width"));
		assertEquals(new Date(1000000000000L).toString(), parsedMetadata.get("created").toString());
		AMFDataArray parsedTracks = (AMFDataArray)parsedMetadata.get("tracks");
		assertEquals(2, parsedTracks.size());
		assertEquals("video", ((AMFDataObj)parsedTracks.get(0)).getString("type"));
		assertEquals("true", ((AMFDataObj)parsedTracks.get(0)).get("default").toString());
		assertEquals(AMFData.DATA_TYPE_NULL, parsedTracks.get(1).getType());
		// Reserialising the parsed list must give the same bytes, so no value, type or key order
		// changed on the way.
		assertArrayEquals(bytes, parsed.serialize());
	}

	@Test
	public void truncatedDataFails()
	{
		byte[] bytes = new AMFDataList(new byte[] {2, 0, 2, 'o', 'k'}).serialize();
		// One byte short, the parser lacks the second character of "ok" and must throw rather than
		// return a partial list.
		assertThrows(RuntimeException.class, () -> new AMFDataList(bytes, 0, bytes.length - 1));
	}
}
