/*
 * Connects running scripts to the engine. invoke takes a function name and its argument values
 * from a ScriptThread and switches on the name's String.hashCode. Each case either queues
 * rendering work, drives audio, storage, animation, network or input state and returns null, or
 * writes a value into the one shared result JsValue and returns it. Names with no case go to
 * host.support.invokeFunction, and an EngineException is thrown if that also declines. activeScene
 * is the thread that startScene creates and that callFunction, suspendScene, resumeScene and
 * destroyScene act on. drawCustom later runs the commands that invoke queued through
 * RenderQueue.enqueueCustom.
 */
package engine;

import adapter.AdaEGL20;
import adapter.AdaResource;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import common.Base64;
import common.BufferUtils;
import common.ElementComparator;
import common.IntStack;
import common.ObjectHashMap;
import common.ObjectList;

import engine.detail.BufferPool;
import engine.detail.Command;
import engine.detail.JsValue;
import engine.detail.NodeOverride;

import extend.AnimatedSprite;
import extend.CompositeAnimator;
import extend.Animator;
import extend.ButtonWidget;
import extend.DataStore;
import extend.FileResource;
import extend.NavMesh;
import extend.PickTarget;
import extend.ResourceHandle;
import extend.ResourceRef;
import extend.TextBlock;
import extend.TransformOutput;

import ext.Matrix;
import ext.Vector3;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * Each instance is tied to one EngineBase. Every value-returning invoke case writes into the same
 * result object. A caller that needs a value across two invoke calls must copy it before the
 * second call.
 */
public class HostFunctions {

	/**
	 * Lets ObjectList.sort order script values with a script-defined function. greaterThan passes
	 * both elements to the named function and reads a truthy return as o1 ordering after o2.
	 */
	private class CallbackAdapter implements ElementComparator {

		/**
		 * Allocated once per adapter and reused for every comparison. greaterThan overwrites both
		 * slots with the compared elements, so the JsValues created in the constructor are
		 * replaced on the first call.
		 */
		private JsValue[] args = new JsValue[2];
		/**
		 * Looked up through callFunction on every comparison, not resolved once.
		 */
		private String name;

		public CallbackAdapter(String name) {
			args[0] = new JsValue();
			args[1] = new JsValue();
			this.name = name;
		}

		@Override
		public boolean greaterThan(Object o1, Object o2) {
			// The casts require every list element to be a JsValue; any other element type throws
			// ClassCastException partway through the sort.
			args[0] = (JsValue) o1;
			args[1] = (JsValue) o2;
			// Goes through callFunction, so sorting needs a live activeScene; without one each
			// comparison throws NullPointerException.
			return callFunction(name, args).isTrue();
		}
	}

	/**
	 * Static scratch buffers shared by every instance. Arrays built in scratchListA or
	 * scratchListB, such as node values, button bounds and non-fresh map value lists, are cleared
	 * and refilled by the next call that uses the same buffer. A script holding an earlier result
	 * sees it change.
	 */
	public static ObjectList scratchListA = new ObjectList();
	public static ObjectList scratchListB = new ObjectList();
	public static IntStack scratchCache = new IntStack();
	public static Vector3 scratchVector = new Vector3();
	/**
	 * Null until startScene runs. Only startScene assigns it, and destroyScene does not clear it.
	 */
	protected ScriptThread activeScene;
	protected JsValue result = new JsValue();
	protected EngineBase host;

	public HostFunctions(EngineBase host) {
		this.host = host;
	}

	/**
	 * The mask is shifted to pos and ANDed, so getBits(0xAB0, 4, 0xF) gives 0xB. The shift back is
	 * arithmetic, so a mask that reaches bit 31 yields a negative result.
	 */
	private int getBits(int value, int pos, int mask) {
		return (value & (mask << pos)) >> pos;
	}

	/**
	 * Clears the bits of mask << pos, then ORs in bits << pos. bits is not clipped to the mask, so
	 * it must already fit inside it. For example, setBits(0xFF, 4, 0xF, 0x3) gives 0x3F.
	 */
	private int setBits(int value, int pos, int mask, int bits) {
		return (value & ~(mask << pos)) | (bits << pos);
	}

	/**
	 * Converts elements in order, and each element matches exactly one of the four Gson kinds, so
	 * index i of the result corresponds to index i of the JSON array. Nested arrays and objects
	 * recurse with no depth limit.
	 */
	private JsValue convertJsonArray(JsonArray json) throws IOException {
		ObjectList vec = new ObjectList();
		for (int i = 0; i < json.size(); i++) {
			JsonElement item = json.get(i);
			if (item.isJsonPrimitive()) {
				vec.add(convertJsonPrimitive(item.getAsJsonPrimitive()));
			}
			if (item.isJsonObject()) {
				vec.add(convertJsonObject(item.getAsJsonObject()));
			}
			if (item.isJsonArray()) {
				vec.add(convertJsonArray(item.getAsJsonArray()));
			}
			if (item.isJsonNull()) {
				vec.add(new JsValue());
			}
		}
		return new JsValue(vec);
	}

	/**
	 * An object becomes a list of two-element [key, value] lists in entrySet order. For example
	 * {"a":1,"b":[true]} becomes [["a",1],["b",[true]]]. Finding a key therefore means scanning
	 * the pairs.
	 */
	private JsValue convertJsonObject(JsonObject json) throws IOException {
		Set<?> entries = json.entrySet();
		Iterator<?> it = entries.iterator();
		ObjectList vec = new ObjectList();

		while (it.hasNext()) {

			Map.Entry<?, ?> item = (Map.Entry<?, ?>) it.next();
			ObjectList vec2 = new ObjectList();

			vec2.add(new JsValue((String) item.getKey()));

			JsonElement value = (JsonElement) item.getValue();
			if (value.isJsonPrimitive()) {
				vec2.add(convertJsonPrimitive(value.getAsJsonPrimitive()));
			}
			if (value.isJsonObject()) {
				vec2.add(convertJsonObject(value.getAsJsonObject()));
			}
			if (value.isJsonArray()) {
				vec2.add(convertJsonArray(value.getAsJsonArray()));
			}
			if (value.isJsonNull()) {
				vec2.add(new JsValue());
			}
			vec.add(new JsValue(vec2));
		}
		return new JsValue(vec);
	}

	/**
	 * Numbers go through getAsInt, so a fractional value such as 2.7 becomes 2. Anything that is
	 * not boolean, number or string becomes a null JsValue.
	 */
	private JsValue convertJsonPrimitive(JsonPrimitive json) throws IOException {
		if (json.isBoolean()) {
			return new JsValue(json.getAsBoolean());
		} else if (json.isNumber()) {
			return new JsValue(json.getAsInt());
		} else if (json.isString()) {
			return new JsValue(json.getAsString());
		} else {
			return new JsValue();
		}
	}

	/**
	 * Each element becomes [name] followed by either its text, when it has no child elements, or a
	 * list of its converted children. <a><b>x</b><c/></a> gives ["a",[["b","x"],["c"]]].
	 * Attributes are never read, and text beside child elements is dropped because text is taken
	 * only when there are no children.
	 */
	private JsValue convertXmlElement(Element elem) {
		ObjectList vec = new ObjectList();
		JsValue entry = new JsValue(elem.getName());
		vec.add(entry);

		List<?> list = elem.elements();
		if (list.size() == 0) {
			if (elem.hasContent()) {
				entry = new JsValue(elem.getText());
				vec.add(entry);
			}
		} else {
			ObjectList vec2 = new ObjectList();
			for (int i = 0; i < list.size(); i++) {
				vec2.add(convertXmlElement((Element) list.get(i)));
			}
			entry = new JsValue(vec2);
			vec.add(entry);
		}
		return new JsValue(vec);
	}

