/*
 * Runs compiled script functions as cooperative threads on a stack-based bytecode interpreter.
 * Each ScriptThread owns a value stack, a local-slot array and call frames; executeOps decodes
 * 16-bit instructions until the code ends or blockLevel becomes nonzero. runScheduler first merges
 * runQueue into allThreads by priority, then walks allThreads, running each live thread with a
 * pending call and destroying threads whose code has ended. A call looks in the shared functionMap
 * first, then the builtins chosen by name hash, then HostFunctions. Pooled workers run
 * callFunction synchronously, and the static globals, symbolTable and queues are shared by every
 * thread.
 */
package engine;

import common.DoublyLinkedList;
import common.ObjectHashMap;
import common.ObjectList;
import engine.detail.JsValue;
import engine.detail.MemberLookup;
import engine.detail.PackedData;
import engine.detail.ResourceCache;
import extend.Logger;

public final class ScriptThread {
	/**
	 * Forked children held back because their priority isn't below the caller's; forkThread later
	 * moves entries added past a saved size into runQueue and runs them.
	 */
	private static final DoublyLinkedList waitingThreads;
	private static final ResourceCache scriptCache;
	/**
	 * MemberLookup entries searched by name with indexOf; a value bound by bindStruct keeps an
	 * index into this list, which resolveMember uses to turn string keys into element indexes.
	 */
	private static final ObjectList symbolTable;
	/**
	 * Shared by every thread; a path whose slot operand is negative but not -1 starts here.
	 */
	public static ObjectHashMap globals;
	private static final ObjectList allThreads;
	/**
	 * Threads started during a pass; the next runScheduler call sorts them into allThreads and
	 * empties this list.
	 */
	private static final ObjectList runQueue;
	/**
	 * One row of nine argument values per pooled worker, selected by poolIndex so nested builtin
	 * calls don't share a buffer.
	 */
	private static final JsValue[][] pooledArgs;
	/**
	 * Result slot per callFunction nesting level; the returned object is reused, so a caller must
	 * copy it before another call at the same level.
	 */
	private static final JsValue[] returnValues;
	private static final JsValue[] argBuffer;
	private static final ScriptThread[] threadPool;
	/**
	 * Marker pushed on callStack for each active frame; it is never scheduled.
	 */
	private static final ScriptThread sentinelThread;
	/**
	 * Scratch buffer shared by all threads; each user clears it first and copies the text out
	 * before returning.
	 */
	private static final StringBuffer nameBuffer;
	/**
	 * One-shot priority for the next forked child; 0 means the child takes the forking thread's
	 * priority.
	 */
	private static int nextPriority;
	/**
	 * One-shot sizes for the next child constructor; they are used only when all three are at
	 * least 1, then reset to 0.
	 */
	private static int initCallDepth;
	private static int initLocalSize;
	private static int initStackSize;
	/**
	 * Priority of the thread runScheduler is visiting; a child forked with a lower number is run
	 * immediately.
	 */
	private static int priorityLimit;
	/**
	 * Instructions executed since the last runScheduler call began.
	 */
	private static int opCount;
	/**
	 * Depth of nested callFunction calls; 0 means none, so the first call uses threadPool[1].
	 */
	private static int poolIndex;
	private static ScriptThread currentThread;

	private final ObjectList children;
	/**
	 * One list shared by a parent and all its descendants; canContinue only looks at its last
	 * entry.
	 */
	private final ObjectList waiters;
	/**
	 * Shared by reference with child threads and borrowed by pooled workers during callFunction,
	 * so loadScript and importFunctions affect them all.
	 */
	private ObjectHashMap functionMap;
	/**
	 * Variables addressed by slot operand -1, shared with child threads like functionMap.
	 */
	private ObjectHashMap nativeValues;
	/**
	 * Names of active calls, starting with the "Script" entry pushed by scheduleCall; a builtin's
	 * entry is removed as soon as it returns.
	 */
	private final ObjectList callTrace = new ObjectList();
	/**
	 * Holds a sentinel per active frame plus threads to destroy when that frame returns.
	 */
	private final ObjectList callStack = new ObjectList();
	private JsValue[] valueStack;
	private int stackTop;
	private int frameDepth;
	private CallFrame[] callFrames;
	/**
	 * Locals of every active frame in one array; the current frame starts at frameBase.
	 */
	private JsValue[] frameValues;
	/**
	 * Set only for threadPool workers, which may not fork threads.
	 */
	private boolean pooled;
	private boolean alive;
	private int pc;
	private short[] code;
	private String[] stringConsts;
	private int[] intConsts;
	private FunctionDef currentFunction;
	private HostFunctions hostFunctions;
	/**
	 * Set by scheduleCall; runScheduler skips threads without it.
	 */
	private boolean hasPendingCall;
	private ScriptThread parentThread;
	/**
	 * Bytes reserved from MemoryBudget in initialize and released in destroy.
	 */
	private int memoryReserve;
	private int priority;
	private boolean suspended;
	private int frameBase;
	/**
	 * While nonzero executeOps stops; runScheduler lowers it by one per visit. A value of 3 set
	 * during a pass drops to 2 that pass, and the thread executes again on the third following
	 * pass.
	 */
	private int blockLevel;
	private String scriptName;
	/**
	 * Scratch result reused by builtins; resolveFunction copies it onto the value stack before the
	 * next builtin can overwrite it.
	 */
	private final JsValue returnValue = new JsValue();

