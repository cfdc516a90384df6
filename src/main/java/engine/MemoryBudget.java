/*
 * Tracks a global byte budget and evicts from registered caches when a request won't fit; before
 * init remaining is -1, so checks are skipped.
 */
package engine;

import common.ObjectList;
import engine.detail.ResourceCache;

public class MemoryBudget {
	private static ObjectList registry = new ObjectList();
	private static int remaining = -1;

	public static void init() {
		// Settings in KiB: 8192 total, 1024 kept give 7,340,032 bytes.
		remaining = 1024 * (Settings.getInt("TotalMemory") - Settings.getInt("KeepMemory"));
	}

	public static void reserve(int amount) {
		if (remaining <= amount && remaining >= 0) {
			reclaim(amount, true);
		}
		remaining -= amount;
	}

	private static void reclaim(int amount, boolean critical) {
		while (true) {
			// Each round evicts up to amount from the cache with most reclaimable bytes over
			// 0x10000.
			int maxReclaimable = 0x10000;
			ResourceCache largestCache = null;
			for (int i = 0; i < registry.size(); i++) {
				ResourceCache cache = (ResourceCache) registry.get(i);
				int reclaimable = cache.reclaimableBytes();
				if (reclaimable > maxReclaimable) {
					maxReclaimable = reclaimable;
					largestCache = cache;
				}
			}

			if (largestCache == null) {
				break;
			}

			largestCache.evictBytes(Math.min(amount, maxReclaimable));
			if (remaining > amount) {
				return;
			}
		}

		if (critical) {
			// Only reserve passes critical, so tryReserve never throws.
			throw new EngineException(4, "System memory overflow " + amount + ":" + remaining);
		}
	}

	public static void register(ResourceCache cache) {
		if (registry.indexOf(cache) >= 0) {
			return;
		}
		registry.add(cache);
	}

	public static int getRemaining() {
		return remaining;
	}

	public static void tryReserve(int amount) {
		if (remaining <= amount && remaining >= 0) {
			reclaim(amount, false);
		}
	}

	public static void release(int amount) {
		remaining += amount;
	}

}
