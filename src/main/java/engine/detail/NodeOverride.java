/*
 * Stores override entries in an ObjectList keyed by name and slot, and maps a looked-up name and
 * slot to a replacement name, slot and extra data. putOverride is the single writer. It changes in
 * place the first entry with equal name and slot, or else appends a new one, and it creates the
 * list when given null. The by-name variants store slot -1, which resolveOverride treats as
 * matching any slot. resolveOverride first resets the output descriptor and then applies every
 * matching entry, so the last match in list order wins.
 */
package engine.detail;

import common.ObjectList;

/**
 * Override entry matched by name and slot.
 */
public class NodeOverride {

    public String name;
    public int slot;
    public String path;
    public int depth;
    public JsValue transform;
    public String tag;
    public String meta;

    public NodeOverride() {
    }

    public NodeOverride(final String name, final int slot, final String path, final int depth, final JsValue transform, String tag, String meta) {
        this.name = name;
        this.slot = slot;
        this.path = path;
        this.depth = depth;
        this.transform = transform;
        this.tag = tag;
        this.meta = meta;
    }

    /**
     * Adds an override without transform data.
     */
    public static ObjectList addOverride(ObjectList array, String name, int slot, String path, int depth) {
        return NodeOverride.putOverride(array, name, slot, path, depth, null, null, null);
    }

    /**
     * Adds or updates an override entry.
     */
    public static ObjectList putOverride(ObjectList array, String name, int slot, String path, int depth, JsValue transform,
            String tag, String meta) {
        // A null list yields a fresh one, so callers must keep the returned list instead of the
        // one they passed.
        final ObjectList overrides = array == null ? new ObjectList() : array;

        for (int i = 0; i < overrides.size(); i++) {
            final NodeOverride o = (NodeOverride) overrides.get(i);

            // Needs both name and slot to be equal; by-name entries carry slot -1, so they only
            // collide with other by-name entries of the same name.
            if (o.name.equals(name) && o.slot == slot) {
                o.path = path;
                o.depth = depth;
                // The stored transform is always a newly constructed JsValue, also when null was
                // passed, so the field is never set to the null argument itself.
                o.transform = new JsValue(transform);
                o.tag = tag;
                o.meta = meta;
                return overrides;
            }
        }

        overrides.add(new NodeOverride(name, slot, path, depth, new JsValue(transform), tag, meta));
        return overrides;
    }

    /**
     * Adds an override by name with slot and depth set to -1 and no transform or metadata.
     */
    public static ObjectList addOverrideByName(ObjectList array, String name, String path) {
        return NodeOverride.putOverride(array, name, -1, path, -1, null, null, null);
    }

    /**
     * Adds an override by name with explicit transform and metadata.
     */
    public static ObjectList putOverrideByName(ObjectList array, String name, String path, final JsValue transform, final String tag,
            final String meta) {
        return NodeOverride.putOverride(array, name, -1, path, -1, transform, tag, meta);
    }

    /**
     * Fills desc with the overrides matching key and slot; without a match it keeps key and slot.
     */
    public static void resolveOverride(final String key, final int slot, final ObjectList overrides, final NodeOverride desc) {
        // Starts from the identity mapping: without a matching entry desc keeps key and slot, and
        // transform, tag and meta stay null.
        desc.name = key;
        desc.slot = slot;
        desc.transform = null;
        desc.tag = null;
        desc.meta = null;

        if (overrides == null || overrides.size() < 1) {
            return;
        }

        for (int i = 0; i < overrides.size(); i++) {
            final NodeOverride entry = (NodeOverride) overrides.get(i);
            if (!key.equals(entry.name)) {
                continue;
            }

            // A non-negative entry slot must equal the requested slot, and it then replaces both
            // name and slot: entry ("arm",2,"limb",5) turns ("arm",2) into ("limb",5) and leaves
            // ("arm",3) unchanged.
            if (entry.slot >= 0) {
                if (entry.slot != slot) {
                    continue;
                }

                desc.name = entry.path;
                desc.slot = entry.depth;
            } else {
                // A by-name entry (slot -1) renames for every slot and keeps the caller's slot.
                desc.name = entry.path;
            }

            // The loop has no break, so a later matching entry overwrites these values from an
            // earlier one.
            desc.transform = entry.transform;
            desc.tag = entry.tag;
            desc.meta = entry.meta;
        }
    }

}