	/**
	 * The child shares the parent's function map, native values and waiters list, and takes the
	 * one-shot sizes if a builtin set them, clearing them so the following child falls back to 16,
	 * 32 and 64.
	 */
	private ScriptThread(ScriptThread parent) {
		this.functionMap = parent.functionMap;
		this.nativeValues = parent.nativeValues;
		this.children = new ObjectList();
		this.waiters = parent.waiters;
		if (initCallDepth >= 1 && initStackSize >= 1 && initLocalSize >= 1) {
			this.initialize(parent.hostFunctions, initCallDepth, initStackSize, initLocalSize);
			initCallDepth = 0;
			initStackSize = 0;
			initLocalSize = 0;
		} else {
			this.initialize(parent.hostFunctions, 16, 32, 64);
		}

		this.parentThread = parent;
		this.scriptName = parent.scriptName;
	}

	/**
	 * The stack top holds the path length, with the path entries below it; for a negative slot the
	 * first entry is a variable name. Example: stack [..., "n", k, 2] with slot -2 lowers stackTop
	 * by 3, looks up globals["n"], then resolves the one key k. The entries are read after
	 * stackTop is lowered, so later pushes overwrite them.
	 */
	private JsValue loadOperand(int slot) {
		int depth = this.valueStack[this.stackTop - 1].getNumber();
		this.stackTop -= depth + 1;
		int base = this.stackTop;
		JsValue target;
		if (slot < 0) {
			if (slot == -1) {
				target = getOrCreate(this.nativeValues, this.valueStack[base].getString());
			} else {
				target = getOrCreate(globals, this.valueStack[base].getString());
			}

			target = target.dereference();
			if (depth == 1) {
				return target;
			}

			++base;
			--depth;
		} else {
			target = this.frameValues[this.frameBase + slot];
			target = target.dereference();
		}

		return this.resolveMember(target, base, depth);
	}

	public static JsValue getGlobal(String name) {
		return lookupValue(globals, name);
	}

	private static JsValue lookupValue(ObjectHashMap map, String name) {
		return (JsValue) map.get(name);
	}

	/**
	 * Follows count keys from the stack, creating any missing element by storing null under it and
	 * resolving again. A string key missing on a struct-bound value is first mapped to an index by
	 * the symbolTable entry at target's number.
	 */
	private JsValue resolveMember(JsValue target, int base, int count) {
		for (int i = 0; i < count; ++i) {
			JsValue key = this.valueStack[base + i];
			JsValue element = target.resolveElement(key, symbolTable);
			if (element == null) {
				if (key.getType() == JsValue.JSSTR) {
					this.returnValue.setNumber(((MemberLookup) symbolTable.get(target.getNumber())).indexOf(key.getString()));
					target.setArrayElement(this.returnValue, null);
				} else {
					target.setArrayElement(key, null);
				}

				target = target.resolveElement(key, symbolTable);
			} else {
				target = element;
			}
		}

		return target.dereference();
	}

	/**
	 * A detached thread is never added to allThreads, so runScheduler won't run it; others are
	 * appended at priority 50 without re-sorting.
	 */
	public static ScriptThread createThread(HostFunctions hostFunctions, int callDepth, int stackSize, int localSize, boolean detached) {
		ScriptThread thread = new ScriptThread(hostFunctions, callDepth, stackSize, localSize);
		if (!detached) {
			allThreads.add(thread);
			thread.priority = 50;
		}

		return thread;
	}

	private ScriptThread(HostFunctions hostFunctions, int callDepth, int stackSize, int localSize) {
		this.functionMap = new ObjectHashMap(256);
		this.nativeValues = new ObjectHashMap(128);
		this.children = new ObjectList();
		this.waiters = new ObjectList();
		this.initialize(hostFunctions, callDepth, stackSize, localSize);
	}

	/**
	 * args[0] names the script function and the rest are its arguments. Example: a builtin name
	 * ending in '3' with args ["Foo", a, b] gives argc 2, target "Foo_2", and args become [a, b,
	 * ...]. The child is attached to the caller or, when fromRoot is set, to the root thread.
	 */
	private ScriptThread forkThread(ScriptThread caller, String functionName, JsValue[] args, boolean fromRoot) {
		if (this.pooled) {
			throw new RuntimeException("Don't start thread");
		} else {
			ScriptThread parent = fromRoot ? this.getRoot() : caller;
			ScriptThread child = new ScriptThread(parent);
			// One less than the builtin's count because args[0] is the function name.
			int argc = this.argCount(functionName) - 1;
			nameBuffer.setLength(0);
			nameBuffer.append(args[0].getString()).append('_').append(argc);
			String targetName = nameBuffer.toString();
			nameBuffer.setLength(0);

			// drop the function name from the front of the argument list
			for (int i = 0; i < argc; ++i) {
				args[i].assign(args[i + 1]);
			}

			parent.children.add(child);
			child.scheduleCall(targetName, args);
			// Use the one-shot priority once, then fall back to the forking thread's own.
			if (nextPriority > 0) {
				child.priority = nextPriority;
				nextPriority = 0;
			} else {
				child.priority = this.priority;
			}

			// A priority number below the running thread's runs the child right now; otherwise it
			// is sorted into allThreads. When the caller isn't in runQueue, children deferred
			// while this child ran are drained and run too; when it is, a child not below the
			// caller's priority waits in waitingThreads.
			if (child.priority < priorityLimit) {
				if (runQueue.indexOf(caller) < 0) {
					runQueue.add(child);
					int waitingCount = waitingThreads.size();
					this.releaseThread(child);

					while (waitingThreads.size() > waitingCount) {
						ScriptThread waiting = (ScriptThread) waitingThreads.removeAt(waitingCount);
						runQueue.add(waiting);
						this.releaseThread(waiting);
					}
				} else if (child.priority < caller.priority) {
					runQueue.add(child);
					this.releaseThread(child);
				} else {
					waitingThreads.addLast(child);
				}
			} else {
				insertByPriority(child);
			}

			return child;
		}
	}

