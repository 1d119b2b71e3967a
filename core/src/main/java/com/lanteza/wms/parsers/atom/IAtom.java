/*
 * Defines a node of a box tree: a type with either payload data or child nodes, found and removed
 * by type and an optional leading GUID.
 */
package com.lanteza.wms.parsers.atom;

public interface IAtom
{
	public String getType();

	public byte[] getData();

	public void setData(byte[] data);

	public IAtom getAtom(String type);

	// the uuid-style box of that type whose payload starts with the GUID
	public IAtom getAtom(String type, byte[] guid);

	public void addAtom(IAtom atom);

	public void removeAtom(String type, byte[] guid);

	public java.util.List<IAtom> getAtoms();
}
