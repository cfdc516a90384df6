package engine.detail;

/**
 * A pooled render-queue command: its opcode, a target and extra object, and up to eight ints.
 * A custom draw (opcode 100) carries its name in target and its data in extra.
 */
public final class Command {
	public int opcode;
	public Object target;
	public Object extra;
	public int arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8;
}
