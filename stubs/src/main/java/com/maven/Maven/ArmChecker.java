package com.maven.Maven;

/**
 * Stand-in for the native CPU check of the 3D-sound engine: answers as a phone with NEON, so
 * every content path of the player is open.
 */
public class ArmChecker
{
	/** 1 when the CPU has NEON. */
	public static int isNeon()
	{
		return 1;
	}

	public static boolean bIsNeon()
	{
		return isNeon() == 1;
	}
}
