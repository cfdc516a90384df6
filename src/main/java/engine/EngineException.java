package engine;

/**
 * Engine failure with a code: 1 load failure, 2 bad call or data, 3 invalid operation, 4 memory,
 * stack or runtime.
 */
public class EngineException extends RuntimeException {
	public final int code;

	public EngineException(int code, String message) {
		super(message);
		this.code = code;
	}
}
