/*
 * Parses a byte array of size-prefixed boxes into a tree of Atom nodes. Each box is a 4-byte size
 * read through BufferUtils, a 4-character type, then its payload. Types listed in CONTAINERS are
 * parsed recursively into child lists; every other box keeps a copy of its payload as data.
 * bytesToAtoms wraps the top-level boxes in a root with an empty type, which AtomTreeToBytes
 * recognises and writes without a header of its own.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AtomBytesToTree
{
	/**
	 * Only these types are split into children; any other box, even one whose payload holds boxes,
	 * stays as opaque data.
	 */
	static final Set<String> CONTAINERS = new HashSet<String>(Arrays.asList("moov", "trak", "mdia", "minf", "stbl", "mvex", "moof", "traf", "dinf", "edts"));

	static class Atom implements IAtom
	{
		private String type = null;
		private byte[] data = null;
		/**
		 * Null for a leaf until addAtom creates the list. Containers built by parse get an empty
		 * list up front, so an empty container is still written back as a container.
		 */
		private List<IAtom> atoms = null;

		Atom(String type)
		{
			this.type = type;
		}

		public String getType()
		{
			return type;
		}

		public byte[] getData()
		{
			return data;
		}

		public void setData(byte[] data)
		{
			this.data = data;
		}

		public List<IAtom> getAtoms()
		{
			return atoms;
		}

		public IAtom getAtom(String type)
		{
			return getAtom(type, null);
		}

		public IAtom getAtom(String type, byte[] guid)
		{
			if (atoms == null)
				return null;
			for (IAtom atom : atoms)
			{
				if (matches(atom, type, guid))
					return atom;
			}
			return null;
		}

		/**
		 * With a GUID, the box's data must start with those bytes. For example, a 20-byte payload
		 * matches a 16-byte GUID when its first 16 bytes are equal. A payload shorter than the
		 * GUID, or a container with null data, never matches.
		 */
		static boolean matches(IAtom atom, String type, byte[] guid)
		{
			if (!atom.getType().equals(type))
				return false;
			if (guid == null)
				return true;
			byte[] data = atom.getData();
			return data != null && data.length >= guid.length && Arrays.equals(Arrays.copyOf(data, guid.length), guid);
		}

		public void addAtom(IAtom atom)
		{
			if (atoms == null)
				atoms = new ArrayList<IAtom>();
			atoms.add(atom);
		}

		public void removeAtom(String type, byte[] guid)
		{
			if (atoms == null)
				return;
			// Walks backwards so that removing an entry does not shift entries not yet checked;
			// every match is removed, not only the first.
			for (int i = atoms.size() - 1; i >= 0; i--)
			{
				if (matches(atoms.get(i), type, guid))
					atoms.remove(i);
			}
		}
	}

	// a root holding the top-level boxes of the bytes
	public IAtom bytesToAtoms(byte[] bytes)
	{
		Atom root = new Atom("");
		root.atoms = new ArrayList<IAtom>();
		parse(bytes, 0, bytes.length, root);
		return root;
	}

	// the first box of the bytes
	public IAtom bytesToAtom(byte[] bytes)
	{
		IAtom root = bytesToAtoms(bytes);
		return root.getAtoms().isEmpty() ? null : root.getAtoms().get(0);
	}

	private static void parse(byte[] bytes, int pos, int end, Atom parent)
	{
		// Stops when fewer than 8 bytes remain for a header, or at a size below 8 or one reaching
		// past end; the bytes after that point are ignored without error. For example, with end
		// 100, a box at 90 with size 16 would end at 106, so parsing stops there.
		while (pos + 8 <= end)
		{
			int size = BufferUtils.byteArrayToInt(bytes, pos, 4);
			if (size < 8 || pos + size > end)
				break;
			// ISO-8859-1 maps each byte to exactly one char, so the type is always 4 characters
			// and converts back to the same bytes.
			Atom atom = new Atom(new String(bytes, pos + 4, 4, StandardCharsets.ISO_8859_1));
			if (CONTAINERS.contains(atom.type))
			{
				atom.atoms = new ArrayList<IAtom>();
				// The child parse is bounded by this box's own end, so a child never reads past
				// its parent.
				parse(bytes, pos + 8, pos + size, atom);
			}
			else
				atom.data = Arrays.copyOfRange(bytes, pos + 8, pos + size);
			parent.addAtom(atom);
			pos += size;
		}
	}
}
