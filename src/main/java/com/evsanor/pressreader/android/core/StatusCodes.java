/*
 * Tells whether a status code falls outside a fixed set: zero and the listed codes are known, and
 * any other value is unknown.
 */
package com.evsanor.pressreader.android.core;

import java.util.HashSet;

public final class StatusCodes {
	
	// Status codes the app knows; any other non-zero code counts as unknown
	private static final HashSet<Integer> knownStatusCodes = new HashSet<Integer>();
	
	static {
		knownStatusCodes.add(1);
		knownStatusCodes.add(2);
		knownStatusCodes.add(3);
		knownStatusCodes.add(4);
		knownStatusCodes.add(5);
		knownStatusCodes.add(6);
		knownStatusCodes.add(7);
		knownStatusCodes.add(100);
		knownStatusCodes.add(101);
		knownStatusCodes.add(200);
		knownStatusCodes.add(201);
		knownStatusCodes.add(202);
		knownStatusCodes.add(203);
		knownStatusCodes.add(204);
		knownStatusCodes.add(206);
		knownStatusCodes.add(400);
		knownStatusCodes.add(401);
		knownStatusCodes.add(401);
		knownStatusCodes.add(410);
		knownStatusCodes.add(411);
		knownStatusCodes.add(420);
		knownStatusCodes.add(421);
		knownStatusCodes.add(450);
		knownStatusCodes.add(451);
	}
	

    public static boolean isUnknownStatus(int statusCode) {
        // For example, 0 gives false, 206 gives false because it is listed, and 300 gives true.
        // The set is filled once when the class loads and is only read afterwards.
        return statusCode != 0 && !knownStatusCodes.contains(statusCode);
    }
}
