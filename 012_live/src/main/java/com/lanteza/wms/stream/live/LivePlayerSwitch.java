/*
 * Holds the name and transition value of a live stream switch, along with switch state fields
 * visible to the rest of the package. Those fields start as not found, -1 for the key frame
 * sequence, mode and last sequence, and 0 for the offset and target.
 */
package com.lanteza.wms.stream.live;

public class LivePlayerSwitch
{
	private String name = null;
	private int playerTransition = 0;

	boolean switchTimecodeFound = false;
	long switchVideoKeyFrameSeq = -1;
	int switchMode = -1;
	long switchTimecodeOffset = 0;
	long lastSeq = -1;
	long switchTimecodeTarget = 0;

	public LivePlayerSwitch(String name, String queryStr, int playerTransition)
	{
		this.name = name;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
