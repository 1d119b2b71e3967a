/*
 * Holds the bit fields of one MPEG audio frame header as MP3BufferedDecoder decodes them, plus the
 * sync bits that later headers are checked against.
 */
package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
	public int h_layer = 0;          // 1, 2 or 3
	public int h_mode = 0;           // 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel
	public int h_version = 0;               // version bits: 0 MPEG-2.5, 2 MPEG-2, 3 MPEG-1
	public int h_bitrate_index = 0;
	public int h_sample_frequency = 0;      // sample rate index 0..2
	public int h_padding_bit = 0;
	public int h_protection_bit = 1;        // 0 when a CRC follows the header
	public int h_syncword = 0;              // header bits a strict sync must match
}
