/*
 * A list of playlist nodes whose methods each lock the list, so the player and setName can read
 * and change it from different threads.
 */
package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

public class Playlist
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public synchronized int size()
	{
		return nodes.size();
	}

	// the item at index, or null
	public synchronized PlaylistNode get(int index)
	{
		return (index >= 0 && index < nodes.size()) ? nodes.get(index) : null;
	}

	public synchronized void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	public synchronized void clear()
	{
		nodes.clear();
	}
}
