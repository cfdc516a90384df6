package platform;

/**
 * Takes work for the game thread: {"InitializeConfig", key, type, value, ...}, {"RestartGame"},
 * {"ExitGame"}.
 */
public interface Actionable {
	void putAction(Object[] action);
}
