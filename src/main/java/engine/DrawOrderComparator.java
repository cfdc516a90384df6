package engine;

import common.ElementComparator;

/**
 * Lower layer first, then higher priority, then larger transform.m23; fully equal items do not
 * precede each other.
 */
final class DrawOrderComparator implements ElementComparator {
	@Override
	public boolean precedes(Object fst, Object snd) {
		RenderConfig.DrawItem a = (RenderConfig.DrawItem) fst;
		RenderConfig.DrawItem b = (RenderConfig.DrawItem) snd;
		if (a.layer < b.layer) {
			return true;
		}
		if (a.layer > b.layer) {
			return false;
		}
		if (a.priority > b.priority) {
			return true;
		}
		if (a.priority < b.priority) {
			return false;
		}
		return a.transform.m23 > b.transform.m23;
	}
}
