package engine;

import common.ElementComparator;

/**
 * Sorts captured commands for a blended replay: true when a goes after b. Top-render commands
 * (notTopRender 0) last, then lower stack value first, then back to front (smaller view m23
 * first); fully equal items keep their order.
 */
final class DrawOrderComparator implements ElementComparator {
	@Override
	public boolean greaterThan(Object fst, Object snd) {
		RenderQueue.RenderCommand a = (RenderQueue.RenderCommand) fst;
		RenderQueue.RenderCommand b = (RenderQueue.RenderCommand) snd;
		if (a.notTopRender < b.notTopRender) {
			return true;
		}
		if (a.notTopRender > b.notTopRender) {
			return false;
		}
		if (a.stackValue > b.stackValue) {
			return true;
		}
		if (a.stackValue < b.stackValue) {
			return false;
		}
		return a.viewMatrix.m23 > b.viewMatrix.m23;
	}
}
