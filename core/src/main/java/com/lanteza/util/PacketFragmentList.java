/*
 * Collects fragments in order and keeps their total length, so toByteArray() can allocate the
 * joined array once.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	/**
	 * The sum of getLen() over fragments added through addPacketFragment; fragments added directly
	 * to the returned list are not counted.
	 */
	private int size = 0;

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void addPacketFragments(PacketFragmentList fragmentList)
	{
		// The fragments are shared, not copied.
		for (IPacketFragment fragment : fragmentList.fragments)
			addPacketFragment(fragment);
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	public List<IPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	public int size()
	{
		return size;
	}

	public byte[] toByteArray()
	{
		byte[] out = new byte[size];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			// For example, lengths 3 and 5 give 8 bytes, with the second fragment starting at
			// offset 3.
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), out, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return out;
	}
}
