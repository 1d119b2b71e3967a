package com.lanteza.wms.stream.publish;

/**
 * Listener of a Stream's playlist: an item starts or stops.
 */
public interface IStreamActionNotify
{
	public void onPlaylistItemStart(Stream stream, PlaylistItem item);

	public void onPlaylistItemStop(Stream stream, PlaylistItem item);
}