	/**
	 * For nine name hashes, the first argument on the stack holds the real function name, whose
	 * digit must be one less than argc. The arguments are shifted down one place over the name and
	 * stackTop drops by one. Any other name returns null and leaves the stack alone.
	 */
	private String extractCallName(String functionName, int argc) {
		switch (functionName.hashCode()) {
		case -1442983381:
		case -1442983380:
		case -1442983379:
		case -1442983378:
		case -1442983377:
		case -1442983376:
		case -1442983375:
		case -1442983374:
		case -1442983373:
			String calledName = this.valueStack[this.stackTop - argc].getString();
			if (this.argCount(calledName) != argc - 1) {
				throw new RuntimeException("Don't call function " + calledName);
			}

			while (argc > 0) {
				this.valueStack[this.stackTop - argc].assign(this.valueStack[this.stackTop - argc + 1]);
				--argc;
			}

			--this.stackTop;
			return calledName;
		default:
			return null;
		}
	}

	public static void clearCache() {
		scriptCache.clear();
	}

	/**
	 * Saves the caller's function, pc, frame base and the stack position below the arguments, so
	 * popFrame can put the return value there. frameSize moves frameBase past the caller's locals;
	 * running out of CallFrame objects becomes EngineException code 3.
	 */
	private void pushFrame(int frameSize, FunctionDef function, int argc) {
		try {
			this.callFrames[this.frameDepth].set(this.currentFunction, this.pc, this.frameBase, this.stackTop - argc);
			++this.frameDepth;
		} catch (IndexOutOfBoundsException e) {
			throw new EngineException(3, "Function stack overflow");
		}

		this.currentFunction = function;
		this.frameBase += frameSize;
		this.stringConsts = this.currentFunction.stringConsts;
		this.intConsts = this.currentFunction.intConsts;
		this.code = this.currentFunction.code;
		this.pc = 0;
	}

	private void pushArgs(int count, JsValue[] args) {
		for (int i = 0; i < count; ++i) {
			this.valueStack[this.stackTop++].assign(args[i]);
		}

	}

	/**
	 * Writes into an existing value so that references to it see the change; a new name gets its
	 * own copy.
	 */
	private static void putValue(ObjectHashMap map, String name, JsValue value) {
		JsValue existing = (JsValue) map.get(name);
		if (existing == null) {
			map.put(name, new JsValue(value));
		} else {
			existing.assign(value);
		}
	}

	public static void bindSymbol(JsValue value, String name) {
		value.bindStruct(symbolTable.indexOf(name));
	}

	/**
	 * Sizes are raised to at least 16 frames, 64 locals and 32 stack slots. Example: 64 locals
	 * reserve (64 + 32) * 24 + 1024 = 3328 bytes.
	 */
	private void initialize(HostFunctions hostFunctions, int callDepth, int stackSize, int localSize) {
		this.hostFunctions = hostFunctions;
		this.alive = true;
		this.callFrames = new CallFrame[Math.max(callDepth, 16)];
		for (int i = 0; i < this.callFrames.length; ++i) {
			this.callFrames[i] = new CallFrame();
		}

		this.frameValues = new JsValue[Math.max(localSize, 64)];
		for (int i = 0; i < this.frameValues.length; ++i) {
			this.frameValues[i] = new JsValue();
		}

		this.valueStack = new JsValue[Math.max(stackSize, 32)];
		for (int i = 0; i < this.valueStack.length; ++i) {
			this.valueStack[i] = new JsValue();
		}

		this.memoryReserve = (this.frameValues.length + 32) * 24 + 1024;
		MemoryBudget.reserve(this.memoryReserve);
	}

	/**
	 * Runs the thread until it ends or blocks, then removes one block level as runScheduler does.
	 * A thread that ends here is destroyed when runScheduler next visits it, because executeOps
	 * then reports completion immediately.
	 */
	private void releaseThread(ScriptThread thread) {
		thread.executeOps();
		if (thread.blockLevel > 0) {
			--thread.blockLevel;
		}

	}

	public static void setGlobal(String name, JsValue value) {
		putValue(globals, name, value);
	}

	/**
	 * A missing name is added as a new default JsValue, so reads and writes through a path never
	 * see null at the first step.
	 */
	private static JsValue getOrCreate(ObjectHashMap map, String name) {
		JsValue value = (JsValue) map.get(name);
		if (value == null) {
			value = new JsValue();
			map.put(name, value);
		}

		return value;
	}

	/**
	 * Returns the script function. For a builtin it returns null after running it at once and
	 * pushing its result in place of its argc arguments. Pooled workers copy arguments into their
	 * own pooledArgs row, so a nested callFunction doesn't overwrite argBuffer. Either buffer
	 * holds at most 9 arguments.
	 */
	private FunctionDef resolveFunction(String name, int argc) {
		FunctionDef function = (FunctionDef) this.functionMap.get(name);
		if (function != null) {
			return function;
		}

		JsValue[] args;
		if (this.pooled) {
			args = pooledArgs[poolIndex];
		} else {
			args = argBuffer;
		}

		// The arguments are popped before the builtin runs and its result is pushed where the
		// first argument was; with argc 2 and stackTop 7, slots 5 and 6 are copied and the result
		// lands in slot 5.
		this.stackTop -= argc;
		for (int i = 0; i < argc; ++i) {
			args[i].assign(this.valueStack[this.stackTop + i]);
		}

		JsValue result = this.dispatchBuiltin(name, args);
		this.valueStack[this.stackTop].assign(result);
		++this.stackTop;
		return null;
	}

