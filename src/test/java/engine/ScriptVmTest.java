/*
 * Runs hand-assembled bytecode in a started Game and calls its functions from the test through
 * game.call. It covers calls, loops, globals, switch chains, builtin errors, forked threads, data
 * builtins, saves and state switching. withFunctions extends Game.idle with several functions
 * whose forward jumps are patched once their targets are known. As the patches show, a jump word
 * holds its target in the bits above the low five and the opcode in those five. Settings and
 * DataStore are static and are read directly after a script writes to them.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static testsupport.Scripts.*;

import engine.detail.JsValue;

import extend.DataStore;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Game;
import testsupport.Scripts;

/**
 * Compiled scripts run by the engine a started game builds, called through its current state.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptVmTest {
	private static Scripts withFunctions() {
		Scripts s = Game.idle();
		// Add_2(a, b) = a + b
		s.fn("Add_2").op(BIND_LOCAL, 1).op(BIND_LOCAL, 0).op(LOAD_LOCAL, 0).op(LOAD_LOCAL, 1).op(BINARY, 11).op(RETURN);
		// Sum_1(n): counter = 0; for (i = 0; i < n; i += 1) counter = Add_2(counter, i); return counter
		Scripts.Fn sum = s.fn("Sum_1").op(BIND_LOCAL, 0).set("counter", 0).num(0).op(STORE_LOCAL, 1);
		// Loop head: local 1 is compared with n in local 0.
		int loop = sum.pc();
		sum.op(LOAD_LOCAL, 1).op(LOAD_LOCAL, 0).op(BINARY, 3);
		int exit = sum.pc();
		// The exit target is not known yet, so 0 is emitted here and overwritten below.
		sum.jump(JUMP_IF_FALSE, 0);
		// Stores Add_2(counter, i) into the global "counter". It then adds 1 to local 1 in place,
		// with the same operation 11 as Add_2, and jumps back to the loop head.
		sum.str("counter").num(1).get("counter").op(LOAD_LOCAL, 1).call("Add_2", 2).op(STORE_PATH, GLOBALS)
				.num(1).num(11).op(OP_LOCAL, 1).jump(JUMP, loop);
		int end = sum.pc();
		sum.get("counter").op(RETURN);
		// Points the exit jump at the code after the loop, which returns the global counter.
		sum.code.set(exit, (end << 5) | JUMP_IF_FALSE);
		// Pick_1(x): switch (x) { case 1: "one"; case 2: "two"; default: "other" + x }
		Scripts.Fn pick = s.fn("Pick_1").op(BIND_LOCAL, 0).op(LOAD_LOCAL, 0);
		int case1 = pick.pc();
		// Each CASE compares its number with the switch value, and on a match jumps to a target
		// filled in once that case's body exists; 0 is a placeholder.
		pick.num(1).jump(CASE, 0);
		int case2 = pick.pc();
		// No case matched: the switch value is popped and "other" joined with x is returned, for
		// example "other7".
		pick.num(2).jump(CASE, 0).op(POP).str("other").op(LOAD_LOCAL, 0).op(BINARY, 11).op(RETURN);
		// The jump word sits at case1 + 1 because num(1) takes the word at case1.
		pick.code.set(case1 + 1, (pick.pc() << 5) | CASE);
		pick.str("one").op(RETURN);
		pick.code.set(case2 + 1, (pick.pc() << 5) | CASE);
		pick.str("two").op(RETURN);
		// Later_0: yield; return 5
		s.fn("Later_0").call(YIELD, 0).op(POP).push(5).op(RETURN);
		// Broken_0 calls a builtin nobody has
		s.fn("Broken_0").invoke("Nobody_0").ret();
		return s;
	}

	private static JsValue num(int v) {
		return new JsValue(v);
	}

	@Test
	public void callsLoopsGlobalsAndArithmetic() throws Exception {
		Game game = new Game().start(withFunctions(), 3).stop();
		assertEquals(42, game.call("Add_2", num(40), num(2)).getNumber());
		// Sum_1(5) adds 0 to 4 for 10 and leaves the global counter at that value.
		assertEquals(0 + 1 + 2 + 3 + 4, game.call("Sum_1", num(5)).getNumber());
		assertEquals(10, Settings.getInt("counter"));
		assertEquals("ab", game.call("Add_2", new JsValue("a"), new JsValue("b")).getString());
		// Called to its end, a function's yield does not wait for a frame.
		FutureTask<Integer> later = new FutureTask<Integer>(() -> game.call("Later_0").getNumber());
		new Thread(later).start();
		assertEquals(5, (int) later.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void switchChainsTakeTheMatchingCase() throws Exception {
		Game game = new Game().start(withFunctions(), 3).stop();
		assertEquals("one", game.call("Pick_1", num(1)).getString());
		assertEquals("two", game.call("Pick_1", num(2)).getString());
		assertEquals("other7", game.call("Pick_1", num(7)).getString());
	}

	@Test
	public void anUnknownBuiltinEndsInAnEngineException() throws Exception {
		Game game = new Game().start(withFunctions(), 3).stop();
		try {
			game.call("Broken_0");
			fail();
		} catch (EngineException e) {
			// A missing builtin is reported with code 2 and a message naming it.
			assertEquals(2, e.code);
			assertTrue(e.getMessage(), e.getMessage().contains("Nobody_0"));
		}
	}

	@Test
	public void aForkedThreadRunsOnTheNextFrames() throws Exception {
		Scripts s = new Scripts();
		// The thread-state text comes first: its buffer must not carry over into the child's name.
		Scripts.Fn main = s.fn("Main_0").call(name(-232486942, 0), 0).op(POP).push("Child").call(name(-1161610552, 1), 0).op(POP);
		int loop = main.pc();
		main.call(YIELD, 0).op(POP).jump(JUMP, loop);
		s.fn("Child_0").set("childRan", 1).ret();
		new Game().start(s, 5).stop();
		// "childRan" is only set if the forked child ran within the 5 frames.
		assertEquals(1, Settings.getInt("childRan"));
	}

	@Test
	public void dataBuiltinsWorkOnStringsCodecsMapsAndSorts() throws Exception {
		Scripts s = withFunctions();
		s.fn("Sub_0").push("hello world", 6, 5).call(name(-2090648763, 3), 0).op(RETURN);
		// Encodes with "key" and decodes with the same key; the original text must come back.
		s.fn("Crypt_0").push("secret text", "key").call(name(1613773016, 2), 0).push("key").call(name(620836352, 2), 0).op(RETURN);
		s.fn("Root_0").push(144).call(name(-894746414, 1), 0).op(RETURN);
		// m = map(4); m.put("k", 7); return m.get("k")
		s.fn("Map_0").push(4).call(name(-1172673532, 1), 0).op(STORE_LOCAL, 0)
				.op(LOAD_LOCAL, 0).push("k", 7).call(name(645343958, 3), 1).op(POP)
				.op(LOAD_LOCAL, 0).push("k").call(name(1268465838, 2), 1).op(RETURN);
		// a = [3, 1, 2]; sort(a, "Greater"); return a
		s.fn("Sort_0").push(3).op(APPEND_LOCAL, 0).push(1).op(APPEND_LOCAL, 0).push(2).op(APPEND_LOCAL, 0)
				.op(LOAD_LOCAL, 0).push("Greater_2").call(name(188061737, 2), 1).op(POP).op(LOAD_LOCAL, 0).op(RETURN);
		// Comparator for the sort; with it [3, 1, 2] comes back with 1 first and 3 last.
		s.fn("Greater_2").op(BIND_LOCAL, 1).op(BIND_LOCAL, 0).op(LOAD_LOCAL, 0).op(LOAD_LOCAL, 1).op(BINARY, 2).op(RETURN);
		Game game = new Game().start(s, 3).stop();
		assertEquals("world", game.call("Sub_0").getString());
		assertEquals("secret text", game.call("Crypt_0").getString());
		assertEquals(12, game.call("Root_0").getNumber());
		assertEquals(7, game.call("Map_0").getNumber());
		common.ObjectList sorted = game.call("Sort_0").getArray();
		assertEquals(1, ((JsValue) sorted.get(0)).getNumber());
		assertEquals(3, ((JsValue) sorted.get(2)).getNumber());
	}

	@Test
	public void scriptsSaveDataThatLoadsBack() throws Exception {
		Scripts s = withFunctions();
		s.fn("Save_0").push("slot1").call(name(153060575, 1), 0).op(POP).push("gold", 42).call(name(142479327, 2), 0).op(POP)
				.call(name(-863633313, 0), 0).op(RETURN);
		Game game = new Game().start(s, 3).stop();
		// Nothing is loaded or put under a new name yet.
		DataStore.selectData("slot2");
		assertNull(DataStore.getValue("gold"));
		// Save_0 passes "slot1" to one builtin and "gold" with 42 to another, then returns a third
		// builtin's result, which must be true.
		assertTrue(game.call("Save_0").isTrue());
		assertTrue(DataStore.selectData("slot1"));
		assertTrue(DataStore.load());
		assertEquals(42, DataStore.getValue("gold").getNumber());
	}

	@Test
	public void statesSwitchAndReturnAndAnEmptyStackIsNoError() throws Exception {
		Scripts s = withFunctions();
		// Enter_0 switches to the state compiled from scene.cs, which the game is given as a file.
		s.fn("Enter_0").push("scene.cs").call(name(849995957, 1), 0).op(POP).ret();
		Scripts scene = Game.idle();
		scene.fn("Back_0").call(name(553317626, 0), 0).op(POP).ret();
		Game game = new Game().file("scene.cs", scene.build()).start(s, 3).stop();
		HostFunctions start = game.screen.getCurrentState();
		game.call("Enter_0");
		assertNotSame(start, game.screen.getCurrentState());
		game.call("Back_0");
		assertSame(start, game.screen.getCurrentState());
		// With nothing left to return to, nextState keeps the current state and does not throw.
		game.screen.nextState();
		assertSame(start, game.screen.getCurrentState());
	}
}
