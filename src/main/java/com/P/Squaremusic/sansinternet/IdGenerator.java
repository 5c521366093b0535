package com.P.Squaremusic.sansinternet;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique within the process, so PendingIntents don't replace
 * each other.
 */
public final class IdGenerator {
	private static final AtomicInteger NEXT = new AtomicInteger(1);

	private IdGenerator() {
	}

	public static int next() {
		return NEXT.getAndIncrement();
	}
}