	/**
	 * Stack layout is [path..., depth, value]; depth + 2 entries are popped and value is copied
	 * into the resolved target.
	 */
	private void assignValue(int slot) {
		JsValue value = this.valueStack[this.stackTop - 1];
		int depth = this.valueStack[this.stackTop - 2].getNumber();
		this.stackTop -= depth + 2;
		int base = this.stackTop;
		JsValue target;
		if (slot < 0) {
			if (slot == -1) {
				target = getOrCreate(this.nativeValues, this.valueStack[base].getString());
			} else {
				target = getOrCreate(globals, this.valueStack[base].getString());
			}

			target = target.dereference();
			if (depth == 1) {
				target.assign(value);
				return;
			}

			++base;
			--depth;
		} else {
			target = this.frameValues[this.frameBase + slot];
			target = target.dereference();
		}

		this.resolveMember(target, base, depth).assign(value);
	}

	/**
	 * Scans from the end and inserts after the last thread whose priority number is not larger, so
	 * equal priorities keep arrival order and lower numbers run first. Example: with priorities
	 * [10, 50, 50], a 50 goes to index 3 and a 20 to index 1.
	 */
	private static void insertByPriority(ScriptThread thread) {
		int index;
		for (index = allThreads.size(); index > 0; --index) {
			ScriptThread other = (ScriptThread) allThreads.get(index - 1);
			if (thread.priority >= other.priority) {
				break;
			}
		}

		allThreads.insert(index, thread);
	}

	/**
	 * Does nothing once pc has moved past 0. The sentinel at the bottom of callStack matches the
	 * outermost frame, which has no return to pop it.
	 */
	private void scheduleCall(String functionName, JsValue[] args) {
		if (this.pc == 0) {
			this.enterFunction(functionName);
			this.pushArgs(this.argCount(functionName), args);
			this.callTrace.push("Script " + this.scriptName);
			this.callTrace.push(functionName);
			this.callStack.push(sentinelThread);
			this.hasPendingCall = true;
		}
	}

	// built-in functions are dispatched by the hash code of their name
	private JsValue dispatchBuiltin(String name, JsValue[] args) {
		switch (name.hashCode()) {
		case -1161610552:
		case -1161610551:
		case -1161610550:
		case -1161610549:
		case -1161610548:
		case -1161610547:
		case -1161610546:
		case -1161610545:
		case -1161610544:
			// Each of these three groups of nine hashes forks a child: the first just returns it,
			// the second also pushes it on callStack so it is destroyed when the calling function
			// returns, and the third attaches it to the root thread.
			this.returnValue.setObject(this.forkThread(this, name, args, false));
			return this.returnValue;
		case -791767488:
		case -791767487:
		case -791767486:
		case -791767485:
		case -791767484:
		case -791767483:
		case -791767482:
		case -791767481:
		case -791767480: {
			ScriptThread child = this.forkThread(this, name, args, false);
			this.callStack.push(child);
			this.returnValue.setObject(child);
			return this.returnValue;
		}
		case -28462027:
		case -28462026:
		case -28462025:
		case -28462024:
		case -28462023:
		case -28462022:
		case -28462021:
		case -28462020:
		case -28462019:
			this.returnValue.setObject(this.forkThread(this, name, args, true));
			return this.returnValue;
		case 168237322:
			// Sizes are clamped to the same minimums initialize uses and take effect only for the
			// next child constructed.
			initCallDepth = Math.max(args[0].getNumber(), 16);
			initStackSize = Math.max(args[1].getNumber(), 32);
			initLocalSize = Math.max(args[2].getNumber(), 64);
			return null;
		case 168237323:
			initCallDepth = Math.max(args[0].getNumber(), 16);
			initStackSize = Math.max(args[1].getNumber(), 32);
			initLocalSize = Math.max(args[2].getNumber(), 64);
			nextPriority = args[3].getNumber();
			return null;
		case 1252859529:
			// Stops executeOps after this call; runScheduler lowers it to 0 that same pass, so
			// execution resumes on the next pass.
			this.blockLevel = 1;
			return null;
		case 1252859530:
			this.blockLevel = args[0].getNumber();
			return null;
		case -2060038241:
			// Together with the case below, adds this thread to the shared waiters list at most
			// once or removes it again.
			this.waiters.remove(this);
			return null;
		case -1323136907:
			this.returnValue.setNumber(this.priority);
			return this.returnValue;
		case -979743746:
			this.returnValue.setBoolean(this.canContinue());
			return this.returnValue;
		case -611829181:
			this.returnValue.setString(args[0].getTypeName());
			return this.returnValue;
		case -526561474:
			// Strings are returned as they are; any other type is converted through its number.
			this.returnValue.setString(args[0].getType() == JsValue.JSSTR ? args[0].getString() : String.valueOf(args[0].getNumber()));
			return this.returnValue;
		case -448178345:
			this.returnValue.assign(args[0].dereference().removeAt(args[1]));
			return this.returnValue;
		case -342935076:
			this.returnValue.setString(this.scriptName);
			return this.returnValue;
		case -240364744:
			if (this.waiters.indexOf(this) < 0) {
				this.waiters.push(this);
			}

			return null;
		case -232486942:
			this.returnValue.setString(this.describeState());
			return this.returnValue;
		case 73596374:
			Logger.log(args[0].toString());
			return null;
		case 86957174:
			// A non-integer value is parsed as text, and any parse failure yields 0.
			if (args[0].getType() != JsValue.JSINT) {
				try {
					this.returnValue.setNumber(Integer.parseInt(args[0].getString()));
				} catch (Exception e) {
					this.returnValue.setNumber(0);
				}
			} else {
				this.returnValue.setNumber(args[0].getNumber());
			}

			return this.returnValue;
		case 205528677: {
			String scriptToImport = args[0].getString();
			// Functions that already exist and are exported are kept; then a global named after
			// the script, if it holds a string, names a second script imported with override.
			this.importFunctions(scriptToImport, false);
			JsValue alias = getGlobal(scriptToImport);
			if (alias != null && alias.getString() != null) {
				this.importFunctions(alias.getString(), true);
			}

			return null;
		}
		case 464674174:
			if (args[0].getObject() instanceof ScriptThread) {
				((ScriptThread) args[0].getObject()).destroy();
			}

			return null;
		case 557520195: {
			// Registers a lookup under a name, replacing one with the same name so existing
			// indexes stay valid.
			int index = symbolTable.indexOf(args[0].getString());
			if (index >= 0) {
				symbolTable.set(index, new MemberLookup(args[0].getString(), args[1].getString()));
			} else {
				symbolTable.add(new MemberLookup(args[0].getString(), args[1].getString()));
			}

			return null;
		}
		case 606431309:
			this.returnValue.assign(args[0].dereference().putAt(args[1], args[2]));
			return this.returnValue;
		case 930210730:
			this.returnValue.setArray(new ObjectList());
			return this.returnValue;
		case 1237835885:
			this.returnValue.assign(args[0].dereference().append(args[1]));
			return this.returnValue;
		case 1264181185:
			this.returnValue.setBoolean(this.functionMap.get(args[0].getString()) != null);
			return this.returnValue;
		case 1538270043:
			this.returnValue.setObject(this);
			return this.returnValue;
		case 1600144837:
			bindSymbol(args[0].dereference(), args[1].getString());
			return null;
		case 2001045816:
			this.returnValue.setNumber(args[0].size());
			return this.returnValue;
		case 2004637079:
			this.removeFunctions(args[0].getString());
			return null;
		default:
			// Names not handled here go to the host; for a name it doesn't know, whatever it
			// returns is pushed as the result.
			return this.hostFunctions.invoke(this, name, args);
		}
	}

