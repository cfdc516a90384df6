package engine.detail;

import engine.EngineException;

/**
 * Sorted string to integer lookup.
 */
public final class MemberLookup {
	/**
	 * Sorted integer hashes.
	 */
	private int[] hashes;

	/**
	 * Reordered field indices.
	 */
	private int[] indices;

	/**
	 * Lookup name.
	 */
	public final String label;

	/**
	 * Parse comma separated member names.
	 */
	public MemberLookup(String name, String fieldNames) {
		// Any space in the list makes ", " the separator; otherwise a plain comma.
		String[] members = fieldNames.split(fieldNames.indexOf(" ") >= 0 ? ", " : ",");
		this.hashes = new int[members.length];
		this.indices = new int[members.length];
		for (int i = 0; i < members.length; i++) {
			hashes[i] = members[i].trim().hashCode();
			indices[i] = i;
		}
		// sort keys
		for (int i = 0; i < members.length - 1; i++) {
			for (int j = i + 1; j < members.length; j++) {
				swapIfGreater(i, j);
			}
		}
		this.label = name;
	}

	/**
	 * Permutation by value.
	 */
	private void swapIfGreater(int aIndex, int bIndex) {
		if (hashes[aIndex] > hashes[bIndex]) {
			// swap hashes
			int temp = hashes[aIndex];
			hashes[aIndex] = hashes[bIndex];
			hashes[bIndex] = temp;
			// swap indices
			temp = indices[aIndex];
			indices[aIndex] = indices[bIndex];
			indices[bIndex] = temp;
		}
	}

	/**
	 * Find index by name in indices array.
	 */
	public int indexOf(String memberName) {
		// Matches by hash code alone, so two names with equal hashes are indistinguishable. An
		// unknown name throws EngineException code 4.
		int target = memberName.hashCode();
		int imin = 0, imax = hashes.length - 1;
        int imid = 0, midItem = 0;
		while (imax >= imin) {
            imid = ((imax - imin) >> 1) + imin;
			midItem = hashes[imid];
			if (target == midItem) {
				return indices[imid];
			} else if (target > midItem) {
				imin = imid + 1;
			} else {
				imax = imid - 1;
			}
		}
		throw new EngineException(4, "Don't find member: " + memberName);
	}

	@Override
	public boolean equals(Object token) {
		// Matches on the lookup name, letting a container find this object by a String key;
		// anything other than a String does not match.
		return token instanceof String && this.label.equals(token);
	}

}
