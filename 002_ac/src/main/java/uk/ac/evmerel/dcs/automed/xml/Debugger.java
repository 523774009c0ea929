package uk.ac.evmerel.dcs.automed.xml;

/**
 * AutoMed XML toolkit - A simple utility class holding the current debug level.
 */

public class Debugger {
	private static int debugLevel = 1;
	
	public static void setDebugLevel(int level) {
		// Clamped to -1..10, e.g. 15 becomes 10 and -5 becomes -1.
		debugLevel = level;
		if (debugLevel < -1) debugLevel = -1;
		if (debugLevel > 10) debugLevel = 10;		
	}
	
	public static int getDebugLevel() { return debugLevel; }
	public static boolean atDebugLevel(int argDebugLevel) {
		// True when the current level is at least the one asked for.
		if (debugLevel >= argDebugLevel) return true;
		return false;
	}
	
}