	private static void removeValue(ObjectHashMap map, String name) {
		map.remove(name);
	}

	public static void removeGlobal(String name) {
		removeValue(globals, name);
	}

	/**
	 * Only threads in allThreads are searched, so threads still in runQueue or detached threads
	 * don't count.
	 */
	public static boolean hasFunction(String ownerName) {
		for (int i = 0; i < allThreads.size(); ++i) {
			ObjectHashMap.HashIterator iterator = ((ScriptThread) allThreads.get(i)).functionMap.valueIterator();

			while (iterator.hasNext()) {
				if (((FunctionDef) iterator.next()).ownerName.equals(ownerName)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Each child's destroy removes it from this.children through its parentThread, so the loop
	 * shrinks the list until it is empty. Raising blockLevel makes a running executeOps loop stop
	 * after the current instruction.
	 */
	public void destroy() {
		while (this.children.size() > 0) {
			((ScriptThread) this.children.get(0)).destroy();
		}

		if (this.parentThread != null) {
			this.parentThread.callStack.remove(this);
			this.parentThread.children.remove(this);
		}

		this.waiters.remove(this);
		this.alive = false;
		++this.blockLevel;
		MemoryBudget.release(this.memoryReserve);
	}

	/**
	 * Resets the thread to the outermost frame with an empty stack; an unknown name throws
	 * EngineException code 2.
	 */
	private void enterFunction(String functionName) {
		FunctionDef function = (FunctionDef) this.functionMap.get(functionName);
		if (function == null) {
			throw new EngineException(2, "Invalid function " + functionName);
		} else {
			this.currentFunction = function;
			this.frameBase = 0;
			this.stringConsts = this.currentFunction.stringConsts;
			this.intConsts = this.currentFunction.intConsts;
			this.code = this.currentFunction.code;
			this.frameDepth = 0;
			this.stackTop = 0;
			this.pc = 0;
		}
	}

	// the last character of a function name is its argument count
	private int argCount(String functionName) {
		// Example: "Main_0" gives 0 and "Foo_2" gives 2; only one digit is read.
		return functionName.charAt(functionName.length() - 1) - '0';
	}

	/**
	 * Returns true once no threads remain. Threads still alive are never removed here; only those
	 * marked dead by destroy are dropped, with i stepped back so the next entry isn't skipped.
	 */
	public static boolean runScheduler() {
		opCount = 0;
		if (runQueue.size() > 0) {
			for (int i = 0; i < runQueue.size(); ++i) {
				insertByPriority((ScriptThread) runQueue.get(i));
			}

			runQueue.clear();
		}

		for (int i = 0; i < allThreads.size(); ++i) {
			ScriptThread thread = (ScriptThread) allThreads.get(i);
			// Set before the alive check, so forks made by this thread compare against its
			// priority.
			priorityLimit = thread.priority;
			if (!thread.alive) {
				allThreads.removeAt(i);
				--i;
			} else if (thread.hasPendingCall && !thread.suspended) {
				currentThread = thread;
				if (thread.executeOps()) {
					thread.destroy();
				}

				if (thread.blockLevel > 0) {
					--thread.blockLevel;
				}
			}
		}

		return allThreads.size() == 0;
	}

	private boolean executeOps() {
		while (this.blockLevel == 0 && this.pc < this.code.length) {
			++opCount;
			// low 5 bits hold the opcode, the rest the operand (biased by 1024 unless used as a jump target)
			int instruction = this.code[this.pc++] & 0xFFFF;
			int opcode = instruction & 31;
			int target = instruction >> 5;
			int operand = target - 1024;

			switch (opcode) {
			case 1:
				this.valueStack[this.stackTop].setBoolean(operand != 0);
				++this.stackTop;
				continue;
			case 2:
				this.valueStack[this.stackTop++].setNumber(operand);
				continue;
			case 3:
				this.valueStack[this.stackTop++].setNumber(this.intConsts[operand]);
				continue;
			case 4:
				this.valueStack[this.stackTop++].setString(this.stringConsts[operand]);
				continue;
			case 5: {
				// Pushes a copy of the local, following a reference to its target.
				JsValue value = this.frameValues[this.frameBase + operand].dereference();
				this.valueStack[this.stackTop++].assign(value);
				continue;
			}
			case 6: {
				JsValue value = this.loadOperand(operand);
				this.valueStack[this.stackTop++].assign(value);
				continue;
			}
			case 7: {
				--this.stackTop;
				JsValue local = this.frameValues[this.frameBase + operand];
				// A local holding a reference is written through unless the new value is itself a
				// reference, which rebinds the local instead.
				if (local.getType() == JsValue.JSREF && this.valueStack[this.stackTop].getType() != JsValue.JSREF) {
					local = local.dereference();
				}

				local.assign(this.valueStack[this.stackTop]);
				continue;
			}
			case 8:
				this.assignValue(operand);
				continue;
			case 9:
				--this.stackTop;
				continue;
			case 10:
				this.valueStack[this.stackTop++].setNull();
				continue;
			case 11: {
				// Compound assignment to a local: the stack holds [rhs, operator].
				this.stackTop -= 2;
				JsValue local = this.frameValues[this.frameBase + operand].dereference();
				local.applyBinary(this.valueStack[this.stackTop], this.valueStack[this.stackTop + 1].getNumber());
				continue;
			}
			case 12: {
				// Same as the local case, for a path: the stack holds [path..., depth, rhs,
				// operator].
				int operator = this.valueStack[this.stackTop - 1].getNumber();
				JsValue rhs = this.valueStack[this.stackTop - 2];
				int depth = this.valueStack[this.stackTop - 3].getNumber();
				this.stackTop -= depth + 3;
				int base = this.stackTop;
				JsValue member;
				if (operand < 0) {
					if (operand == -1) {
						member = getOrCreate(this.nativeValues, this.valueStack[base].getString());
					} else {
						member = getOrCreate(globals, this.valueStack[base].getString());
					}

					member = member.dereference();
					if (depth == 1) {
						member.applyBinary(rhs, operator);
						continue;
					}

					++base;
					--depth;
				} else {
					member = this.frameValues[this.frameBase + operand].dereference();
				}

				this.resolveMember(member, base, depth).applyBinary(rhs, operator);
				continue;
			}
			case 13: {
				--this.stackTop;
				// The stack top holds the caller's frame size, which pushFrame adds to frameBase
				// so callee locals don't overlap the caller's.
				int frameSize = this.valueStack[this.stackTop].getNumber();
				String functionName = this.stringConsts[operand];
				int argc = this.argCount(functionName);
				String calledName = this.extractCallName(functionName, argc);
				if (calledName != null) {
					--argc;
					functionName = calledName;
				}

				// callTrace records the active call names. A builtin finishes at once, so its entry
				// is removed again.
				this.callTrace.push(functionName);
				FunctionDef function = this.resolveFunction(functionName, argc);
				if (function == null) {
					this.callTrace.pop();
				} else {
					this.pushFrame(frameSize, function, argc);
					this.callStack.push(sentinelThread);
				}
				continue;
			}
			case 14:
				// A return from the outermost frame ends the thread by moving pc to the end of the
				// code.
				if (this.frameDepth < 1) {
					this.pc = this.code.length;
				} else {
					this.callTrace.pop();
					this.popFrame();

					// destroy threads started by the returning function
					while (true) {
						ScriptThread started = (ScriptThread) this.callStack.pop();
						if (started == sentinelThread) {
							break;
						}

						started.destroy();
					}
				}
				continue;
			case 15:
				// Pops the condition and jumps when it is falsy.
				--this.stackTop;
				if (!this.valueStack[this.stackTop].isTruthy()) {
					this.pc = target;
				}
				continue;
			case 16:
				this.pc = target;
				continue;
			case 17:
				// On a match both values are popped and control jumps; otherwise only the top is
				// popped, so the value underneath stays for the next comparison.
				if (this.valueStack[this.stackTop - 1].equals(this.valueStack[this.stackTop - 2])) {
					this.stackTop -= 2;
					this.pc = target;
				} else {
					--this.stackTop;
				}
				continue;
			case 18:
				this.valueStack[this.stackTop - 1].applyUnary(operand);
				continue;
			case 19:
				--this.stackTop;
				this.valueStack[this.stackTop - 1].applyBinary(this.valueStack[this.stackTop], operand);
				continue;
			case 20:
				// Pushes a reference to the local slot itself rather than a copy, so a store
				// through it changes the local.
				this.valueStack[this.stackTop].setReference(this.frameValues[this.frameBase + operand]);
				++this.stackTop;
				continue;
			case 21: {
				JsValue value = this.loadOperand(operand);
				this.valueStack[this.stackTop].setReference(value);
				++this.stackTop;
				continue;
			}
			case 22: {
				--this.stackTop;
				// Unlike the case 7 store, this copies straight into the slot without following a
				// reference.
				JsValue local = this.frameValues[this.frameBase + operand];
				JsValue value = this.valueStack[this.stackTop];
				local.assign(value);
				continue;
			}
			case 23: {
				// Appends a copy of the popped value to the local's list, creating the list on
				// first use.
				JsValue local = this.frameValues[this.frameBase + operand];
				ObjectList list = local.getArray();
				if (list == null) {
					list = new ObjectList();
					local.setArray(list);
				}

				list.add(new JsValue(this.valueStack[--this.stackTop]));
				continue;
			}
			case 24:
				// These two jumps leave the tested value on the stack.
				if (this.valueStack[this.stackTop - 1].isTruthy()) {
					this.pc = target;
				}
				continue;
			case 25:
				if (!this.valueStack[this.stackTop - 1].isTruthy()) {
					this.pc = target;
				}
				continue;
			case 26: {
				// Skips operand instructions when the global exists and is not true; with no such
				// global nothing is skipped.
				JsValue debug = getGlobal("Debug");
				if (debug != null && !debug.isTrue()) {
					this.pc += operand;
				}
				continue;
			}
			default:
				throw new EngineException(2, "Invalid command " + opcode);
			}
		}

		// False means the loop stopped because blockLevel became nonzero.
		return this.pc >= this.code.length;
	}

	/**
	 * Example: savedTop 10 and a callee ending at stackTop 15 copy slot 14 into slot 10 and set
	 * stackTop to 11.
	 */
	private void popFrame() {
		--this.frameDepth;
		CallFrame frame = this.callFrames[this.frameDepth];
		this.currentFunction = frame.frameFunction;
		this.frameBase = frame.savedBase;
		this.pc = frame.savedPc;
		int top = frame.savedTop + 1;
		// keep the return value on top of the restored stack
		if (this.stackTop != top) {
			this.valueStack[top - 1].assign(this.valueStack[this.stackTop - 1]);
		}

		this.stackTop = top;
		this.stringConsts = this.currentFunction.stringConsts;
		this.intConsts = this.currentFunction.intConsts;
		this.code = this.currentFunction.code;
	}

	private String describeState() {
		nameBuffer.setLength(0);
		nameBuffer.append(allThreads.size()).append(',');
		nameBuffer.append(globals.size()).append(',');
		nameBuffer.append(this.nativeValues.size());
		return nameBuffer.toString();
	}

	/**
	 * Runs the function to completion on a pooled worker that borrows this thread's maps. Nesting
	 * uses threadPool[1] up to threadPool[threadPool.length - 1].
	 */
	public JsValue callFunction(String functionName, JsValue[] args) {
		ScriptThread worker = threadPool[++poolIndex];
		worker.hostFunctions = this.hostFunctions;
		worker.functionMap = this.functionMap;
		worker.nativeValues = this.nativeValues;
		worker.enterFunction(functionName);
		worker.pushArgs(this.argCount(functionName), args);

		try {
			// A yield or block inside runs on at once: nothing else is scheduled meanwhile.
			while (!worker.executeOps()) {
				// A blocking builtin inside would otherwise stop the worker, so its level is
				// cleared and execution continues.
				worker.blockLevel = 0;
			}
		} catch (RuntimeException e) {
			// Releases the pool level before rethrowing, keeping nested callers at the right
			// index.
			--poolIndex;
			throw e;
		}

		// With an empty stack the result is null.
		if (worker.stackTop > 0) {
			returnValues[poolIndex].assign(worker.valueStack[worker.stackTop - 1]);
		} else {
			returnValues[poolIndex].setNull();
		}

		// Drops the borrowed maps so the idle worker holds no references.
		worker.hostFunctions = null;
		worker.functionMap = null;
		worker.nativeValues = null;
		// The result slot stays valid only until another call at this nesting level.
		return returnValues[poolIndex--];
	}

	/**
	 * Clears maps that child threads also share, loads the script's functions through the shared
	 * cache and marks them exported, so a plain import can't replace them.
	 */
	public void loadScript(String scriptName) {
		this.functionMap.clear();
		this.nativeValues.clear();
		PackedData data = (PackedData) scriptCache.get(scriptName);
		if (data == null) {
			data = PackedData.load(scriptName);
			scriptCache.put(data);
		}

		for (int i = 0; i < data.functionNames.length; ++i) {
			String functionName = data.functionNames[i];
			FunctionDef function = new FunctionDef(scriptName, functionName, data.stringConsts[i], data.intConsts[i], data.code[i], true);
			this.functionMap.put(functionName, function);
		}

		this.waiters.clear();
		JsValue alias = getGlobal(scriptName);
		// A global named after the script that holds a string names a second script imported with
		// override.
		if (alias != null && alias.getString() != null) {
			this.importFunctions(alias.getString(), true);
		}

		this.scriptName = scriptName;
		// Main_0 is queued only for a thread that the scheduler already holds.
		if (runQueue.indexOf(this) >= 0 || allThreads.indexOf(this) >= 0) {
			this.scheduleCall("Main_0", null);
		}

	}

	/**
	 * An exported function is replaced only with overrideExported; the replacement keeps the old
	 * owner and exported flag. Example: script A exports f, importing B's f with override runs B's
	 * code under owner A, still exported.
	 */
	public void importFunctions(String scriptName, boolean overrideExported) {
		PackedData data = (PackedData) scriptCache.get(scriptName);
		if (data == null) {
			data = PackedData.load(scriptName);
			scriptCache.put(data);
		}

		for (int i = 0; i < data.functionNames.length; ++i) {
			FunctionDef existing = (FunctionDef) this.functionMap.get(data.functionNames[i]);
			if (existing == null || !existing.exported || overrideExported) {
				String ownerName = existing == null ? scriptName : existing.ownerName;
				boolean exported = existing == null ? false : existing.exported;
				String functionName = data.functionNames[i];
				FunctionDef function = new FunctionDef(ownerName, functionName, data.stringConsts[i], data.intConsts[i], data.code[i], exported);
				this.functionMap.put(functionName, function);
			}
		}

	}

	/**
	 * Recursive over children; runScheduler skips suspended threads, so the extra block level
	 * stays until after resume.
	 */
	public void suspend() {
		for (int i = 0; i < this.children.size(); ++i) {
			((ScriptThread) this.children.get(i)).suspend();
		}

		this.suspended = true;
		++this.blockLevel;
	}

	public void removeFunctions(String scriptName) {
		// Only a script still in the cache is removed; names are gathered first so the map isn't
		// changed while it is being iterated.
		PackedData data = (PackedData) scriptCache.get(scriptName);
		if (data != null) {
			ObjectHashMap.HashIterator iterator = this.functionMap.valueIterator();
			ObjectList names = new ObjectList();

			while (iterator.hasNext()) {
				FunctionDef function = (FunctionDef) iterator.next();
				if (function.ownerName != null && function.ownerName.equals(scriptName)) {
					names.add(function.name);
				}
			}

			for (int i = 0; i < names.size(); ++i) {
				this.functionMap.remove(names.get(i));
			}

		}
	}

	/**
	 * The block level added by suspend isn't cleared here, so a resumed thread waits one more
	 * scheduler pass before executing.
	 */
	public void resume() {
		for (int i = 0; i < this.children.size(); ++i) {
			((ScriptThread) this.children.get(i)).resume();
		}

		this.suspended = false;
	}

	public boolean isSuspended() {
		return this.suspended;
	}

	@Override
	public boolean equals(Object other) {
		return this == other;
	}

	public boolean isAlive() {
		return this.alive;
	}

	/**
	 * currentThread is set only by runScheduler, so this is the last thread it ran.
	 */
	public static ObjectList getCallTrace() {
		return currentThread.callTrace;
	}

	public static int threadCount() {
		return allThreads.size();
	}

	public static int getOpCount() {
		return opCount;
	}

	/**
	 * A pooled worker during rendering defers to the render listener. Otherwise execution may
	 * continue when no thread waits, or when the last waiter is this thread or one of its
	 * ancestors.
	 */
	public boolean canContinue() {
		if (this.pooled && RenderQueue.isRendering()) {
			if (RenderQueue.getListener() == this) {
				throw new RuntimeException("same thread");
			} else {
				return RenderQueue.getListener().canContinue();
			}
		} else if (this.waiters.size() == 0) {
			return true;
		} else {
			ScriptThread waiting = (ScriptThread) this.waiters.last();
			if (waiting == this) {
				return true;
			} else {
				for (ScriptThread ancestor = this.parentThread; ancestor != null; ancestor = ancestor.parentThread) {
					if (ancestor == waiting) {
						return true;
					}
				}

				return false;
			}
		}
	}

	/**
	 * Sizes of the root's call frames, value stack and locals, in that order.
	 */
	public int[] getStackSizes() {
		ScriptThread root = this.getRoot();
		return new int[]{root.callFrames.length, root.valueStack.length, root.frameValues.length};
	}

	public ScriptThread getRoot() {
		ScriptThread thread;
		for (thread = this; thread.parentThread != null; thread = thread.parentThread) {
		}

		return thread;
	}

	static {
		// Seven pooled workers are built with 128 locals and their own nine-value argument rows;
		// priorityLimit starts at 50, the priority createThread gives.
		scriptCache = new ResourceCache(1048576, 2097152);
		MemoryBudget.register(scriptCache);
		globals = new ObjectHashMap(128);
		symbolTable = new ObjectList();
		allThreads = new ObjectList();
		runQueue = new ObjectList();
		threadPool = new ScriptThread[7];
		pooledArgs = new JsValue[7][];
		returnValues = new JsValue[9];

		for (int i = 0; i < threadPool.length; ++i) {
			threadPool[i] = new ScriptThread(null, 16, 32, 128);
			threadPool[i].pooled = true;
			JsValue[] args = new JsValue[9];

			for (int j = 0; j < args.length; ++j) {
				args[j] = new JsValue();
			}

			pooledArgs[i] = args;
			returnValues[i] = new JsValue();
		}

		argBuffer = new JsValue[9];

		for (int i = 0; i < argBuffer.length; ++i) {
			argBuffer[i] = new JsValue();
		}

		poolIndex = 0;
		// The sentinel gets the minimum sizes initialize allows and is never added to any thread
		// list.
		sentinelThread = new ScriptThread(null, 0, 0, 0);
		nameBuffer = new StringBuffer();
		waitingThreads = new DoublyLinkedList();
		priorityLimit = 50;
	}

	/**
	 * One function's code and constants; ownerName is the script credited for it, which
	 * removeFunctions and hasFunction match against.
	 */
	private final class FunctionDef {
		public String[] stringConsts;
		public String ownerName;
		public String name;
		public boolean exported;
		public int[] intConsts;
		public short[] code;

		public FunctionDef(String ownerName, String name, String[] stringConsts, int[] intConsts, short[] code, boolean exported) {
			this.ownerName = ownerName;
			this.name = name;
			this.stringConsts = stringConsts;
			this.intConsts = intConsts;
			this.code = code;
			this.exported = exported;
		}
	}

	/**
	 * Caller state saved by pushFrame; savedTop is the stack position below the call's arguments,
	 * where popFrame puts the return value.
	 */
	private final class CallFrame {
		public int savedBase;
		public int savedPc;
		public int savedTop;
		public FunctionDef frameFunction;

		public CallFrame() {
		}

		public void set(FunctionDef function, int pc, int base, int top) {
			this.frameFunction = function;
			this.savedPc = pc;
			this.savedBase = base;
			this.savedTop = top;
		}
	}
}