	/**
	 * Pads vec with null JsValues until index ref+2 exists, then overwrites ref, ref+1 and ref+2
	 * with the rounded x, y and z. With a list of size 1 and ref 2, two nulls are appended first
	 * and the size becomes 5. Any entries already at those indices are replaced, not shifted.
	 */
	private void writeVectorToList(Vector3 v, ObjectList vec, int ref) {
		while (vec.size() < ref + 3) {
			vec.add(new JsValue());
		}

		((JsValue) vec.get(ref + 0)).setNumber(Math.round(v.x));
		((JsValue) vec.get(ref + 1)).setNumber(Math.round(v.y));
		((JsValue) vec.get(ref + 2)).setNumber(Math.round(v.z));
	}

	/**
	 * A negative frame or time means the animator's own current value is used. An explicit time is
	 * multiplied by 100 before drawing, so 3 becomes 300. The last draw argument is true only when
	 * the caller supplied a time. The returned array is the shared scratchListB, and an empty draw
	 * leaves result null instead of an empty array.
	 */
	private void collectNodeValuesBounded(Animator anim, int frame, int time) {
		IntStack cache = scratchCache;
		ObjectList vec = scratchListB;
		cache.clear();
		vec.clear();
		anim.draw(cache, frame < 0 ? anim.frame : frame, time < 0 ? anim.time : time * 100, time >= 0);
		if (cache.size() > 0) {
			BufferUtils.copyToList(cache, vec);
			this.result.setArray(vec);
		} else {
			this.result.setNull();
		}
	}

	/**
	 * Same as collectNodeValuesBounded, but calls the three-argument draw, which has no flag for
	 * whether a time was supplied.
	 */
	private void collectNodeValues(Animator anim, int frame, int time) {
		IntStack cache = scratchCache;
		ObjectList vec = scratchListB;
		cache.clear();
		vec.clear();
		anim.draw(cache, frame < 0 ? anim.frame : frame, time < 0 ? anim.time : time * 100);
		if (cache.size() > 0) {
			BufferUtils.copyToList(cache, vec);
			this.result.setArray(vec);
		} else {
			this.result.setNull();
		}
	}

	/**
	 * Puts a backslash before each of \ | ( ) { } , . + - $ [ ] so split and replaceAll treat
	 * those characters literally. "a.b" becomes "a\.b". Characters outside the set, such as * ? ^,
	 * keep their regex meaning.
	 */
	private String escapeRegex(String src) {
		return src.replaceAll("([\\\\|\\(\\)\\{\\}\\,\\.\\+\\-\\$\\[\\]])", "\\\\$1");
	}

	/**
	 * Decodes the whole downloaded body with charset and requires a top-level JSON object, because
	 * Gson is asked for a JsonObject. Any exception (unknown charset, malformed text, a top-level
	 * array, an empty body making fromJson yield null) is printed and null is returned. invoke
	 * hands that null to result.assign.
	 */
	private JsValue parseJsonText(String charset) {
		try {
			InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(host.getDownloadedContent()), charset);
			return convertJsonObject(new Gson().fromJson(reader, JsonObject.class));
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

		return null;
	}

	/**
	 * Parses the downloaded body as XML with external general and parameter entities turned off,
	 * then converts the root element.
	 */
	private JsValue parseXmlText(String charset) {
		try {
			InputSource in = new InputSource(new ByteArrayInputStream(host.getDownloadedContent()));

			in.setEncoding(charset);

			SAXReader reader = new SAXReader();
			// downloaded content must not pull in external entities
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = reader.read(in);

			JsValue obj = convertXmlElement(document.getRootElement());
			// Index 1 of the converted root holds its children list, so the root's own name is
			// dropped and scripts receive the list of child entries. This relies on the root
			// having child elements; any exception on the way is printed and yields null.
			return new JsValue(((JsValue) obj.getArray().get(1)).getArray());
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return null;
		}
	}

	/**
	 * Writes the body to the fixed name download.zip, extracts it into target, and deletes the
	 * file in finally whether or not extraction worked. Returns false on any exception. Every call
	 * uses the same temporary name.
	 */
	private boolean writeDownloadZip(String target) {
		try {
			AdaResource.setFileContent("download.zip", host.getDownloadedContent(), false);
			BufferUtils.unzip("download.zip", target);
			return true;
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return false;
		} finally {
			AdaResource.deleteFile("download.zip");
		}
	}

