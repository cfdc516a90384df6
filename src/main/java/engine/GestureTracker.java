/*
 * Queues pointer events as (action, x, y) triples from push and turns them, one per poll, into a
 * state of 0, 1 or 2: action 1 in state 0 gives 1 and records the start point, action 2 in state 1
 * at least 15 units from the start on either axis gives 2, and action 0 returns to 0. push, poll
 * and reset are synchronized on the class.
 */
package engine;

public final class GestureTracker 
{
	private static int state;
	private static int readPos;
	private static int writePos;
	private static int[] events = new int[128];
	private static int lastX = -1;
	private static int lastY = -1;
	private static int startX = -1;
	private static int startY = -1;

	public static synchronized void poll() 
	{
		if (readPos >= writePos) 
		{
			return;
		}
		// Positions grow by 3 per event and wrap into the first 125 slots, so the three reads stay
		// inside the 128-int array.
		int i = readPos % (events.length - 3);
		readPos += 3;
		int action = events[i++];
		int x = events[i++];
		int y = events[i++];
		lastX = x;
		lastY = y;
		if (action == 2 && state == 1 && (Math.abs(startX - x) >= 15 || Math.abs(startY - y) >= 15)) 
		{
			state = 2;
		} 
		else if (action == 0 && state != 0) 
		{
			state = 0;
		} 
		else if (action == 1 && state == 0) 
		{
			state = 1;
			startX = x;
			startY = y;
		}
	}

	public static synchronized void push(int x, int y, int action) 
	{
		// On an empty queue the condition fails before idx is used, so its negative value is never
		// read.
		int idx = (writePos - 3) % (events.length - 3);
		// When the newest unread event has the same action, its coordinates are overwritten in
		// place instead of queuing another entry.
		if (readPos < writePos && events[idx] == action) 
		{
			events[idx + 1] = x;
			events[idx + 2] = y;
		} 
		else 
		{
			idx = writePos % (events.length - 3);
			writePos += 3;
			events[idx++] = action;
			events[idx++] = x;
			events[idx++] = y;
		}
	}

	public static int getState()
	{
		return state;
	}

	public static int getX() 
	{
		return lastX;
	}

	public static int getY() 
	{
		return lastY;
	}

	public static synchronized void reset() 
	{
		state = 0;
		readPos = writePos = 0;
	}
}
