package testsupport;

import common.BufferUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Assembles compiled scripts (*.cs) for tests: functions of opcode lists, in the file format
 * PackedData reads, encoded with BufferUtils.decode. Builtins are reached by a name with their
 * hash code and argument digit (see {@link #name}); their real names stay unknown.
 */
public final class Scripts {
	public static final int PUSH_BOOL = 1, PUSH_INT = 2, PUSH_ICONST = 3, PUSH_STR = 4, LOAD_LOCAL = 5, LOAD_PATH = 6,
			STORE_LOCAL = 7, STORE_PATH = 8, POP = 9, PUSH_NULL = 10, OP_LOCAL = 11, CALL = 13, RETURN = 14,
			JUMP_IF_FALSE = 15, JUMP = 16, CASE = 17, UNARY = 18, BINARY = 19, BIND_LOCAL = 22, APPEND_LOCAL = 23;
	/** Global variables: the slot of LOAD_PATH / STORE_PATH. */
	public static final int GLOBALS = -2;
	/** Builtins: yield to the next frame, and print a value. */
	public static final String YIELD = name(1252859529, 0), LOG = name(73596374, 1);

	private final Map<String, Fn> functions = new LinkedHashMap<String, Fn>();

	/** A function; its name ends with its argument count. */
	public Fn fn(String name) {
		Fn fn = new Fn();
		functions.put(name, fn);
		return fn;
	}

	/** A name of argc arguments whose hashCode is hash: seven characters and the digit. */
	public static String name(int hash, int argc) {
		long target = ((hash - ('0' + argc)) * 0xBDEF7BDFL /* 31^-1 mod 2^32 */) & 0xFFFFFFFFL;
		long offset = 0;
		for (int i = 0; i < 7; i++) {
			offset = offset * 31 + 'A';
		}
		long value = (target - offset) & 0xFFFFFFFFL;
		char[] chars = new char[7];
		for (int i = 6; i >= 0; i--) {
			chars[i] = (char) ('A' + value % 31);
			value /= 31;
		}
		return new String(chars) + argc;
	}

	/** The file's bytes: the payload's length, then the payload encoded with that length's digits. */
	public byte[] build() throws IOException {
		List<String> pool = new ArrayList<String>();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(functions.size());
		for (String name : functions.keySet()) {
			out.writeUTF(name);
		}
		for (Fn fn : functions.values()) {
			for (String s : fn.strings) {
				if (!pool.contains(s)) {
					pool.add(s);
				}
			}
		}
		out.writeShort(pool.size());
		for (String s : pool) {
			out.writeUTF(s);
		}
		out.writeShort(functions.size());
		for (Fn fn : functions.values()) {
			out.writeShort(fn.strings.size());
			for (String s : fn.strings) {
				out.writeShort(pool.indexOf(s));
			}
		}
		out.writeShort(functions.size());
		for (Fn fn : functions.values()) {
			out.writeShort(fn.ints.size());
			for (int v : fn.ints) {
				out.writeInt(v);
			}
		}
		out.writeShort(functions.size());
		for (Fn fn : functions.values()) {
			out.writeShort(fn.code.size());
			for (int unit : fn.code) {
				out.writeShort(unit);
			}
		}
		byte[] payload = bytes.toByteArray();
		BufferUtils.decode(payload, String.valueOf(payload.length).getBytes());
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		new DataOutputStream(file).writeInt(payload.length);
		file.write(payload);
		return file.toByteArray();
	}

	/** One function's constants and code. */
	public static final class Fn {
		final List<String> strings = new ArrayList<String>();
		final List<Integer> ints = new ArrayList<Integer>();
		public final List<Integer> code = new ArrayList<Integer>();

		/** An instruction with a signed operand (-1024 to 1023). */
		public Fn op(int opcode, int operand) {
			code.add(((operand + 1024) << 5) | opcode);
			return this;
		}

		public Fn op(int opcode) {
			return op(opcode, 0);
		}

		/** A jump to an absolute pc. */
		public Fn jump(int opcode, int pc) {
			code.add((pc << 5) | opcode);
			return this;
		}

		/** The next instruction's pc. */
		public int pc() {
			return code.size();
		}

		public Fn str(String s) {
			if (!strings.contains(s)) {
				strings.add(s);
			}
			return op(PUSH_STR, strings.indexOf(s));
		}

		public Fn num(int v) {
			if (v >= -1024 && v <= 1023) {
				return op(PUSH_INT, v);
			}
			ints.add(v);
			return op(PUSH_ICONST, ints.size() - 1);
		}

		/** Pushes each value: a String, an Integer or a Boolean. */
		public Fn push(Object... values) {
			for (Object v : values) {
				if (v instanceof String) {
					str((String) v);
				} else if (v instanceof Boolean) {
					op(PUSH_BOOL, (Boolean) v ? 1 : 0);
				} else {
					num((Integer) v);
				}
			}
			return this;
		}

		/** global = value */
		public Fn set(String global, Object value) {
			str(global).num(1).push(value);
			return op(STORE_PATH, GLOBALS);
		}

		/** Pushes a global's value. */
		public Fn get(String global) {
			str(global).num(1);
			return op(LOAD_PATH, GLOBALS);
		}

		/** Calls a function with the arguments on the stack; frameSize is this function's local count. */
		public Fn call(String name, int frameSize) {
			num(frameSize);
			if (!strings.contains(name)) {
				strings.add(name);
			}
			return op(CALL, strings.indexOf(name));
		}

		/** Calls with the given arguments and drops the result. */
		public Fn invoke(String name, Object... args) {
			push(args);
			call(name, 0);
			return op(POP);
		}

		public Fn ret() {
			return op(PUSH_NULL).op(RETURN);
		}
	}
}