	/**
	 * Returns null when the charset is unsupported or decoding throws for any other reason, after
	 * printing the stack trace.
	 */
	private String decodeText(String charset) {
		try {
			return new String(host.getDownloadedContent(), charset);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

		return null;
	}

	/**
	 * Dispatches on name.hashCode alone; the name is never compared afterwards. Two names with
	 * equal hashes would run the same case. Arguments are read by index with no count check, so a
	 * call with too few arguments throws ArrayIndexOutOfBoundsException. Cases that return null
	 * give the script no value. The others return result, which is the same object on every call.
	 * Neighbouring cases are often overloads of one operation, one filling in 0, 100 or a field
	 * where its neighbour reads an argument.
	 */
	public JsValue invoke(ScriptThread scriptThread, String name, JsValue[] args) {
		int i;
		ObjectList vec;

		switch (name.hashCode()) {
			case -2103450959:
				// The first string is hashed again in drawCustom when the command is drawn, so it
				// needs a matching case there or drawing throws EngineException.
				RenderQueue.enqueueCustom("fillRange", args[0].getObject(), args[1].getNumber(), args[2].getNumber(), args[3].getNumber(),
						args[4].getNumber(), args[5].getNumber(), 0, 0);
				return null;
			case -2090648763:
				// The third argument is a length, not an end index: ("engine", 1, 3) gives "ngi".
				// A start or length past the string throws StringIndexOutOfBoundsException.
				result.setString(args[0].getString().substring(args[1].getNumber(), args[1].getNumber() + args[2].getNumber()));
				break;
			case -2078359409:
				try {
					// Malformed percent sequences throw inside URLDecoder; the catch turns that
					// into a null result.
					result.setString(URLDecoder.decode(args[0].getString(), "UTF-8"));
				} catch (Exception e) {
					result.setNull();
				}
				break;
			case -2055969700:
				result.setObject(new ResourceHandle(args[0].getString(), args[1].getNumber()));
				break;
			case -2055444833:
				RenderQueue.enqueueStartMask();
				return null;
			case -2055247305:
				BufferUtils.vibrate(args[0].getNumber());
				return null;
			case -2055247304:
				BufferUtils.vibratePattern(args[0].getNumber(), args[1].getNumber());
				return null;
			case -2001811379:
				// The separator is escaped, so "a.b" split on "." gives ["a","b"]. String.split
				// drops trailing empty strings: "a,b,," on "," gives ["a","b"]. An empty separator
				// stays empty and splits between every character. The extra capacity only
				// preallocates.
				String[] parts = args[0].getString().split(escapeRegex(args[1].getString()));
				vec = new ObjectList(parts.length + 1);
				for (i = 0; i < parts.length; i++) {
					vec.add(new JsValue(parts[i]));
				}
				result.setArray(vec);
				break;
			case -1990479772:
				RenderQueue.setColorMask(args[0].isTrue(), args[1].isTrue());
				return null;
			case -1980250942:
				RenderQueue.enqueueNavMeshCapture();
				return null;
			case -1966667477:
				result.setNumber(BufferUtils.randomInt(args[0].getNumber()));
				break;
			case -1966667476:
				result.setNumber(BufferUtils.randomRange(args[0].getNumber(), args[1].getNumber()));
				break;
			case -1934672952: {
				ButtonWidget target = (ButtonWidget) args[0].getObject();
				RenderQueue.enqueueButton(target, 0, 0);
				// The button is queued for drawing first, then handleInput runs with whether the
				// script thread can continue. Its numeric return becomes the script result.
				result.setNumber(target.handleInput(scriptThread.canContinue()));
				break;
			}
			case -1934672950: {
				ButtonWidget target = (ButtonWidget) args[0].getObject();
				RenderQueue.enqueueButton(target, args[1].getNumber(), args[2].getNumber());
				result.setNumber(target.handleInput(scriptThread.canContinue()));
				break;
			}
			case -1927375778:
				// Doubles the script index and adds 1; the sibling case adds 0. Index 3 selects 7
				// here and 6 there, so the two variants never collide.
				RenderQueue.selectSpace(args[0].getNumber() * 2 + 1, args[1].getString());
				return null;
			case -1921341406:
				host.clearStates(false);
				return null;
			case -1905666138:
				Music.playBgm(args[0].getString(), true);
				return null;
			case -1905666137:
				Music.playBgm(args[0].getString(), args[1].isTrue());
				return null;
			case -1873562991:
				((AnimatedSprite) args[0].getObject()).setKeyframes(args[1].getArray());
				return null;
			case -1846236208:
				ButtonWidget.clearActive();
				return null;
			case -1840651903:
				RenderQueue.addTranslate(args[0].getNumber(), args[1].getNumber(), 0, true);
				return null;
			case -1840651902:
				RenderQueue.addTranslate(args[0].getNumber(), args[1].getNumber(), args[2].getNumber(), true);
				return null;
			case -1794594775:
				RenderQueue.addPolyline(args[0].getArray(), true);
				return null;
			case -1759097887:
				RenderQueue.addRect(args[0].getNumber(), args[1].getNumber(), args[2].getNumber(), args[3].getNumber(), true);
				return null;
			case -1746358411:
				// Divides the tracked coordinate by the host scale and rounds it. Another case
				// returns the unscaled coordinate, and the gesture injection case multiplies by
				// the same scale.
				result.setNumber(Math.round(GestureTracker.getX() / host.getScaleX()));
				break;
			case -1746357450:
				result.setNumber(Math.round(GestureTracker.getY() / host.getScaleY()));
				break;
			case -1740089500:
				((ButtonWidget) args[0].getObject()).loadAnimation(args[1].getString(), args[2].getNumber());
				return null;
			case -1706595569:
				host.support.showWebView(args[0].getString(), args[1].getString());
				return null;
			case -1700757820:
				((Animator) args[0].getObject()).setTrack((args[1].getType() == JsValue.JSNULL) ? null : (ObjectList) args[1].getObject());
				return null;
			case -1590243855:
				AdaResource.useLanguage(args[0].getString());
				return null;
			case -1560965522:
				RenderQueue.selectSpace(args[0].getNumber() * 2 + 0, args[1].getString());
				return null;
			case -1554351113:
				NavMesh.load(args[0].getString());
				return null;
			case -1545521604:
				result.setBoolean(((Animator) args[0].getObject()).advance());
				break;
			case -1538362817:
				RenderQueue.enqueueStopMask();
				return null;
			case -1478424481:
				result.setObject(new CompositeAnimator(args[0].getString(), args[1].getNumber()));
				break;
			case -1469125751:
				RenderQueue.setAddBlend(args[0].isTrue());
				return null;
			case -1454060139:
				result.setNumber(host.getContentSize());
				break;
			case -1393179633: {
				String data = host.support.getViewData();

				if (data == null) {
					result.setNull();
				} else {
					// Each $ becomes # and each newline becomes the two characters /n. "a$b\nc"
					// becomes "a#b/nc". A sibling case returns the view data unchanged, and
					// showInputView below turns /n or /N back into newlines.
					data = data.replaceAll("\\$", "#");
					data = data.replaceAll("\n", "/n");
					result.setString(data);
				}
			}
				break;
			case -1378018409:
				result.setArray(BufferUtils.findNodesInRange(RenderQueue.getEffect(), args[0].getNumber(), args[1].getNumber(), args[2].getNumber()));
				break;
			case -1358282018:
				host.support.hideInputView();
				return null;
			case -1347213752: {
				((Matrix) args[0].getObject()).getScale(scratchVector);
				scratchVector.mult(100.0f);
				writeVectorToList(scratchVector, args[1].dereference().getArray(), args[2].getNumber());
			}
				return null;
			case -1320569657:
				DataStore.removeValue(args[0].getString());
				return null;
			case -1249449123:
				RenderQueue.addRotate(args[0].getNumber(), 0, 0, 1, false);
				return null;
			case -1249449120:
				RenderQueue.addRotate(args[0].getNumber(), args[1].getNumber(), args[2].getNumber(), args[3].getNumber(), false);
				return null;
			case -1233137423:
				result.setNumber(host.getGravityX());
				break;
			case -1233136462:
				result.setNumber(host.getGravityY());
				break;
			case -1233135501:
				result.setNumber(host.getGravityZ());
				break;
			case -1232834732:
				result.setBoolean(host.sendMessage(args[0].getNumber(), args[1].getNumber(), args[2].getNumber(), args[3]));
				break;
			case -1225625973:
				RenderQueue.addTranslate(args[0].getNumber(), args[1].getNumber(), 0, false);
				return null;
			case -1225625972:
				RenderQueue.addTranslate(args[0].getNumber(), args[1].getNumber(), args[2].getNumber(), false);
				return null;
			case -1223786435: {
				// A property the host does not have becomes JS null instead of an empty string.
				String hostString = getProperty(args[0].getString());
				if (hostString != null) {
					result.setString(hostString);
				} else {
					result.setNull();
				}
				break;
			}
			case -1220648455:
				host.setInputEnabled(args[0].isTrue());
				return null;
			case -1172673532:
				result.setObject(new ObjectHashMap(args[0].getNumber()));
				break;
			case -1163155950:
				// Full reload. The frame is counted, the render queue is reset and two buffer
				// swaps are skipped. Then every cache and the buffer pool are emptied before
				// host.reload runs. The method returns null without touching result.
				EngineBase.countFrame();
				RenderQueue.reset();
				host.context.skipSwap(2);
				Animation.clearCache();
				CompositeSprite.clearCache();
				Effect.clearCache();
				Music.releaseAll();
				RenderContext.clearCache();
				ItemTable.clearCache();
				ScriptThread.clearCache();
				BufferPool.release();
				host.reload();
				return null;
			case -1146323782:
				RenderQueue.enqueuePickTarget((PickTarget) args[0].getObject(), 0, 0, 0);
				return null;
			case -1146323779:
				RenderQueue.enqueuePickTarget((PickTarget) args[0].getObject(), args[1].getNumber(), args[2].getNumber(), args[3].getNumber());
				return null;
			case -1142564935:
				AdaResource.deleteFile(args[0].getString());
				return null;
			case -1135134035:
				result.setObject(new TextBlock(args[0].getString(), args[1], args[2].getNumber(), args[3].getNumber(), args[4].getNumber(), args[5].getNumber()));
				break;
			case -1135134032:
				result.setObject(new TextBlock(args[0].getString(), args[1].getString(), args[2], args[3].getNumber(), args[4].getNumber(), args[5].getNumber(), args[6].getNumber(), args[7].getNumber(), args[8].getNumber()));
				break;
			case -1042738811:
				RenderQueue.addMaskRect(0, 0, -1, -1);
				return null;
			case -1004558794:
				host.support.showVideoView(args[0].getString(), args[1].isTrue());
				return null;
			case -991651026:
				result.setString(decodeText("UTF-8"));
				break;
			case -988292331:
				result.assign(parseXmlText("UTF-8"));
				break;
			case -986560608:
				result.setBoolean(writeDownloadZip(args[0].getString()));
				break;
			case -967483636:
				result.assign(parseJsonText("UTF-8"));
				break;
			case -950088683:
				result.setObject(new FileResource(args[0].getString()));
				break;
			case -943415345:
				RenderQueue.enqueueStopMask();
				return null;
			case -937950537:
				try {
					result.setString(URLEncoder.encode(args[0].getString(), "UTF-8"));
				} catch (Exception e) {
					result.setNull();
				}
				break;
			case -933553187:
				// The third and fourth arguments are multiplied by 1000 before initNetwork, so 5
				// becomes 5000.
				host.initNetwork(args[0].getString(), args[1].getNumber(), args[2].getNumber() * 1000, args[3].getNumber() * 1000);
				return null;
			case -903520643:
				((Animator) args[0].getObject()).setTime(args[1].getNumber() * 100);
				return null;
			case -897212306:
				RenderQueue.enqueueCustom("preloadAnimation", Animation.load(args[0].getString()), args[1].getNumber(), 0, 0, 0, 0, 0, 0);
				return null;
			case -894746414:
				// Rounds the square root of an int: 10 gives 3. A negative argument gives NaN,
				// which Math.round turns into 0.
				result.setNumber(Math.round((float) Math.sqrt(args[0].getNumber())));
				break;
			case -891845361:
				// Fills in 25600 as the third scale value. The other default pair fills in 100.
				RenderQueue.addScale(args[0].getNumber(), args[1].getNumber(), 25600, false);
				return null;
			case -891845360:
				RenderQueue.addScale(args[0].getNumber(), args[1].getNumber(), args[2].getNumber(), false);
				return null;
			case -863633313:
				result.setBoolean(DataStore.save());
				break;
			case -831972148:
				RenderQueue.setClearColor(args[0].getNumber(), args[1].getNumber(), args[2].getNumber());
				return null;
			case -816500179:
				result.setNumber(((Animator) args[0].getObject()).getFrame());
				break;
			case -816175512:
				host.support.hideWebView();
				return null;
			case -807672899:
				// Searches from the given start index and yields -1 when the substring is absent.
				result.setNumber(args[0].getString().indexOf(args[1].getString(), args[2].getNumber()));
				break;
			case -804281613:
				result.setNumber(BufferUtils.currentTime());
				break;
			case -799101026:
				RenderQueue.getEffect().removeNode(args[0].getNumber());
				return null;
			case -788613009:
				try {
					// Decodes the bytes with the platform default charset, while the encoding case
					// builds its bytes as UTF-8. Invalid Base64 that throws gives null.
					result.setString(new String(Base64.decode(args[0].getString())));
				} catch (Exception e) {
					result.setNull();
				}
				break;
			case -785566502:
				ButtonWidget.setDefaults(args[0].getString(), args[1].getNumber());
				return null;
			case -764115704:
				((ButtonWidget) args[0].getObject()).setDisabled(!args[1].isTrue());
				return null;
			case -749990975:
				((ObjectHashMap) args[0].getObject()).clear();
				return null;
			case -719616053:
				RenderQueue.setLabel(args[0].getString());
				return null;
			case -705675979:
				RenderQueue.setShaderArg2(args[0].getNumber(), args[1].getNumber(), args[2].getNumber(), args[3].getNumber());
				return null;
			case -693133939: {
				// The stack sizes are read from the current scene before anything is reset, so the
				// new scene starts with the same sizes. host.getCurrentState().startScene receives
				// them.
				int[] sizes = activeScene.getStackSizes();
				EngineBase.countFrame();
				RenderQueue.reset();
				host.context.skipSwap(2);
				host.setInputEnabled(true);
				host.getCurrentState().startScene(args[0].getString(), sizes[0], sizes[1], sizes[2]);
			}
				return null;
			case -692565051:
				// Angles use units of 1/256 degree: atan2(1, 1) is 45 degrees, so the result is
				// 11520.
				result.setNumber(Math.round((float) (Math.toDegrees(Math.atan2(args[0].getNumber(), args[1].getNumber())) * 256.0)));
				break;
			case -663360961:
				result.assign(ItemTable.loadItem(ItemTable.tableFileName(args[0].getNumber()), args[1].getNumber(), args[2].isTrue()));
				break;
			case -663360960:
				result.assign(ItemTable.loadItem(ItemTable.tableFileName(args[0].getNumber()), args[1].getNumber(), args[2].dereference().getArray(), args[3].isTrue()));
				break;
			case -546811362:
				((Animator) args[0].getObject()).setVisible(args[1].isTrue());
				return null;
			case -463879139:
				result.setBoolean(NavMesh.isInside(args[0].getNumber(), args[1].getNumber()));
				break;
			case -455417496: {
				// Both the pattern and the replacement are escaped, which makes this a literal
				// replace: ("a.b.c", ".", "-") gives "a-b-c". In the replacement, the added
				// backslashes keep $ and \ from acting as group references.
				String pattern = escapeRegex(args[1].getString());
				String replacement = escapeRegex(args[2].getString());
				result.setString(args[0].getString().replaceAll(pattern, replacement));
			}
				break;
			case -453520785:
				// Translation and rotation are written as rounded raw values, unlike the scale
				// case above, which multiplies by 100 first.
				writeVectorToList(((Matrix) args[0].getObject()).getTranslation(scratchVector), args[1].dereference().getArray(), args[2].getNumber());
				return null;
			case -381918848:
				RenderQueue.addRect(args[0].getNumber(), args[1].getNumber(), args[2].getNumber(), args[3].getNumber(), false);
				return null;
			case -371987544:
				writeVectorToList(((Matrix) args[0].getObject()).getRotation(scratchVector), args[1].dereference().getArray(), args[2].getNumber());
				return null;
			case -371755118:
				RenderQueue.setColorGray(1);
				return null;
			case -371755117:
				RenderQueue.setColorGray(args[0].getNumber());
				return null;
			case -371755115:
				RenderQueue.setColorRgb(args[0].getNumber(), args[1].getNumber(), args[2].getNumber());
				return null;
			case -342368482: {
				ResourceRef source = (ResourceRef) args[0].getObject();
				RenderQueue.enqueueLayerText(source.resolve(), args[1].getString(), source.slot, args[2].getNumber(), args[3].getNumber(), args[4].getNumber());
			}
				return null;
			case -318620366:
				host.openDownloader(args[0].getString());
				return null;
			case -299064051:
				RenderQueue.addLine(args[0].getNumber(), args[1].getNumber(), args[2].getNumber(), args[3].getNumber());
				return null;
			case -295214299:
				RenderQueue.reset();
				// Resets the queue, calls the named script function synchronously with no
				// arguments, then forces a paint of what it queued.
				callFunction(args[0].getString(), null);
				host.context.forcePaint();
				return null;
			case -277064392:
				RenderQueue.enqueueDefineMask();
				return null;
			case -247726135:
				result.setNumber(ItemTable.countItems(ItemTable.tableFileName(args[0].getNumber())));
				break;
			case -210896415:
				host.context.skipSwap(4);
				host.exit();
				return null;
			case -185436287:
				result.setObject(new ButtonWidget(args[0].getString(), args[1].getNumber()));
				break;
			case -185436286:
				result.setObject(new ButtonWidget(args[0].getNumber(), args[1].getNumber(), args[2].getNumber()));
				break;
			case -169624391:
				// When transformToView returns false, the coordinate is divided by the host scale
				// before rounding. When it returns true, the value it produced is used as is.
				if (!RenderQueue.transformToView(scratchVector)) {
					scratchVector.x /= host.getScaleX();
				}
				result.setNumber(Math.round(scratchVector.x));
				break;
			case -169623430:
				if (!RenderQueue.transformToView(scratchVector)) {
					scratchVector.y /= host.getScaleY();
				}
				result.setNumber(Math.round(scratchVector.y));
				break;
			case -136516174:
				result.setObject(new ResourceRef(args[0].getString(), args[1].getNumber(), 0, false));
				break;
			case -73412601: {
				((TextBlock) args[0].getObject()).drawWithStyle(scriptThread, args[1].getNumber(), args[2].getNumber(), args[3].getNumber(), args[4].getNumber());
			}
				return null;
			case -61787980: {
				collectNodeValuesBounded((Animator) args[0].getObject(), -1, -1);
			}
				break;
			case -61787978: {
				collectNodeValuesBounded((Animator) args[0].getObject(), args[1].getNumber(), args[2].getNumber());
			}
				break;
			case -40305075:
				RenderQueue.addRotate(args[0].getNumber(), 0, 0, 1, true);
				return null;
			case -40305072:
				RenderQueue.addRotate(args[0].getNumber(), args[1].getNumber(), args[2].getNumber(), args[3].getNumber(), true);
				return null;
			case -9374001:
				host.support.hideVideoView();
				return null;
			case 1437104:
				// Cleared first, so a failed pick leaves null. On success the number written is
				// the count that writeTo returns after filling the dereferenced argument.
				result.setNull();
				if (NavMesh.pickTarget(0.0f, 0.0f, 0.0f, false)) {
					result.setNumber(NavMesh.writeTo(args[0].dereference()));
				}
				break;
			case 1437107:
				result.setNull();
				if (NavMesh.pickTarget(args[0].getNumber(), args[1].getNumber(), args[2].getNumber(), true)) {
					result.setNumber(NavMesh.writeTo(args[3].dereference()));
				}
				break;
			case 1437109:
				// Unlike the pick cases, the path is always written out, with no success check.
				NavMesh.findPath(args[0].getNumber(), args[1].getNumber(), args[2].getNumber(), args[3].getNumber(), args[4].getNumber());
				result.setNumber(NavMesh.writeTo(args[5].dereference()));
				break;
			case 47615854:
				result.setObject(NodeOverride.addOverrideByName((ObjectList) args[0].getObject(), args[1].getString(), args[2].getString()));
				break;
			case 47615856:
				result.setObject(NodeOverride.addOverride((ObjectList) args[0].getObject(), args[1].getString(), args[2].getNumber(), args[3].getString(), args[4].getNumber()));
				break;
			case 69312342: {
				result.setNull();
				// pick returning null means nothing was hit, and result stays null.
				PickTarget ref = PickTarget.pick();
				if (ref != null) {
					result.setNumber(ref.layer);
				}
			}
				break;
			case 70773923:
				RenderQueue.enqueuePopMatrix();
				return null;
			case 81078048: {
				Animator anim = (Animator) args[0].getObject();
				// onStart with zero offsets, then advance. The script receives advance's boolean
				// in the same call.
				anim.onStart(scriptThread, 0, 0, 0);
				result.setBoolean(anim.advance());
			}
				break;
			case 81078050: {
				Animator anim = (Animator) args[0].getObject();
				anim.onStart(scriptThread, args[1].getNumber(), args[2].getNumber(), 0);
				result.setBoolean(anim.advance());
			}
				break;
			case 81078051: {
				Animator anim = (Animator) args[0].getObject();
				anim.onStart(scriptThread, args[1].getNumber(), args[2].getNumber(), args[3].getNumber());
				result.setBoolean(anim.advance());
			}
				break;
			case 94848889:
				// Takes an angle in 1/256 degree units and returns 256 times the cosine, rounded.
				// 0 gives 256, and 23040 (90 degrees) gives 0.
				double value = Math.cos(Math.toRadians(args[0].getNumber() * 0.00390625f));
				result.setNumber(Math.round((float) (value * 256.0)));
				break;
			case 103696816:
				result.setString(BufferUtils.md5(args[0].getString()));
				break;
			case 109441674:
				// Same scaling as the cosine case: 11520 (45 degrees) gives round(0.7071 × 256) =
				// 181.
				double value1 = Math.sin(Math.toRadians(args[0].getNumber() * 0.00390625f));
				result.setNumber(Math.round((float) (value1 * 256.0)));
				break;
			case 123695623:
				RenderQueue.addMaskRect(args[0].getNumber(), args[1].getNumber(), args[2].getNumber(), args[3].getNumber());
				return null;
			case 142479327:
				DataStore.putValue(args[0].getString(), args[1]);
				return null;
			case 153060575:
				result.setBoolean(DataStore.selectData(args[0].getString()));
				break;
			case 157235680:
				host.requestDownload(args[0].getString(), false);
				return null;
			case 186000466:
				BufferUtils.setRandomSeed(args[0].getNumber());
				return null;
			case 188061737: {
				ObjectList array = args[0].getArray();
				// Sorts the array in place over its full range, building a new CallbackAdapter per
				// call. Each comparison runs the named script function.
				array.sort(0, array.size(), new CallbackAdapter(args[1].getString()));
			}
				return null;
			case 198845768:
				RenderQueue.getEffect().addSprite((CompositeAnimator) args[0].getObject());
				return null;
			case 207089077:
				result.setNumber(BufferUtils.currentDay());
				break;
			case 212506438:
				RenderQueue.setFontState(args[0].getNumber(), args[1].getNumber(), args[2].getNumber(), args[3].getNumber());
				return null;
			case 246106838:
				result.setArray(RenderQueue.getEffect().listNodes());
				break;
			case 263664210:
				AdaResource.clearDirectory(args[0].getString());
				return null;
			case 271150167: {
				ResourceRef source = (ResourceRef) args[0].getObject();
				RenderQueue.enqueueLayerNumber(source.resolve(), args[1].getNumber(), args[2].isTrue() ? 1 : 0, source.slot, args[3].getNumber(), args[4].getNumber(), args[5].getNumber());
			}
				return null;
			case 271926859: {
				Animator anim = (Animator) args[0].getObject();
				// Divides by 100 and truncates through the int cast, so a duration of 1234 gives
				// 12. Another case returns the raw duration.
				result.setNumber((int) (anim.getDuration() * 0.01f));
			}
				break;
			case 305246605: {
				collectNodeValues((Animator) args[0].getObject(), -1, -1);
			}
				break;
			case 305246607: {
				collectNodeValues((Animator) args[0].getObject(), args[1].getNumber(), args[2].getNumber());
			}
				break;
			case 337213420:
				result.setNumber(GestureTracker.getX());
				break;
			case 337214381:
				result.setNumber(GestureTracker.getY());
				break;
			case 351795863:
				try {
					result.setString(Base64.encode(args[0].getString().getBytes("UTF-8"), false));
				} catch (Exception e) {
					result.setNull();
				}
				break;
			case 357096402:
				result.assign(DataStore.getValue(args[0].getString()));
				break;
			case 376774597:
				RenderQueue.enqueueCustom("drawNinePanel", args[0].getObject(), args[1].getNumber(), args[2].getNumber(), args[3].getNumber(),
						args[4].getNumber(), args[5].getNumber(), 0, 0);
				return null;
			case 378410111:
				result.setNumber(host.getReceiveSize());
				break;
			case 378902920:
				RenderQueue.addPolyline(args[0].getArray(), false);
				return null;
			case 398655557:
				result.setNumber(GestureTracker.getState());
				break;
			case 414138742: {
				result.setObject(NodeOverride.putOverrideByName((ObjectList) args[0].getObject(), args[1].getString(), args[2].getString(), args[3].dereference(), args[4].getString(), args[5].getString()));
			}
				break;
			case 414138744: {
				result.setObject(NodeOverride.putOverride((ObjectList) args[0].getObject(), args[1].getString(), args[2].getNumber(), args[3].getString(), args[4].getNumber(), args[5].dereference(), args[6].getString(), args[7].getString()));
			}
				break;
			case 484543176:
				result.setBoolean(DataStore.load());
				break;
			case 488453731:
				result.setObject(new ResourceRef(args[0].getString(), -1, args[1].getNumber(), true));
				break;
			case 537897587: {
				result.setObject(new PickTarget(args[0].getNumber(), 0.0f, 0.0f, 0.0f, args[1].getNumber()));
			}
				break;
			case 537897589: {
				result.setObject(new PickTarget(args[0].getNumber(), 0.0f, 0.0f, 0.0f, args[1].getNumber(), args[2].getNumber(), args[3].getNumber()));
			}
				break;
			case 537897590: {
				result.setObject(new PickTarget(args[0].getNumber(), args[1].getNumber(), args[2].getNumber(), args[3].getNumber(), args[4].getNumber()));
			}
				break;
			case 537897592: {
				result.setObject(new PickTarget(args[0].getNumber(), args[1].getNumber(), args[2].getNumber(), args[3].getNumber(), args[4].getNumber(), args[5].getNumber(), args[6].getNumber()));
			}
				break;
			case 553317626:
				EngineBase.countFrame();
				RenderQueue.reset();
				host.context.skipSwap(2);
				host.setInputEnabled(true);
				host.nextState();
				return null;
			case 620836352:
				try {
					// Reverses the encode case below: Base64-decode, XOR with the UTF-8 key bytes,
					// then read the bytes as UTF-8. Any exception gives null.
					result.setString(new String(BufferUtils.xorCrypt(Base64.decode(args[0].getString()), args[1].getString().getBytes("UTF-8")), "UTF-8"));
				} catch (Exception e) {
					result.setNull();
				}
				break;
			case 645343958: {
				((ObjectHashMap) args[0].getObject()).put(new JsValue(args[1]), new JsValue(args[2]));
			}
				return null;
			case 653557831:
				RenderQueue.enqueueCustom("preloadModule", Effect.load(args[0].getString()), 0, 0, 0, 0, 0, 0, 0);
				return null;
			case 667238461:
				RenderQueue.setTopRender(args[0].isTrue());
				return null;
			case 681844558:
				result.setBoolean(openPlatformUrl(args[0].getString()));
				break;
			case 699183305: {
				((TextBlock) args[0].getObject()).setPrefixSuffix(args[1].dereference(), args[2].getString(), args[3].getString());
			}
				return null;
			case 715737934:
				// Reports the gesture state only while the script can continue and no button is
				// active; otherwise 0.
				if (scriptThread.canContinue() && ButtonWidget.getActive() == null) {
					result.setNumber(GestureTracker.getState());
				} else {
					result.setNumber(0);
				}
				break;
			case 779566483:
				((ButtonWidget) args[0].getObject()).setData((args[1].getType() == JsValue.JSNULL) ? null : (ObjectList) args[1].getObject());
				return null;
			case 800425561: {
				((ObjectHashMap) args[0].getObject()).remove(args[1]);
			}
				return null;
			case 815830021:
				result.setBoolean(AdaResource.resourceIsExist(args[0].getString()));
				break;
			case 846228218:
				host.requestDownload(args[0].getString(), true);
				return null;
			case 849995957:
				Settings.setString("sceneScript", args[0].getString());
				EngineBase.countFrame();
				RenderQueue.reset();
				host.context.skipSwap(2);
				host.setInputEnabled(true);
				host.switchState("Game", true);
				return null;
			case 867433675:
				Settings.setColorValue(args[0].getNumber(), args[1].getNumber());
				return null;
			case 881070873:
				ShaderManager.load(args[0].getString());
				return null;
			case 893353273:
				result.setNumber(((ObjectHashMap) args[0].getObject()).size());
				break;
			case 927922184: {
				Animator anim = (Animator) args[0].getObject();
				// Returns the animator time divided by 100 and truncated, matching the ×100
				// applied by the scaled setTime case.
				result.setNumber((int) (anim.getTime() * 0.01f));
			}
				break;
			case 968341736:
				RenderQueue.enqueueText(args[0].getString(), 0, 0, args[1].getNumber());
				return null;
			case 968341738:
				RenderQueue.enqueueText(args[0].getString(), args[1].getNumber(), args[2].getNumber(), args[3].getNumber());
				return null;
			case 992586869:
				result.setArray(BufferUtils.findNodes(RenderQueue.getEffect(), args[0].getNumber(), args[1].getNumber(), args[2].getNumber()));
				break;
			case 1002926804: {
				TransformOutput output = new TransformOutput();
				output.load((CompositeAnimator) args[0].getObject());
				result.setArray(output.toList());
			}
				break;
			case 1037696393:
				RenderQueue.getEffect().moveNode(args[0].getNumber(), args[1].getNumber());
				return null;
			case 1052606391:
				((Animator) args[0].getObject()).onStart(scriptThread, 0, 0, 0);
				return null;
			case 1052606393:
				((Animator) args[0].getObject()).onStart(scriptThread, args[1].getNumber(), args[2].getNumber(), 0);
				return null;
			case 1052606394:
				((Animator) args[0].getObject()).onStart(scriptThread, args[1].getNumber(), args[2].getNumber(), args[3].getNumber());
				return null;
			case 1053982825: {
				ResourceRef source = (ResourceRef) args[0].getObject();
				RenderQueue.enqueueLayer(source.resolve(), source.group, 0, 0);
			}
				return null;
			case 1053982826:
				RenderQueue.enqueueLayer(((ResourceRef) args[0].getObject()).resolve(), args[1].getNumber(), 0, 0);
				return null;
			case 1053982827: {
				ResourceRef source = (ResourceRef) args[0].getObject();
				RenderQueue.enqueueLayer(source.resolve(), source.group, args[1].getNumber(), args[2].getNumber());
			}
				return null;
			case 1053982828:
				RenderQueue.enqueueLayer(((ResourceRef) args[0].getObject()).resolve(), args[1].getNumber(), args[2].getNumber(), args[3].getNumber());
				return null;
			case 1101972379:
				result.setObject(new ResourceRef(args[0].getString(), -1, args[1].getNumber(), false));
				break;
			case 1136899400:
				RenderQueue.setCenter(0, 0);
				return null;
			case 1136899402: {
				int screenWidth = Settings.getInt("ScreenW");
				int screenHeight = Settings.getInt("ScreenH");
				// Maps a screen point to a ±500 range around the screen centre, with Y negated,
				// using integer division. With ScreenW 800 and x 600: (600 − 400) × 1000 / 800 =
				// 250. With ScreenH 600 and y 150: −((150 − 300) × 1000 / 600) = 250. A ScreenW or
				// ScreenH of 0 throws ArithmeticException.
				RenderQueue.setCenter((args[0].getNumber() - (screenWidth / 2)) * 1000 / screenWidth, -((args[1].getNumber() - (screenHeight / 2)) * 1000 / screenHeight));
			}
				return null;
			case 1156859363:
				RenderQueue.getEffect().addValue(args[0]);
				return null;
			case 1158881376:
				BitmapFont.create(args[0].getNumber(), args[1].getNumber(), args[2].getNumber(), args[3].getNumber());
				return null;
			case 1169194103:
				RenderQueue.setLayerIndex(args[0].getNumber());
				return null;
			case 1176175183:
				Music.preload(args[0].getString(), args[1].isTrue());
				return null;
			case 1218259637:
				host.requestCapture(args[0].getNumber(), args[1].getNumber());
				return null;
			case 1218276405: {
				ResourceRef source = (ResourceRef) args[0].getObject();
				result.setNumber(source.resolve().getFrameWidth(source.group));
			}
				break;
			case 1218276406:
				result.setNumber(((ResourceRef) args[0].getObject()).resolve().getFrameWidth(args[1].getNumber()));
				break;
			case 1218290820: {
				ResourceRef source = (ResourceRef) args[0].getObject();
				result.setNumber(source.resolve().getFrameHeight(source.group));
			}
				break;
			case 1218290821:
				result.setNumber(((ResourceRef) args[0].getObject()).resolve().getFrameHeight(args[1].getNumber()));
				break;
			case 1232649432:
				RenderQueue.enqueueShader("default");
				return null;
			case 1232649433:
				RenderQueue.enqueueShader(args[0].getString());
				return null;
			case 1234737279:
				((Animator) args[0].getObject()).setTime(args[1].getNumber());
				return null;
			case 1239390427:
				result.setNumber(EngineBase.getLimit());
				break;
			case 1268465838:
				result.assign((JsValue) ((ObjectHashMap) args[0].getObject()).get(args[1]));
				break;
			case 1343431209:
				result.setNumber(((TextBlock) args[0].getObject()).getLineCount());
				break;
			case 1388460608:
				result.setNumber(setBits(args[0].getNumber(), args[1].getNumber(), args[2].getNumber(), args[3].getNumber()));
				break;
			case 1392320946:
				RenderQueue.setShaderArgs34(args[0].getNumber(), args[1].getNumber(), args[2].getNumber(), args[3].getNumber(), args[4].getNumber());
				return null;
			case 1412580017:
				RenderQueue.enqueueCustom("preloadComposite", CompositeSprite.obtain(args[0].getString()), args[1].getNumber(), 0, 0, 0, 0, 0, 0);
				return null;
			case 1433735848:
				// The font state is set from the first argument, with -1 for the other three,
				// before measuring. Each call therefore changes the shared font instance's state.
				BitmapFont.getInstance().setState(args[0].getNumber(), -1, -1, -1);
				result.setNumber(Math.round(BitmapFont.getInstance().measureText(args[1].getString())));
				break;
			case 1442756237:
				DataStore.deleteData();
				return null;
			case 1443576061:
				RenderQueue.enterSpace(args[0].getString());
				return null;
			case 1450650531:
				host.handleMessage(result);
				break;
			case 1532187900:
				result.setObject(new AnimatedSprite(args[0].getString(), args[1].getNumber()));
				break;
			case 1534176955:
				BufferUtils.sleep(args[0].getNumber());
				return null;
			case 1539951093:
				// Integer division by 1048576 truncates to whole mebibytes: 3,500,000 bytes gives
				// 3.
				result.setNumber((int) (AdaResource.getFreeSpace() / 1048576L));
				break;
			case 1562633074:
				Music.setBgmVolume(args[0].getNumber());
				return null;
			case 1581860384:
				RenderQueue.enqueueCode(args[0].getNumber(), 0, 0, args[1].getNumber());
				return null;
			case 1581860386:
				RenderQueue.enqueueCode(args[0].getNumber(), args[1].getNumber(), args[2].getNumber(), args[3].getNumber());
				return null;
			case 1583548528:
				BitmapFont.getInstance().setState(args[0].getNumber(), -1, -1, -1);
				result.setNumber(Math.round(BitmapFont.getInstance().measureCode(args[1].getNumber())));
				break;
			case 1601973143:
				Music.stopBgm();
				return null;
			case 1613773016:
				try {
					// XORs the UTF-8 bytes of the text with the UTF-8 key bytes, then
					// Base64-encodes the result; the decode case above reverses it.
					result.setString(Base64.encode(BufferUtils.xorCrypt(args[0].getString().getBytes("UTF-8"), args[1].getString().getBytes("UTF-8")), false));
				} catch (Exception e) {
					result.setNull();
				}
				break;
			case 1626490461: {
				GestureTracker.reset();
				// Script coordinates are multiplied by the host scale, the inverse of the division
				// in the coordinate getters. The tracker is reset, given one point, and polled so
				// the point is processed at once.
				GestureTracker.push(Math.round(args[0].getNumber() * host.getScaleX()), Math.round(args[1].getNumber() * host.getScaleY()), args[2].getNumber());
				GestureTracker.poll();
			}
				return null;
			case 1647024290: {
				Animator anim = (Animator) args[0].getObject();
				anim.setFrame(args[1].getNumber());
				result.setNumber(anim.getDuration());
			}
				break;
			case 1647024291: {
				Animator anim = (Animator) args[0].getObject();
				anim.update(args[1].getNumber(), args[2].getNumber());
				result.setNumber(anim.getDuration());
			}
				break;
			case 1655149287: {
				Matrix m = RenderQueue.getSavedMatrix();
				// In overlay drawing the saved matrix is scaled by the inverse host scale. The
				// translation terms m03 and m13 are also multiplied explicitly: with scale 2, an
				// m03 of 100 becomes 50. The matrix from getSavedMatrix is changed and then handed
				// to the script.
				if (RenderQueue.isDrawingOverlay()) {
					float inverseScaleX = 1.0f / host.getScaleX();
					float inverseScaleY = 1.0f / host.getScaleY();
					m.scale(inverseScaleX, inverseScaleY, 1.0f);
					m.m03 *= inverseScaleX;
					m.m13 *= inverseScaleY;
				}

				result.setObject(m);
			}
				break;
			case 1675413508:
				RenderQueue.enqueueCustom("preloadImage", SpriteImage.fromCache(args[0].getString()), 0, 0, 0, 0, 0, 0, 0);
				return null;
			case 1681701536:
				Music.setEffectVolume(args[0].getNumber());
				return null;
			case 1688160214: {
				String data = host.support.getViewData();
				if (data == null) {
					result.setNull();
				} else {
					result.setString(data);
				}
			}
				break;
			case 1704062009:
				host.disconnect();
				return null;
			case 1714749573:
				Music.stopEffect();
				return null;
			case 1761278761:
				RenderQueue.addArc(args[0].getNumber(), args[1].getNumber(), args[2].getNumber(), args[3].getNumber(), args[4].getNumber(), true);
				return null;
			case 1845660682: {
				Animator anim = (Animator) args[0].getObject();
				result.setNumber(anim.getTime());
			}
				break;
			case 1878694584:
				Music.play(args[0].getString());
				return null;
			case 1882134131:
				AdaResource.usePatch(args[0].isTrue());
				// The script cache is cleared only when patching is turned on, not when it is
				// turned off.
				if (args[0].isTrue()) {
					ScriptThread.clearCache();
				}
				return null;
			case 1910893181:
				RenderQueue.addScale(args[0].getNumber(), args[1].getNumber(), 100, true);
				return null;
			case 1910893182:
				RenderQueue.addScale(args[0].getNumber(), args[1].getNumber(), args[2].getNumber(), true);
				return null;
			case 1931033070:
				GestureTracker.reset();
				return null;
			case 1941500487:
				host.support.showInputView(args[0].getString().replaceAll("/N|/n", "\n"), args[1].getString(), args[2].getNumber(), args[3].getNumber());
				return null;
			case 1948522691:
				result.setString(Music.currentBgmPath());
				break;
			case 1949573067:
				result.setNumber(getBits(args[0].getNumber(), args[1].getNumber(), args[2].getNumber()));
				break;
			case 1969938922:
				RenderQueue.addArc(args[0].getNumber(), args[1].getNumber(), args[2].getNumber(), args[3].getNumber(), args[4].getNumber(), false);
				return null;
			case 1984998774:
				RenderQueue.setShaderArg1(args[0].getNumber(), args[1].getNumber());
				return null;
			case 2006572433:
				host.closeDownloader();
				return null;
			case 2013521639:
				// Pushes 100 three times; the one-argument case pushes a single value.
				EngineBase.pushLimit(100);
				EngineBase.pushLimit(100);
				EngineBase.pushLimit(100);
				return null;
			case 2013521640:
				EngineBase.pushLimit(args[0].getNumber());
				return null;
			case 2036838439: {
				RenderQueue.getEffect().setNodeTransform(args[0].getNumber(), args[1].getNumber(), args[2].getNumber(), args[3].getNumber(), args[4].getNumber(), args[5].getNumber());
			}
				return null;
			case 2036994156:
				RenderQueue.enqueuePushMatrix();
				return null;
			case 2039140921:
				host.startDownload();
				return null;
			case 2046125781: {
				ObjectHashMap map = (ObjectHashMap) args[0].getObject();
				// A truthy second argument gives a fresh list the script may keep. Otherwise the
				// shared scratchListA is cleared and refilled, and it changes on the next such
				// call. Values follow the map's value iterator order.
				if (args[1].isTrue()) {
					vec = new ObjectList();
				} else {
					vec = scratchListA;
				}
				vec.clear();
				ObjectHashMap.HashIterator iter = map.valueIterator();
				while (iter.hasNext()) {
					vec.add(iter.next());
				}
				result.setArray(vec);
			}
				break;
			case 2058609991: {
				vec = scratchListB;
				vec.clear();
				// The bounds are copied into the shared scratchListB, so the array is replaced by
				// the next call that uses that buffer.
				BufferUtils.copyToList(((ButtonWidget) args[0].getObject()).getBounds(), vec);
				result.setArray(vec);
			}
				break;
			case 2065786573:
				RenderQueue.setAlpha(100);
				return null;
			case 2065786574:
				RenderQueue.setAlpha(args[0].getNumber());
				return null;
			default:
				// Names with no case are offered to the platform support. Its false return means
				// nobody handled the name, and EngineException code 2 reports it.
				if (!host.support.invokeFunction(name, args, result)) {
					throw new EngineException(2, "Invalid function :" + name);
				}
				break;
		}

		return result;
	}

	/**
	 * Throws NullPointerException before any call when no scene has been started or the scene is
	 * no longer alive.
	 */
	public final JsValue callFunction(String name, JsValue[] args) {
		if (activeScene == null || !activeScene.isAlive()) {
			throw new NullPointerException();
		}

		return activeScene.callFunction(name, args);
	}

	public final String getProperty(String key) {
		return host.getProperty(key);
	}

	/**
	 * Suspends only when not already suspended, so repeated calls do nothing.
	 */
	public final void suspendScene() {
		if (activeScene != null && !activeScene.isSuspended()) {
			activeScene.suspend();
		}
	}

	/**
	 * Runs on the render side with the GL wrapper. source.target is hashed the same way invoke
	 * hashes names, and source.extra is cast to the type each case expects. A target with no case
	 * throws EngineException code 3.
	 */
	public void drawCustom(AdaEGL20 egl, Command source) {
		switch (((String) source.target).hashCode()) {
			case -1128444550: {
				ResourceRef ref = (ResourceRef) source.extra;
				SpriteImage.drawStretchedFrame(egl, ref.resolve(), ref.group, source.arg1, source.arg2, source.arg3, source.arg4, source.arg5);
				break;
			}
			case -1062216066:
				((CompositeSprite) source.extra).preload(egl, source.arg1, null);
				break;
			case -987316338:
				SpriteImage.drawNineSlice(egl, ((ResourceRef) source.extra).resolve(), source.arg1, source.arg2, source.arg3, source.arg4, source.arg5);
				break;
			case 1456047995:
				((Animation) source.extra).preload(egl, source.arg1, null);
				break;
			case 1579395282:
				((SpriteImage) source.extra).ensureLoaded(egl);
				break;
			case 1833080277:
				((Effect) source.extra).preload(egl);
				break;
			default:
				throw new EngineException(3, "Don't find customDraw: " + source.target);
		}
	}

	/**
	 * Destroys a still-alive previous scene before creating a new, non-suspended thread with the
	 * given call depth, stack and local sizes. The script is then loaded into it. callFunction
	 * works only after this has run.
	 */
	public final void startScene(String scriptName, int callDepth, int stackSize, int localSize) {
		if (activeScene != null && activeScene.isAlive()) {
			activeScene.destroy();
		}

		activeScene = ScriptThread.createThread(this, callDepth, stackSize, localSize, false);
		activeScene.loadScript(scriptName);
	}

	/**
	 * Resumes only a suspended scene; otherwise it does nothing.
	 */
	public final void resumeScene() {
		if (activeScene != null && activeScene.isSuspended()) {
			activeScene.resume();
		}
	}

	public final boolean openPlatformUrl(String url) {
		return host.openPlatformUrl(url);
	}

	/**
	 * The same first step startScene takes.
	 */
	public final void destroyScene() {
		// activeScene keeps pointing at the destroyed thread, so later suspendScene and
		// resumeScene calls still reach it.
		if (activeScene != null && activeScene.isAlive()) {
			activeScene.destroy();
		}
	}


}
