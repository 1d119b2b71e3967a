/*
 * Serialises an atom tree back into boxes. Each node becomes a 4-byte size, its 4-byte type, and a
 * body that is either its children written recursively or its data. A node with an empty type is
 * taken as the root built by AtomBytesToTree, and only its children are written.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class AtomTreeToBytes
{
	public byte[] toBytes(IAtom atom)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (atom.getType().length() == 0)
		{
			for (IAtom child : atom.getAtoms())
				write(out, child);
		}
		else
			write(out, atom);
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, IAtom atom)
	{
		byte[] body;
		// A node with a child list, even an empty one, is written as a container and its data is
		// ignored; a leaf with null data gets an empty body.
		if (atom.getAtoms() != null)
		{
			ByteArrayOutputStream children = new ByteArrayOutputStream();
			for (IAtom child : atom.getAtoms())
				write(children, child);
			body = children.toByteArray();
		}
		else
			body = atom.getData() == null ? new byte[0] : atom.getData();
		// The size includes the 8 header bytes: a 12-byte body gives size 20.
		out.write(BufferUtils.intToByteArray(8 + body.length), 0, 4);
		// Exactly 4 type bytes are written, so a type shorter than 4 characters makes this write
		// throw IndexOutOfBoundsException.
		out.write(atom.getType().getBytes(StandardCharsets.ISO_8859_1), 0, 4);
		out.write(body, 0, body.length);
	}
}
