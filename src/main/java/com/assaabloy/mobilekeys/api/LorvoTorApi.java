/*
 * Works as the process-wide entry point: getInstance returns one shared object, initialize stores
 * the context, configurations and helpers, and the factory methods build runners, event managers,
 * reader controllers, secure element connections and command queues from that state, all but
 * createAsyncTaskRunner first checking that initialize ran. getLorvoTor runs a chain of reflective
 * checks before returning the single keys object, storing check results and a stamp in static
 * fields so that a later call inside a window reuses them. The decode helpers turn tables and
 * seeds into the names those lookups need, and static counters, stepped modulo 128, choose
 * branches by parity.
 */
package com.assaabloy.mobilekeys.api;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.analytics.AnalyticsConfiguration;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.internal.LorvoTorImpl;
import com.assaabloy.mobilekeys.api.internal.MobileKeysFactory;
import com.assaabloy.mobilekeys.api.internal.ReaderConnectionControllerImpl;
import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.async.AsyncTaskRunner;
import com.assaabloy.mobilekeys.api.internal.async.UiThreadAsyncTaskRunner;
import com.assaabloy.mobilekeys.api.internal.connectivity.NetworkStateChecker;
import com.assaabloy.mobilekeys.api.internal.device.DeviceHelper;
import com.assaabloy.mobilekeys.api.internal.device.DgHelper;
import com.assaabloy.mobilekeys.api.internal.device.EligibilityChecker;
import com.assaabloy.mobilekeys.api.internal.executor.UiThreadExecutor;
import com.assaabloy.mobilekeys.api.internal.factory.ReflectiveFactory;
import com.assaabloy.mobilekeys.api.internal.network.ReaderNetworkSettings;
import com.assaabloy.mobilekeys.api.internal.secureelement.SecureElementConnectionImpl;
import com.assaabloy.mobilekeys.api.internal.statistics.BasicStatisticsCollector;
import com.assaabloy.mobilekeys.api.internal.statistics.DefaultStatisticsCollector;
import com.assaabloy.mobilekeys.api.internal.statistics.DeviceStatisticsCollector;
import com.assaabloy.mobilekeys.api.internal.statistics.EventManager;
import com.assaabloy.mobilekeys.api.internal.statistics.EventManagerImpl;
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsCollector;
import com.assaabloy.mobilekeys.api.internal.tsm.EventCallback;
import com.assaabloy.mobilekeys.api.internal.tsm.SeosTsmCommand;
import com.assaabloy.mobilekeys.api.internal.tsm.SeosTsmCommunicationQueue;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.filelogger.MobileKeysLogging;
import com.assaabloy.mobilekeys.api.internal.logging.MobileKeysLoggingImpl;
import com.assaabloy.mobilekeys.api.internal.migrate.MigrateTaskFactory;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.core.setup.SetupComponent;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.media.AudioTrack;
import android.widget.Toast;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import com.decoder.state.CharDecodeState;
import com.decoder.state.StringDecodeState;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;

/**
 * Implements MobileKeysFactory, so other code can ask this object for the collaborators it builds;
 * getInstance hands out the one held by InstanceHolder.
 */
public final class LorvoTorApi implements MobileKeysFactory {

	/**
	 * Writes a string of 1 - 3 * i2 bytes into objArr[0]. The first byte is 102 - i, and each
	 * later byte subtracts the next byteTableA entry, read from index 4 + 2 * b onward. For
	 * example i2 = -2 makes i2 -6 and i4 6, so seven bytes are written at indexes 0 to 6 and the
	 * loop stops once the index equals 6. A non-positive i2 is required, since a positive one
	 * gives a negative array length.
	 */
	private static void decodeStringA(int i, int i2, byte b, Object[] objArr) {
		byte[] bArr = byteTableA;
		int i3 = 4 + (b * 2);
		i2 *= 3;
		byte[] bArr2 = new byte[1 - i2];
		int i4 = 0 - i2;
		int i5 = 102 - i;
		int i6 = 0;
		if (bArr == null) {
			i3++;
			i5 += -i4;
		} else {
			i6 = 0;
		}
		// The byte is stored before the end test, so the loop writes i4 + 1 bytes and reads the
		// table only between bytes, never after the last.
		while (true) {
			bArr2[i6] = (byte) i5;
			if (i6 == i4) {
				// String(byte[], int) with a high byte of 0 turns each byte into the char with the
				// same low eight bits, so bytes map straight to chars 0 to 255 without any
				// charset.
				objArr[0] = new String(bArr2, 0);
				return;
			} else {
				i6++;
				i5 += -bArr[i3];
				i3++;
			}
		}
	}

	/**
	 * Writes b + 1 bytes into objArr[0]. The first is 101 - s2, and each following byte is the
	 * previous running value minus the byteTableD entry at the read index minus 3, the read index
	 * starting at 197 - s and rising by one per byte. With b = 0 only the first byte is written
	 * and the method returns at once, without reading past the first entry.
	 */
	private static void decodeStringB(byte b, short s, short s2, Object[] objArr) {
		int i = 101 - s2;
		byte[] bArr = byteTableD;
		int i2 = 197 - s;
		byte[] bArr2 = new byte[b + 1];
		int i3;
		int i4;
		if (bArr == null) {
			i3 = i;
			i4 = 0;
			i = i2;
		} else {
			bArr2[0] = (byte) i;
			i4 = 1;
			if (0 == b) {
				objArr[0] = new String(bArr2, 0);
				return;
			}
			i3 = bArr[i2];
		}
		while (true) {
			i2++;
			// The running value is kept as an int and narrowed only when stored, so it may leave
			// the byte range; the low eight bits of each stored byte still depend only on the low
			// bits of the earlier steps.
			i = i - i3 - 3;
			int i5 = i4;
			bArr2[i5] = (byte) i;
			i4 = i5 + 1;
			// i5 is the index just written; the loop ends after the byte at index b, which is the
			// last slot of the b + 1 byte array.
			if (i5 == b) {
				break;
			}
			i3 = bArr[i2];
		}
		objArr[0] = new String(bArr2, 0);
	}

	/**
	 * Writes 1 - 4 * b2 bytes into objArr[0]: it starts at 116 - s and adds byteTableG entries
	 * from index 4 + 2 * b onward, one per further byte. Every call in this class passes b2 = 0,
	 * so the loop ends after the first byte and byteTableG is not read on those calls.
	 */
	private static void decodeStringC(byte b, byte b2, short s, Object[] objArr) {
		int i = 4 + (b * 2);
		int i1 = 116 - s;
		int length = 1 - (4 * b2);
		byte[] bArr = byteTableG;
		byte[] bArr2 = new byte[length];
		int i2;
		if (bArr == null) {
			i++;
			i1 = length + i1;
			i2 = 0;
		} else {
			i2 = 0;
		}
		while (true) {
			int next = i2 + 1;
			bArr2[i2] = (byte) i1;
			// next counts bytes written; comparing it with length before reading the table keeps
			// the read index one step behind the output.
			if (next == length) {
				objArr[0] = new String(bArr2, 0);
				return;
			}
			byte step = bArr[i];
			i++;
			i1 += step;
			i2 = next;
		}
	}

	/**
	 * Replaces byteTableA with the literal and sets codeSeed, whose low bits getLorvoTor masks to
	 * choose decodeStringA arguments.
	 */
	public static void initByteTableA() {
		byteTableA = new byte[]{};
		codeSeed = 103;
	}

	/**
	 * Replaces byteTableD and sets codeMask; getLorvoTor masks codeMask for one decodeStringB call
	 * and indexes byteTableD directly for the others.
	 */
	public static void initByteTableD() {
		byteTableD = new byte[]{};
		codeMask = 186;
	}

	/**
	 * Replaces byteTableG, the table decodeStringC adds from, and sets flagH alongside it.
	 */
	public static void initByteTableG() {
		byteTableG = new byte[]{};
		flagH = 55;
	}

	/**
	 * Tables and seeds for the three byte decoders; each init method replaces one table and sets
	 * the int paired with it.
	 */
	private static byte[] byteTableA = null;
	private static int codeSeed;
	private static int codeMask;
	private static byte[] byteTableD;
	private static int flagH = 0;
	private static byte[] byteTableG;
	/**
	 * Stepped modulo 128 by the two char decoders; neither value is mixed into the chars those
	 * decoders produce.
	 */
	private static int cursorA;
	private static int cursorB;
	/**
	 * Mixed into every output char of decodeWithKey, each first XORed with the same 64-bit
	 * constant.
	 */
	private static long keyLong;
	private static char keyChar;
	private static int keyInt;
	/**
	 * Feed decodeWithRounds: the two parts are added into the shifted halves, and the two masks go
	 * to the round helper as its last argument.
	 */
	private static char firstKeyPart;
	private static char firstKeyMask;
	private static char secondKeyPart;
	private static char secondKeyMask;

	/**
	 * The JVM runs this holder's static initializer once, on first access from getInstance, so
	 * every call there returns the same object without an explicit lock.
	 */
	public static final class InstanceHolder {
		static final LorvoTorApi instance = new LorvoTorApi();
	}

	/**
	 * Set by initialize and read by the factory methods; they stay null until initialize runs,
	 * which is why those methods call assertInitialized first.
	 */
	private ApiConfiguration apiConfiguration;
	private DeviceHelper deviceHelper;
	private DgHelper dGHelper;
	private Context context;
	private ScanConfiguration scanConfiguration;
	private NetworkStateChecker networkStateChecker;

	/**
	 * Stepped modulo 128 by getInstance, defaultEligibility, getAnalyticsConfiguration and the
	 * create methods. Each update adds an odd number to one counter to get the other, so with
	 * baseIndex starting at 1 and currentState at 0, baseIndex stays odd and currentState even;
	 * getInstance, for example, sets currentState to 28 and then baseIndex to 117.
	 */
	private static int currentState;
	private static int baseIndex = 1;
	/**
	 * One executor shared by every runner createAsyncTaskRunner builds.
	 */
	private final Executor uiThreadExecutor = new UiThreadExecutor();

	// From the other parts of this class (LorvoTorApi.2, .3): the flow counters their checks read
	// (flowCounter, like baseIndex above, must start odd, as every check expects), the mobile keys instance and its
	// migration, and the state initialize sets.
	private static int flowState;
	/**
	 * Each shown update derives flowState from flowCounter by adding an odd step, and flowCounter
	 * from flowState the same way, so flowState is even whenever flowCounter is odd; the parity
	 * checks below rely on this.
	 */
	private static int flowCounter = 1;
	private static char primaryKey;
	private static char secondaryKey;
	private static char tertiaryKey;
	private static char quaternaryKey;
	private static long seed;
	private static char firstSeedChar;
	private static char secondSeedChar;
	private static char thirdSeedChar;
	private static char fourthSeedChar;
	/**
	 * Supplies the migrate task that getLorvoTor starts right after it first creates the keys
	 * object.
	 */
	private final MigrateTaskFactory migrateTaskFactory = new MigrateTaskFactory();
	/**
	 * Created at most once, inside getLorvoTor, and returned by each later call that gets through
	 * the checks.
	 */
	private LorvoTor lorvoTor;
	/**
	 * Set to true only at the end of initialize, after every field it fills is stored, so a
	 * passing assertInitialized means those fields are in place.
	 */
	private boolean initialized;
	/**
	 * Cached by getReaderConnectionController so repeated calls share one controller.
	 */
	private ReaderConnectionController readerConnectionController;
	/**
	 * Created lazily by logger on its first call and reused afterwards.
	 */
	private MobileKeysLogging lorvoTorLoggingImpl;

	// Decodes one character per pass, using helper methods that are looked up reflectively and cached.
	private static void decodeWithKey(char c, String str, String str2, String str3, int i, Object[] objArr) {
		try {
			// str3 is the input, str2 the key and str the seed; all three must be non-null, since
			// a null one leaves a null array whose length is read below.
			char[] input = str3 != null ? str3.toCharArray() : null;
			char[] keyChars;
			if (str2 != null) {
				// The cursor updates happen only on the non-null paths and do not change the
				// decoded result.
				cursorA = (cursorB + 45) % 128;
				keyChars = str2.toCharArray();
			} else {
				keyChars = null;
			}
			char[] seedChars;
			if (str != null) {
				cursorB = (cursorA + 27) % 128;
				seedChars = str.toCharArray();
			} else {
				seedChars = null;
			}
			// The state object carries the index this loop advances and the value the helpers
			// leave behind, which is read after the helper calls.
			StringDecodeState stringDecodeState = new StringDecodeState();
			char[] cArr = new char[seedChars.length];
			char[] cArr2 = new char[keyChars.length];
			// Working copies: the two adjustments below and the per-char updates change cArr and
			// cArr2, never seedChars or keyChars.
			System.arraycopy(seedChars, 0, cArr, 0, seedChars.length);
			System.arraycopy(keyChars, 0, cArr2, 0, keyChars.length);
			// The first seed char is XORed with c and the third key char raised by i, so the same
			// strings give different output for different (c, i); the key therefore needs at least
			// three chars.
			cArr[0] ^= c;
			cArr2[2] += (char) i;
			char[] cArr3 = new char[input.length];
			stringDecodeState.index = 0;
			while (stringDecodeState.index < cArr3.length) {
				cursorA = (cursorB + 119) % 128;
				try {
					Map cache = ReflectionCache.methodCache;
					Object[] objArr2 = new Object[]{stringDecodeState};
					// Each helper Method is looked up once under its own numeric id in
					// ReflectionCache.methodCache and reused for later chars; the framework calls
					// in the lookup only compute the arguments passed to
					// ReflectionCache.loadClass.
					Object obj3 = cache.get(-2147178761);
					if (obj3 == null) {
						float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
						Class cls = (Class) ReflectionCache.loadClass(
								(char) (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1),
								(android.os.Process.getThreadPriority(0) + 20 >> 6) + 1378,
								19 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24));
						Object[] name = new Object[1];
						decodeStringC((byte) 0, (byte) 0, (short) 0, name);
						obj3 = cls.getMethod((String) name[0], Object.class);
						cache.put(-2147178761, obj3);
					}
					// intValue is the key position both later steps for this char read.
					int intValue = (Integer) ((Method) obj3).invoke(null, objArr2);
					objArr2 = new Object[]{stringDecodeState};
					obj3 = cache.get(-1346553599);
					if (obj3 == null) {
						Class cls = (Class) ReflectionCache.loadClass(
								(char) View.combineMeasuredStates(0, 0),
								1578 - AndroidCharacter.getMirror('0'),
								Gravity.getAbsoluteGravity(0, 0) + 18);
						Object[] name = new Object[1];
						decodeStringC((byte) 0, (byte) 0, (short) 2, name);
						obj3 = cls.getMethod((String) name[0], Object.class);
						cache.put(-1346553599, obj3);
					}
					// i3 is the position whose seed and key entries this char overwrites.
					int i3 = (Integer) ((Method) obj3).invoke(null, objArr2);
					// Seed chars are indexed by index % 4, so a seed shorter than four chars fails
					// once the input reaches that length. The scale factor cannot overflow an int:
					// the largest char, 65535, times 32718 is 2144174130, below 2^31.
					int charAt = cArr[stringDecodeState.index % 4] * 32718;
					char charAt2 = cArr2[intValue];
					objArr2 = new Object[]{stringDecodeState, charAt, (int) charAt2};
					obj3 = cache.get(-1500492389);
					if (obj3 == null) {
						long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
						double convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
						Class cls = (Class) ReflectionCache.loadClass(
								(char) ((packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1) + 1),
								(convertQuartSecToDecDegrees > 0.0 ? 1 : convertQuartSecToDecDegrees == 0.0 ? 0 : -1) + 2021,
								19 - MotionEvent.axisFromString(""));
						Object[] name = new Object[1];
						decodeStringC((byte) 0, (byte) 0, (short) 1, name);
						obj3 = cls.getMethod((String) name[0], Object.class, int.class, int.class);
						cache.put(-1500492389, obj3);
					}
					((Method) obj3).invoke(null, objArr2);
					// Same scaling, now on the entry at i3; the helper's char result replaces
					// cArr2[i3], so the key changes as decoding goes on.
					int charAt3 = cArr[i3] * 32718;
					char charAt4 = cArr2[intValue];
					objArr2 = new Object[]{charAt3, (int) charAt4};
					obj3 = cache.get(-1551595854);
					if (obj3 == null) {
						float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
						Class cls = (Class) ReflectionCache.loadClass(
								(char) (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1),
								TextUtils.getOffsetBefore("", 0) + 2195,
								19 - TextUtils.indexOf("", "", 0));
						obj3 = cls.getMethod("", int.class, int.class);
						cache.put(-1551595854, obj3);
					}
					char charValue = (Character) ((Method) obj3).invoke(null, objArr2);
					cArr2[i3] = charValue;
					// cArr[i3] takes the value the helper left in the state, so later chars see a
					// seed that has changed at every step.
					char charValue2 = cArr[i3] = stringDecodeState.value;
					int index = stringDecodeState.index;
					// The output char is the state value XORed with the input char and three masks
					// from keyLong, keyInt and keyChar, each first XORed with the same constant;
					// the whole result is narrowed to a char, so only its low 16 bits count.
					cArr3[index] = (char) (int) (charValue2 ^ input[index] ^ (keyLong ^ 0xefeec6d207d0fdeL)
							^ (int) (keyInt ^ 0xefeec6d207d0fdeL) ^ (char) (int) (keyChar ^ 0xefeec6d207d0fdeL));
					// The index moves forward only here, one char per pass.
					stringDecodeState.index = index + 1;
				} catch (Throwable th) {
					// Method.invoke wraps an exception from the helper in
					// InvocationTargetException; rethrowing its cause passes the helper's own
					// exception up instead.
					Throwable cause = th.getCause();
					if (cause != null) {
						throw cause;
					}
					throw th;
				}
			}
			// The output has exactly the input's length.
			objArr[0] = new String(cArr3);
		} catch (Throwable undeclared) {
			// sneakyThrow lets checked throwables leave this method, which declares none.
			throw sneakyThrow(undeclared);
		}
	}

	// Decodes the input two characters at a time in 16 rounds each, using reflectively looked-up helpers.
	private static void decodeWithRounds(String str, int i, Object[] objArr) {
		try {
			int i1 = cursorA;
			int i2 = i1 + 69;
			cursorB = i2 % 128;
			if (i2 % 2 == 0) {
				throw null;
			}
			char[] input;
			if (str != null) {
				i1 += 95;
				cursorB = i1 % 128;
				input = str.toCharArray();
				cursorA = (cursorB + 29) % 128;
			} else {
				input = null;
			}
			// The loop itself never advances the index; the helper cached under 1679226610, called
			// with the state twice after each pair, has to move it, or the loop would not end.
			CharDecodeState charDecodeState = new CharDecodeState();
			// Input is read in pairs at index and index + 1, so its length must be even; the
			// output is as long as the input and is trimmed to i chars at the end.
			char[] output = new char[input.length];
			charDecodeState.index = 0;
			char[] block = new char[2];
			while (charDecodeState.index < input.length) {
				int index = charDecodeState.index;
				block[0] = input[index];
				block[1] = input[index + 1];
				// sum starts at 58224 and drops by 40503 per round, giving 17721 after round one
				// and -22782 after round two; it is an int, so it goes negative rather than
				// wrapping at 16 bits.
				int sum = 58224;
				try {
					for (int round = 0; round < 16; round++) {
						cursorB = (cursorA + 63) % 128;
						char right = block[1];
						char left = block[0];
						// Java binds + tighter than ^, so mixed is (left + sum) ^ ((left << 4) +
						// key), where key is firstKeyPart XORed with a constant and narrowed to a
						// char; shifted is left >>> 5.
						int mixed = left + sum ^ (left << 4) + (char) (int) (firstKeyPart ^ 0x4e3f407314d47848L);
						int shifted = left >>> 5;
						char mask = firstKeyMask;
						Map cache = ReflectionCache.methodCache;
						Object[] args = new Object[]{(int) right, mixed, shifted, (int) mask};
						// Both half-updates use the same helper under 1531987314; whichever lookup
						// runs first stores it and the other reuses it.
						Object method = cache.get(1531987314);
						if (method == null) {
							float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
							Class cls = (Class) ReflectionCache.loadClass(
									(char) (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1),
									1445 - AndroidCharacter.getMirror('0'),
									19 - TextUtils.indexOf("", "", 0));
							Object[] name = new Object[1];
							decodeStringC((byte) 0, (byte) 0, (short) 9, name);
							method = cls.getMethod((String) name[0], int.class, int.class, int.class, int.class);
							cache.put(1531987314, method);
						}
						char charValue = (Character) ((Method) method).invoke(null, args);
						// The right half is replaced first, and its new value, not the old one,
						// drives the update of the left half in the same round.
						block[1] = charValue;
						char first = block[0];
						int mixed2 = charValue + sum ^ (charValue << 4) + (char) (int) (secondKeyPart ^ 0x4e3f407314d47848L);
						int shifted2 = charValue >>> 5;
						char mask2 = secondKeyMask;
						args = new Object[]{(int) first, mixed2, shifted2, (int) mask2};
						method = cache.get(1531987314);
						if (method == null) {
							char classKey = (char) (48 - AndroidCharacter.getMirror('0'));
							int classOffset = (byte) KeyEvent.getModifierMetaStateMask() + 1398;
							long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
							Class cls = (Class) ReflectionCache.loadClass(classKey, classOffset,
									20 - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1));
							Object[] name = new Object[1];
							decodeStringC((byte) 0, (byte) 0, (short) 9, name);
							method = cls.getMethod((String) name[0], int.class, int.class, int.class, int.class);
							cache.put(1531987314, method);
						}
						char charValue1 = (Character) ((Method) method).invoke(null, args);
						block[0] = charValue1;
						// sum changes once per round, after both halves, so both updates in a
						// round see the same sum.
						sum -= 40503;
					}
					// After 16 rounds the pair is written back at the positions it was read from.
					int position = charDecodeState.index;
					output[position] = block[0];
					output[position + 1] = block[1];
					Object[] args = new Object[]{charDecodeState, charDecodeState};
					Map cache = ReflectionCache.methodCache;
					Object method = cache.get(1679226610);
					if (method == null) {
						char classKey = (char) View.getDefaultSize(0, 0);
						long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
						method = ((Class) ReflectionCache.loadClass(classKey,
								(currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1) + 906,
								16 - Color.red(0))).getMethod("", Object.class, Object.class);
						cache.put(1679226610, method);
					}
					((Method) method).invoke(null, args);
				} catch (Throwable th) {
					Throwable cause = th.getCause();
					if (cause != null) {
						throw cause;
					}
					throw th;
				}
			}
			// i must not exceed the input length, since String(char[], int, int) checks the range.
			objArr[0] = new String(output, 0, i);
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * Returns whatever EligibilityChecker.checkEligibility reports for the context. With baseIndex
	 * odd, baseIndex + 125 is even, so the second call path runs and returns the result.
	 */
	public static DeviceEligibility defaultEligibility(Context context) {
		currentState = (baseIndex + 125) % 128;

		if (LorvoTorApi.currentState % 2 != 0) {
			EligibilityChecker.checkEligibility(context);
			throw null;
		}
		DeviceEligibility eligibility = EligibilityChecker.checkEligibility(context);
		currentState = (baseIndex + 117) % 128;
		return eligibility;
	}

	/**
	 * Returns the InstanceHolder object, the first call causing its creation; both counters are
	 * stepped and baseIndex stays odd.
	 */
	public static LorvoTorApi getInstance() {
		currentState = (baseIndex + 27) % 128;
		LorvoTorApi lorvoTorApi = InstanceHolder.instance;
		baseIndex = (currentState + 89) % 128;
		return lorvoTorApi;
	}

	/**
	 * Needs no initialize call, since the runner only wraps the shared UI thread executor; each
	 * call returns a new runner over that same executor.
	 */
	@Override
	public final AsyncTaskRunner createAsyncTaskRunner() {
		UiThreadAsyncTaskRunner uiThreadAsyncTaskRunner = new UiThreadAsyncTaskRunner(uiThreadExecutor);
		baseIndex = (currentState + 57) % 128;
		return uiThreadAsyncTaskRunner;
	}

	/**
	 * Builds a fresh EventManagerImpl per call from the state initialize stored, reading the
	 * application id once and passing three statistics collectors in the order basic, device,
	 * default, plus the helper set in initialize.
	 */
	@Override
	public final EventManager createEventManager(EventCallback eventCallback) {
		assertInitialized();
		String applicationId = apiConfiguration.applicationId();
		EventManager eventManagerImpl = new EventManagerImpl(context, deviceHelper, networkStateChecker, applicationId, apiConfiguration, eventCallback, Arrays.asList(new StatisticsCollector[]{new BasicStatisticsCollector(), new DeviceStatisticsCollector(context, applicationId, deviceHelper), new DefaultStatisticsCollector()}), this.dGHelper);
		currentState = (baseIndex + 121) % 128;
		return eventManagerImpl;
	}

	/**
	 * Builds a new controller each time from the stored context, scan configuration and NFC
	 * parameters; its network settings combine the configured network parameters with a
	 * ReflectiveFactory made from the context. getReaderConnectionController caches the result,
	 * and with baseIndex odd the controller is returned.
	 */
	@Override
	public final ReaderConnectionController createReaderConnectionController() {
		assertInitialized();
		ReaderConnectionController readerConnectionControllerImpl = new ReaderConnectionControllerImpl(context, this.scanConfiguration, this.apiConfiguration.nfcParameters(), new ReaderNetworkSettings(this.apiConfiguration.networkParameters(), (ReflectiveFactory) ReflectiveFactory.create(new Object[]{context}, -2052387154, 2052387154, (int) System.currentTimeMillis())));
		currentState = (baseIndex + 1) % 128;
		if (currentState % 2 != 0) {
			throw null;
		}
		return readerConnectionControllerImpl;
	}

	/**
	 * Builds a SecureElementConnectionImpl over the stored context and returns the connection it
	 * creates for the given event manager, a new one on each call.
	 */
	@Override
	public final SecureElementConnection createJaldeRex(EventManager eventManager) {
		assertInitialized();
		SecureElementConnection connection = new SecureElementConnectionImpl(this.context).createConnection(eventManager);
		baseIndex = (currentState + 97) % 128;
		if (baseIndex % 2 == 0) {
			throw null;
		}
		return connection;
	}

	/**
	 * Returns a new SeosTsmCommunicationQueue bound to the stored context on each call.
	 */
	@Override
	public final Queue<SeosTsmCommand> createSeosTsmCommunicationQueue() {
		assertInitialized();
		Queue seosTsmCommunicationQueue = new SeosTsmCommunicationQueue(context);
		currentState = (baseIndex + 29) % 128;
		return seosTsmCommunicationQueue;
	}

	/**
	 * Synchronized read of the analytics part of the stored configuration. With currentState even,
	 * baseIndex becomes odd, so the else branch supplies the value.
	 */
	public final synchronized AnalyticsConfiguration getAnalyticsConfiguration() {
		baseIndex = (currentState + 3) % 128;

		AnalyticsConfiguration analyticsConfiguration;
		if (LorvoTorApi.baseIndex % 2 == 0) {
			assertInitialized();
			analyticsConfiguration = this.apiConfiguration.analyticsConfiguration();
			int i = 7 / 0;
		} else {
			assertInitialized();
			analyticsConfiguration = this.apiConfiguration.analyticsConfiguration();
		}
		return analyticsConfiguration;
	}

	/**
	 * Synchronized, so one thread at a time runs the checks. Five check blocks share one pattern:
	 * read a stored stamp; if it is -1 or too old, recompute the result through this object's hash
	 * int, often with a resolved context, and store the result and a new stamp; otherwise pass the
	 * stored result to a cached helper. Each result is then checked by comparing two of its
	 * values. The keys object is created between the third and fourth blocks and returned only
	 * after all five pass.
	 */
	@Override
	public final synchronized LorvoTor getLorvoTor()
	{
		// Integrity checks resolved through reflection run before the mobile keys instance is handed out
		try
		{
			// The four names decoded here are reused by every block: a class and static
			// no-argument method returning the long compared with stored stamps, and a class and
			// static method taking an Object that turns this into an int.
			char timeClassKey = (char) (48 - AndroidCharacter.getMirror('0'));
			int timeClassOffset = -1 - TextUtils.lastIndexOf("", '0');
			Object[] timeClassOut;
			Object[] timeClassResult = timeClassOut = new Object[1];
			decodeWithKey(timeClassKey, "", "",
					"",
					timeClassOffset, timeClassOut);
			String timeClassName = (String) timeClassResult[0];
			char timeMethodKey = (char) (28029 - (ViewConfiguration.getTapTimeout() >> 16));
			double convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
			int timeMethodOffset = 383464962 + (convertQuartSecToDecDegrees > 0.0 ? 1 : convertQuartSecToDecDegrees == 0.0 ? 0 : -1);
			Object[] timeMethodOut;
			Object[] timeMethodResult = timeMethodOut = new Object[1];
			decodeWithKey(timeMethodKey, "", "",
					"", timeMethodOffset,
					timeMethodOut);
			String timeMethodName = (String) timeMethodResult[0];
			char hashClassKey = (char) (View.MeasureSpec.makeMeasureSpec(0, 0) + 10709);
			int hashClassOffset = TextUtils.lastIndexOf("", '0', 0) + 1;
			Object[] hashClassOut;
			Object[] hashClassResult = hashClassOut = new Object[1];
			decodeWithKey(hashClassKey, "", "",
					"",
					hashClassOffset, hashClassOut);
			String hashClassName = (String) hashClassResult[0];
			char hashMethodKey = (char) (58305 - Color.blue(0));
			int hashMethodOffset = ViewConfiguration.getScrollBarFadeDuration() >> 16;
			Object[] hashMethodOut;
			Object[] hashMethodResult = hashMethodOut = new Object[1];
			decodeWithKey(hashMethodKey, "", "",
					"",
					hashMethodOffset, hashMethodOut);
			String hashMethodName = (String) hashMethodResult[0];
			// With flowCounter odd, nextCounter is even, so the else branch loads the stamp; both
			// branches decode the same field name with the same arguments.
			int nextCounter = flowCounter + 1;
			LorvoTorApi.flowState = nextCounter % 128;
			Throwable failure;
			// Labeled blocks take the place of nested conditions: break reflectionFailed rethrows
			// the stored failure at the end, break recompute rebuilds a result, break resultReady
			// moves on with firstResult, and break stampFailed ends in a RuntimeException.
			reflectionFailed:
			{
				Object[] firstResult;
				resultReady:
				{
					recompute:
					{
						stampFailed:
						{
							long stamp;
							Exception error;
							if (nextCounter % 2 != 0)
							{
								try
								{
									long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
									Class ownerClass = (Class) ReflectionCache.loadClass((char) (packedPositionForGroup
											< 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1),
											1112 - KeyEvent.normalizeMetaState(0), Color.alpha(0) + 19);
									byte seedByte = (byte) (codeSeed & 1);
									byte offsetByte = (byte) (seedByte - 1);
									Object[] decoded = new Object[1];
									decodeStringA(seedByte, offsetByte, (byte) offsetByte, decoded);
									stamp = ownerClass.getField((String) decoded[0]).getLong(null);
								}
								catch (Exception caught)
								{
									error = caught;
									break stampFailed;
								}
								try
								{
									try
									{
										int trap = 70 / 0;
									}
									catch (Exception caught)
									{
										error = caught;
										break stampFailed;
									}
								}
								catch (Throwable caught)
								{
									throw caught;
								}
								if (stamp == -1L)
								{
									break recompute;
								}
							}
							else
							{
								try
								{
									long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
									Class ownerClass = (Class) ReflectionCache.loadClass((char) (1
											- (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1)),
											1160 - AndroidCharacter.getMirror('0'),
											TextUtils.getOffsetAfter("", 0) + 19);
									byte seedByte = (byte) (codeSeed & 1);
									byte offsetByte = (byte) (seedByte - 1);
									Object[] decoded = new Object[1];
									decodeStringA(seedByte, offsetByte, (byte) offsetByte, decoded);
									stamp = ownerClass.getField((String) decoded[0]).getLong(null);
								}
								catch (Exception caught)
								{
									error = caught;
									break stampFailed;
								}
								// A stamp of -1 means no result has been stored yet, so the first
								// block recomputes.
								if (stamp == -1L)
								{
									break recompute;
								}
							}
							// The stored result stays valid while stamp + 2023 is at least the
							// current value: with a stamp of 10000, a current value of 11500
							// reuses it, while 12100 exceeds 12023 and forces a recompute.
							long deadline = stamp + 2023L;
							long longValue;
							try
							{
								longValue = ((Long) Class.forName(timeClassName).getDeclaredMethod(timeMethodName, null).invoke(null, null))
										.longValue();
							}
							catch (Exception caught)
							{
								error = caught;
								break stampFailed;
							}
							if (deadline >= longValue)
							{
								// Reuse path: the stored result is read from its static field and
								// passed, with -22376273 and 0, to the helper cached under
								// 234768654, whose Object[] return becomes firstResult.
								flowCounter = (LorvoTorApi.flowState + 121) % 128;
								float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
								Class ownerClass = (Class) ReflectionCache.loadClass((char) (complexToFraction
										> 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1),
										1160 - AndroidCharacter.getMirror('0'), 19 - TextUtils.indexOf("", "", 0));
								byte seedByte = (byte) byteTableA.length;
								byte offsetByte = (byte) (seedByte - 4);
								Object[] decoded = new Object[1];
								decodeStringA(seedByte, offsetByte, (byte) offsetByte, decoded);
								Object fieldValue = ownerClass.getField((String) decoded[0]).get(null);
								Object[] callArgs;
								Object method;
								cached:
								{
									Map cache;
									Class lookupClass;
									Class<Integer> intClass;
									Class[] paramTypes;
									try
									{
										callArgs = new Object[3];
										callArgs[2] = 0;
										callArgs[1] = -22376273;
										callArgs[0] = fieldValue;
										cache = ReflectionCache.methodCache;
										// The lookup runs once per process; every later block that
										// needs a helper under 234768654 finds this same Method.
										method = cache.get(234768654);
										if (method != null)
										{
											break cached;
										}
										char loaderKey = (char) (48 - AndroidCharacter.getMirror('0'));
										int ownerIndex = (byte) KeyEvent.getModifierMetaStateMask() + 2271;
										long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
										lookupClass = (Class) ReflectionCache.loadClass(loaderKey, ownerIndex,
												20
												- (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1));
										paramTypes = new Class[3];
										paramTypes[0] = Object[].class;
										intClass = int.class;
									}
									catch (Throwable caught)
									{
										failure = caught;
										break reflectionFailed;
									}
									paramTypes[2] = paramTypes[1] = intClass;
									try
									{
										method = lookupClass.getMethod("", paramTypes);
										cache.put(234768654, method);
									}
									catch (Throwable caught)
									{
										failure = caught;
										break reflectionFailed;
									}
								}
								try
								{
									firstResult = (Object[]) ((Method) method).invoke(null, callArgs);
									break resultReady;
								}
								catch (Throwable caught)
								{
									failure = caught;
									break reflectionFailed;
								}
							}
							// Reached when the stamp is too old; control continues with the
							// recompute steps below.
							break recompute;
						}
						// Any exception while reading the stamp or the current value ends here.
						throw new RuntimeException();
					}
					// Recompute path: a Context is fetched from a static no-argument method of a
					// class, both found by decoded name, and swapped for its application context
					// when non-null.
					char ownerKey = (char) (36549 - View.resolveSizeAndState(0, 0, 0));
					int size = View.MeasureSpec.getSize(0);
					Object[] decoded = new Object[1];
					decodeWithKey(ownerKey, "", "",
							"",
							size, decoded);
					Class<?> providerClass = Class.forName((String) decoded[0]);
					char lookupKey = (char) (TextUtils.lastIndexOf("", '0', 0, 0) + 60551);
					int contextMethodOffset = ViewConfiguration.getDoubleTapTimeout() >> 16;
					Object[] methodDecoded = new Object[1];
					decodeWithKey(lookupKey, "", "",
							"",
							contextMethodOffset, methodDecoded);
					Context context = (Context) providerClass.getMethod((String) methodDecoded[0], null).invoke(null, null);
					if (context != null)
					{
						context = context.getApplicationContext();
					}
					// This object's hash int, the context and -22376273 go to a three-parameter
					// static method whose Object[] result becomes firstResult; the same constant
					// is used on the reuse path, and each later block likewise pairs one constant
					// across both paths.
					int intValue = ((Integer) Class.forName(hashClassName).getMethod(hashMethodName, Object.class).invoke(null, this))
							.intValue();
					LorvoTorApi.flowState = (flowCounter + 81) % 128;
					Throwable error;
					invokeFailed:
					{
						Object[] invokeArgs;
						Class loaderClass;
						String methodName;
						Class argClass;
						Class[] paramTypes;
						try
						{
							invokeArgs = new Object[3];
							invokeArgs[2] = -22376273;
							invokeArgs[1] = intValue;
							invokeArgs[0] = context;
							// byteTableD entries 85 and 37 seed the decodeStringB calls, so the
							// table must hold at least 86 entries here.
							byte[] table = byteTableD;
							byte seedByte = (byte) table[85];
							Object[] classDecoded = new Object[1];
							decodeStringB((byte) 51, (short) 193, seedByte, classDecoded);
							loaderClass = Class.forName((String) classDecoded[0]);
							byte offsetByte = table[37];
							byte altSeedByte = (byte) (offsetByte - 1);
							Object[] methodNameDecoded = new Object[1];
							decodeStringB(altSeedByte, (short) (altSeedByte | 0x8e), (byte) (offsetByte - 1), methodNameDecoded);
							methodName = (String) methodNameDecoded[0];
							int argClassOffset = 71 - AndroidCharacter.getMirror('0');
							paramTypes = new Class[3];
							Object[] typeDecoded = new Object[1];
							decodeWithRounds("",
									argClassOffset, typeDecoded);
							argClass = Class.forName((String) typeDecoded[0]);
						}
						catch (Throwable caught)
						{
							error = caught;
							break invokeFailed;
						}
						paramTypes[0] = argClass;
						Class<Integer> intKind;
						try
						{
							intKind = int.class;
						}
						catch (Throwable caught)
						{
							error = caught;
							break invokeFailed;
						}
						paramTypes[2] = paramTypes[1] = intKind;
						try
						{
							firstResult = (Object[]) loaderClass.getMethod(methodName, paramTypes).invoke(null, invokeArgs);
						}
						catch (Throwable caught)
						{
							error = caught;
							break invokeFailed;
						}
						// Only a non-null context stores the fresh result and a new stamp; with a
						// null context the result is used once and the next call recomputes.
						if (context != null)
						{
							char fieldKey = (char) View.getDefaultSize(0, 0);
							long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
							Class fieldClass = (Class) ReflectionCache.loadClass(fieldKey,
									(currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1) + 1111,
									19 - Color.red(0));
							byte seedByte = (byte) byteTableA.length;
							byte offsetByte = (byte) (seedByte - 4);
							Object[] classDecoded = new Object[1];
							decodeStringA(seedByte, offsetByte, (byte) offsetByte, classDecoded);
							// The result goes under the field name the reuse path decodes with the
							// same arguments, and the stamp written next restarts its 2023 window.
							fieldClass.getField((String) classDecoded[0]).set(null, firstResult);
							long longValue;
							try
							{
								longValue = ((Long) Class.forName(timeClassName).getDeclaredMethod(timeMethodName, null).invoke(null, null))
										.longValue();
							}
							catch (Exception caught)
							{
								throw new RuntimeException();
							}
							Long boxedStamp = longValue;
							float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
							Class stampHolder = (Class) ReflectionCache.loadClass((char) (complexToFraction
									> 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1),
									(android.os.Process.getThreadPriority(0) + 20 >> 6) + 1112,
									19 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24));
							byte altSeedByte = (byte) (codeSeed & 1);
							byte altOffsetByte = (byte) (altSeedByte - 1);
							Object[] methodNameDecoded = new Object[1];
							decodeStringA(altSeedByte, altOffsetByte, (byte) altOffsetByte, methodNameDecoded);
							stampHolder.getField((String) methodNameDecoded[0]).set(null, boxedStamp);
						}
						// Hands firstResult to the check that follows.
						break resultReady;
					}
					// A failure in the recompute call is unwrapped to its cause, when there is
					// one, and rethrown.
					Throwable cause = error.getCause();
					if (cause != null)
					{
						throw cause;
					}
					throw error;
				}
				// firstResult must hold int arrays whose first entries match at positions 0 and 1;
				// a mismatch ends the call with a NullPointerException.
				int expectedCode = ((int[]) firstResult[1])[0];
				if (((int[]) firstResult[0])[0] != expectedCode)
				{
					throw new NullPointerException();
				}
				// With flowState even, branchCounter is odd, so the else branch runs: it passes
				// firstResult, the first entry of firstResult[3] and 0 to the helper under
				// 234768654, and its return becomes secondResult.
				int branchCounter = LorvoTorApi.flowState + 75;
				flowCounter = branchCounter % 128;
				Object stepResult;
				if (branchCounter % 2 == 0)
				{
					int checkValue = ((int[]) firstResult[2])[1];
					Object[] stepArgs;
					Object method;
					cached:
					{
						Map cache;
						Class ownerClass;
						Class<Integer> intType;
						Class[] paramTypes;
						try
						{
							stepArgs = new Object[3];
							stepArgs[2] = 1;
							stepArgs[1] = checkValue;
							stepArgs[0] = firstResult;
							cache = ReflectionCache.methodCache;
							method = cache.get(234768654);
							if (method != null)
							{
								break cached;
							}
							char lookupKey = (char) (-1 - ExpandableListView.getPackedPositionChild(0L));
							int methodOwnerIndex = (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 2270;
							long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
							ownerClass = (Class) ReflectionCache.loadClass(lookupKey, methodOwnerIndex,
									20 - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1));
							paramTypes = new Class[3];
							paramTypes[0] = Object[].class;
							intType = int.class;
						}
						catch (Throwable error)
						{
							failure = error;
							break reflectionFailed;
						}
						paramTypes[2] = paramTypes[1] = intType;
						try
						{
							method = ownerClass.getMethod("", paramTypes);
							cache.put(234768654, method);
						}
						catch (Throwable error)
						{
							failure = error;
							break reflectionFailed;
						}
					}
					try
					{
						stepResult = ((Method) method).invoke(null, stepArgs);
					}
					catch (Throwable error)
					{
						failure = error;
						break reflectionFailed;
					}
				}
				else
				{
					int checkValue = ((int[]) firstResult[3])[0];
					Object[] stepArgs;
					Object method;
					cached:
					{
						Map cache;
						Class ownerClass;
						Class<Integer> intType;
						Class[] paramTypes;
						try
						{
							stepArgs = new Object[3];
							stepArgs[2] = 0;
							stepArgs[1] = checkValue;
							stepArgs[0] = firstResult;
							cache = ReflectionCache.methodCache;
							method = cache.get(234768654);
							if (method != null)
							{
								break cached;
							}
							ownerClass = (Class) ReflectionCache.loadClass((char) View.combineMeasuredStates(0,
									0), 2318 - AndroidCharacter.getMirror('0'), Gravity.getAbsoluteGravity(0, 0) + 19);
							paramTypes = new Class[3];
							paramTypes[0] = Object[].class;
							intType = int.class;
						}
						catch (Throwable error)
						{
							failure = error;
							break reflectionFailed;
						}
						paramTypes[2] = paramTypes[1] = intType;
						try
						{
							method = ownerClass.getMethod("", paramTypes);
							cache.put(234768654, method);
						}
						catch (Throwable error)
						{
							failure = error;
							break reflectionFailed;
						}
					}
					try
					{
						stepResult = ((Method) method).invoke(null, stepArgs);
					}
					catch (Throwable error)
					{
						failure = error;
						break reflectionFailed;
					}
				}
				// secondResult is kept for the final failure message; the cast fails if the helper
				// returns something other than an Object[].
				Object[] secondResult;
				try
				{
					secondResult = (Object[]) stepResult;
				}
				catch (Throwable error)
				{
					failure = error;
					break reflectionFailed;
				}
				// assertInitialized runs only after the first check, so an uninitialized API still
				// runs that check before throwing.
				assertInitialized();
				ApiException error;
				apiFailed:
				{
					int seedValue;
					Object[] verifyResult;
					resultReady:
					{
						recompute:
						{
							try
							{
								long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
								double quarterDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
								Class ownerClass = (Class) ReflectionCache.loadClass((char) ((packedPositionForChild
										< 0L ? -1 : packedPositionForChild == 0L ? 0 : 1) + 1),
										(quarterDegrees > 0.0 ? 1
										: quarterDegrees == 0.0 ? 0 : -1) + 1112,
										18 - MotionEvent.axisFromString(""));
								// seedValue holds codeSeed for the rest of the method; its masks
								// with 0xa, 0x1d, 0xb and 1 choose the decodeStringA arguments for
								// each block's field names.
								seedValue = codeSeed;
								byte seedByte = (byte) (seedValue & 0xa);
								byte offsetByte = (byte) (seedByte - 2);
								Object[] nameDecoded = new Object[1];
								decodeStringA(seedByte, offsetByte, (byte) offsetByte, nameDecoded);
								long stamp = ownerClass.getField((String) nameDecoded[0]).getLong(null);
								if (stamp == -1L)
								{
									break recompute;
								}
								// Second window: the stored result is reused while stamp + 1955 is
								// at least the current value.
								if (stamp + 1955L < ((Long) Class.forName(timeClassName).getDeclaredMethod(timeMethodName, null).invoke(null, null))
										.longValue())
								{
									break recompute;
								}
							}
							catch (Exception caught)
							{
								try
								{
									throw new RuntimeException();
								}
								catch (ApiException thrown)
								{
									error = thrown;
									break apiFailed;
								}
							}
							Object holderValue;
							try
							{
								float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
								Class ownerClass = (Class) ReflectionCache.loadClass((char) (complexToFraction
										> 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1),
										TextUtils.getOffsetBefore("", 0) + 1112, 19 - TextUtils.indexOf("", "", 0));
								byte seedByte = (byte) (seedValue & 0x1d);
								byte offsetByte = (byte) (seedByte - 5);
								Object[] nameDecoded = new Object[1];
								decodeStringA(seedByte, offsetByte, (byte) offsetByte, nameDecoded);
								holderValue = ownerClass.getField((String) nameDecoded[0]).get(null);
							}
							catch (ApiException caught)
							{
								error = caught;
								break apiFailed;
							}
							Throwable caught;
							invokeFailed:
							{
								Object[] invokeArgs;
								Object cachedCall;
								cached:
								{
									Map cache;
									Class ownerClass;
									Class<Integer> intType;
									Class[] paramTypes;
									try
									{
										invokeArgs = new Object[3];
										invokeArgs[2] = 0;
										// Reuse passes the stored value with 1090873067 and 0; the
										// recompute below passes the context, this object's int
										// and 1090873067.
										invokeArgs[1] = 1090873067;
										invokeArgs[0] = holderValue;
										cache = ReflectionCache.methodCache;
										cachedCall = cache.get(234768654);
										if (cachedCall != null)
										{
											break cached;
										}
										char lookupKey = (char) (-16777216 - Color.rgb(0, 0, 0));
										long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
										float scrollFriction = ViewConfiguration.getScrollFriction();
										ownerClass = (Class) ReflectionCache.loadClass(lookupKey,
												(currentThreadTimeMillis < -1L ? -1
												: currentThreadTimeMillis == -1L ? 0 : 1) + 2269,
												(scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) + 18);
										paramTypes = new Class[3];
										paramTypes[0] = Object[].class;
										intType = int.class;
									}
									catch (Throwable thrown)
									{
										caught = thrown;
										break invokeFailed;
									}
									paramTypes[2] = paramTypes[1] = intType;
									try
									{
										cachedCall = ownerClass.getMethod("", paramTypes);
										cache.put(234768654, cachedCall);
									}
									catch (Throwable thrown)
									{
										caught = thrown;
										break invokeFailed;
									}
								}
								try
								{
									verifyResult = (Object[]) ((Method) cachedCall).invoke(null, invokeArgs);
									break resultReady;
								}
								catch (Throwable thrown)
								{
									caught = thrown;
								}
							}
							try
							{
								Throwable cause = caught.getCause();
								if (cause != null)
								{
									throw cause;
								}
								throw caught;
							}
							catch (ApiException thrown)
							{
								error = thrown;
								break apiFailed;
							}
						}
						// Same context lookup as the first block, including the
						// application-context swap for a non-null context.
						Context context;
						contextResolved:
						{
							try
							{
								long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
								char ownerKey = (char) (36550
										- (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1));
								int mode = View.MeasureSpec.getMode(0);
								Object[] nameDecoded = new Object[1];
								decodeWithKey(ownerKey, "", "",
										"",
										mode, nameDecoded);
								Class<?> providerClass = Class.forName((String) nameDecoded[0]);
								float length = PointF.length(0.0F, 0.0F);
								char lookupKey = (char) (60550 - (length > 0.0F ? 1 : length == 0.0F ? 0 : -1));
								int red = Color.red(0);
								Object[] classDecoded = new Object[1];
								decodeWithKey(lookupKey, "", "",
										"",
										red, classDecoded);
								// A null context skips the swap and, further on, the storing of
								// the result and stamp.
								context = (Context) providerClass.getMethod((String) classDecoded[0], null).invoke(null, null);
								if (context == null)
								{
									break contextResolved;
								}
							}
							catch (ApiException caught)
							{
								error = caught;
								break apiFailed;
							}
							LorvoTorApi.flowState = (flowCounter + 95) % 128;
							try
							{
								context = context.getApplicationContext();
							}
							catch (ApiException caught)
							{
								error = caught;
								break apiFailed;
							}
						}
						int intValue;
						try
						{
							intValue = ((Integer) Class.forName(hashClassName).getMethod(hashMethodName, Object.class).invoke(null, this))
									.intValue();
						}
						catch (ApiException caught)
						{
							error = caught;
							break apiFailed;
						}
						Throwable caught;
						invokeFailed:
						{
							Object[] invokeArgs;
							Class ownerClass;
							String methodName;
							Class lookupClass;
							Class[] paramTypes;
							try
							{
								invokeArgs = new Object[3];
								invokeArgs[2] = 1090873067;
								invokeArgs[1] = intValue;
								invokeArgs[0] = context;
								// Entries 97, 85, 37 and 24 of byteTableD are read, so the table
								// must hold at least 98 entries.
								byte[] table = byteTableD;
								byte seedByte = (byte) (table[97] - 1);
								byte offsetByte = (byte) table[85];
								Object[] classDecoded = new Object[1];
								decodeStringB(seedByte, (short) 142, offsetByte, classDecoded);
								ownerClass = Class.forName((String) classDecoded[0]);
								byte altSeedByte = (byte) (table[37] - 1);
								byte altOffsetByte = (byte) table[24];
								Object[] methodNameDecoded = new Object[1];
								decodeStringB(altSeedByte, (short) (altSeedByte | 0x62), altOffsetByte, methodNameDecoded);
								methodName = (String) methodNameDecoded[0];
								float length = PointF.length(0.0F, 0.0F);
								int argClassIndex = (length > 0.0F ? 1 : length == 0.0F ? 0 : -1) + 23;
								paramTypes = new Class[3];
								Object[] typeDecoded = new Object[1];
								decodeWithRounds("",
										argClassIndex, typeDecoded);
								lookupClass = Class.forName((String) typeDecoded[0]);
							}
							catch (Throwable thrown)
							{
								caught = thrown;
								break invokeFailed;
							}
							paramTypes[0] = lookupClass;
							Class<Integer> intClass;
							try
							{
								intClass = int.class;
							}
							catch (Throwable thrown)
							{
								caught = thrown;
								break invokeFailed;
							}
							paramTypes[2] = paramTypes[1] = intClass;
							try
							{
								// A recomputed verifyResult must pass the same comparison as a
								// reused one.
								verifyResult = (Object[]) ownerClass.getMethod(methodName, paramTypes).invoke(null, invokeArgs);
							}
							catch (Throwable thrown)
							{
								caught = thrown;
								break invokeFailed;
							}
							// Result and stamp are stored only for a non-null context, as in the
							// first block.
							if (context != null)
							{
								try
								{
									long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
									Class loaderClass = (Class) ReflectionCache.loadClass((char) (1
											- (currentThreadTimeMillis < -1L ? -1
											: currentThreadTimeMillis == -1L ? 0 : 1)),
											(ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 1112,
											19 - (ViewConfiguration.getScrollBarSize() >> 8));
									byte seedByte = (byte) (seedValue & 0x1d);
									byte offsetByte = (byte) (seedByte - 5);
									Object[] classDecoded = new Object[1];
									decodeStringA(seedByte, offsetByte, (byte) offsetByte, classDecoded);
									// Stored under the field name the reuse path decodes with the
									// same arguments.
									loaderClass.getField((String) classDecoded[0]).set(null, verifyResult);
								}
								catch (ApiException thrown)
								{
									error = thrown;
									break apiFailed;
								}
								long longValue;
								try
								{
									longValue = ((Long) Class.forName(timeClassName).getDeclaredMethod(timeMethodName, null).invoke(null, null))
											.longValue();
								}
								catch (Exception thrown)
								{
									try
									{
										throw new RuntimeException();
									}
									catch (ApiException inner)
									{
										error = inner;
										break apiFailed;
									}
								}
								try
								{
									Long boxedStamp = longValue;
									Class loaderClass = (Class) ReflectionCache.loadClass((char) Color.red(0),
											1112 - (KeyEvent.getMaxKeyCode() >> 16),
											19 - TextUtils.getTrimmedLength(""));
									byte seedByte = (byte) (seedValue & 0xa);
									byte offsetByte = (byte) (seedByte - 2);
									Object[] classDecoded = new Object[1];
									decodeStringA(seedByte, offsetByte, (byte) offsetByte, classDecoded);
									loaderClass.getField((String) classDecoded[0]).set(null, boxedStamp);
								}
								catch (ApiException thrown)
								{
									error = thrown;
									break apiFailed;
								}
							}
							break resultReady;
						}
						try
						{
							Throwable cause = caught.getCause();
							if (cause != null)
							{
								throw cause;
							}
							throw caught;
						}
						catch (ApiException thrown)
						{
							error = thrown;
							break apiFailed;
						}
					}
					int followCode;
					try
					{
						// verifyResult[0][0] must equal verifyResult[1][0]; otherwise a
						// RuntimeException carrying the actual value is thrown.
						int expected = ((int[]) verifyResult[1])[0];
						int actual = ((int[]) verifyResult[0])[0];
						if (actual != expected)
						{
							throw new RuntimeException(String.valueOf(actual));
						}
						followCode = ((int[]) verifyResult[3])[0];
					}
					catch (ApiException caught)
					{
						error = caught;
						break apiFailed;
					}
					Throwable caught;
					verifyFailed:
					{
						Object[] invokeArgs;
						Map cache;
						Object method;
						cached:
						{
							Class ownerClass;
							Class<Integer> intType;
							Class[] paramTypes;
							try
							{
								// followCode from verifyResult[3] goes back with verifyResult and
								// 0 to the helper under 234768654; its return value is not used.
								invokeArgs = new Object[3];
								invokeArgs[2] = 0;
								invokeArgs[1] = followCode;
								invokeArgs[0] = verifyResult;
								cache = ReflectionCache.methodCache;
								method = cache.get(234768654);
								if (method != null)
								{
									break cached;
								}
								long uptimeMillis = SystemClock.uptimeMillis();
								ownerClass = (Class) ReflectionCache.loadClass((char) (1
										- (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1)),
										View.MeasureSpec.getSize(0) + 2270,
										(ViewConfiguration.getScrollDefaultDelay() >> 16) + 19);
								paramTypes = new Class[3];
								paramTypes[0] = Object[].class;
								intType = int.class;
							}
							catch (Throwable thrown)
							{
								caught = thrown;
								break verifyFailed;
							}
							paramTypes[2] = paramTypes[1] = intType;
							try
							{
								method = ownerClass.getMethod("", paramTypes);
								cache.put(234768654, method);
							}
							catch (Throwable thrown)
							{
								caught = thrown;
								break verifyFailed;
							}
						}
						try
						{
							((Method) method).invoke(null, invokeArgs);
						}
						catch (Throwable thrown)
						{
							caught = thrown;
							break verifyFailed;
						}
						LorvoTorApi.flowState = (flowCounter + 43) % 128;
						Object counters;
						resultReady:
						{
							byte[] table;
							recompute:
							{
								try
								{
									long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
									float scrollFriction = ViewConfiguration.getScrollFriction();
									// Third window, 1918; its result is the counters object, read
									// through three no-argument accessors below.
									Class ownerClass = (Class) ReflectionCache.loadClass((char) (47457
											- (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1)),
											1150 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1),
											19 - (ViewConfiguration.getTapTimeout() >> 16));
									table = byteTableA;
									byte seedByte = (byte) table.length;
									byte offsetByte = (byte) (seedByte - 4);
									Object[] classDecoded = new Object[1];
									decodeStringA(seedByte, offsetByte, (byte) offsetByte, classDecoded);
									long stamp = ownerClass.getField((String) classDecoded[0]).getLong(null);
									if (stamp == -1L)
									{
										break recompute;
									}
									if (stamp + 1918L < ((Long) Class.forName(timeClassName).getDeclaredMethod(timeMethodName, null)
											.invoke(null, null)).longValue())
									{
										break recompute;
									}
								}
								catch (Exception thrown)
								{
									try
									{
										throw new RuntimeException();
									}
									catch (ApiException inner)
									{
										error = inner;
										break apiFailed;
									}
								}
								Object sourceValue;
								try
								{
									Class ownerClass = (Class) ReflectionCache.loadClass((char) (TextUtils.indexOf("",
											'0') + 47458), 1149 - View.getDefaultSize(0, 0),
											TextUtils.indexOf("", "", 0, 0) + 19);
									byte seedByte = (byte) (seedValue & 0xb);
									byte offsetByte = (byte) (seedByte - 3);
									Object[] classDecoded = new Object[1];
									decodeStringA(seedByte, offsetByte, (byte) offsetByte, classDecoded);
									sourceValue = ownerClass.getField((String) classDecoded[0]).get(null);
								}
								catch (ApiException thrown)
								{
									error = thrown;
									break apiFailed;
								}
								Throwable thrown;
								invokeFailed:
								{
									Object[] holderArgs;
									Object resolver;
									cached:
									{
										Class ownerClass;
										Class<Integer> intType;
										Class[] paramTypes;
										try
										{
											holderArgs = new Object[3];
											holderArgs[2] = 0;
											holderArgs[1] = -34118550;
											holderArgs[0] = sourceValue;
											// The reuse path here uses another helper, cached
											// under 1569373001, whose first parameter type is also
											// a class from ReflectionCache.loadClass.
											resolver = cache.get(1569373001);
											if (resolver != null)
											{
												break cached;
											}
											ownerClass = (Class) ReflectionCache.loadClass((char) (ViewConfiguration.getJumpTapTimeout()
													>> 16), KeyEvent.keyCodeFromString("") + 2252,
													(KeyEvent.getMaxKeyCode() >> 16) + 18);
											paramTypes = new Class[3];
											paramTypes[0] = (Class) ReflectionCache.loadClass((char) (-1
													- TextUtils.lastIndexOf("", '0', 0, 0)),
													TextUtils.indexOf("", '0', 0) + 2234,
													18 - ImageFormat.getBitsPerPixel(0));
											intType = int.class;
										}
										catch (Throwable inner)
										{
											thrown = inner;
											break invokeFailed;
										}
										paramTypes[2] = paramTypes[1] = intType;
										try
										{
											resolver = ownerClass.getMethod("", paramTypes);
											cache.put(1569373001, resolver);
										}
										catch (Throwable inner)
										{
											thrown = inner;
											break invokeFailed;
										}
									}
									try
									{
										counters = ((Method) resolver).invoke(null, holderArgs);
										break resultReady;
									}
									catch (Throwable inner)
									{
										thrown = inner;
									}
								}
								try
								{
									Throwable cause = thrown.getCause();
									if (cause != null)
									{
										throw cause;
									}
									throw thrown;
								}
								catch (ApiException inner)
								{
									error = inner;
									break apiFailed;
								}
							}
							int intValue;
							try
							{
								intValue = ((Integer) Class.forName(hashClassName).getMethod(hashMethodName, Object.class).invoke(null, this))
										.intValue();
							}
							catch (ApiException thrown)
							{
								error = thrown;
								break apiFailed;
							}
							Throwable thrown;
							invokeFailed:
							{
								Object[] holderArgs;
								Object accessor;
								cached:
								{
									Class ownerClass;
									String methodName;
									Class<Integer> intType;
									Class[] paramTypes;
									try
									{
										// This recompute takes only this object's int and
										// -34118550, with no context, and stores the result and a
										// new stamp without a null check.
										holderArgs = new Object[2];
										holderArgs[1] = -34118550;
										holderArgs[0] = intValue;
										accessor = cache.get(-1932385003);
										if (accessor != null)
										{
											break cached;
										}
										ownerClass = (Class) ReflectionCache.loadClass((char) (View.MeasureSpec.getSize(0)
												+ 47457), 1149 - View.MeasureSpec.getSize(0),
												19 - View.resolveSize(0, 0));
										byte seedByte = (byte) (seedValue & 1);
										byte offsetByte = (byte) (seedByte - 1);
										Object[] methodNameDecoded = new Object[1];
										decodeStringA(seedByte, offsetByte, (byte) offsetByte, methodNameDecoded);
										methodName = (String) methodNameDecoded[0];
										paramTypes = new Class[2];
										intType = int.class;
									}
									catch (Throwable inner)
									{
										thrown = inner;
										break invokeFailed;
									}
									paramTypes[1] = paramTypes[0] = intType;
									try
									{
										accessor = ownerClass.getMethod(methodName, paramTypes);
										cache.put(-1932385003, accessor);
									}
									catch (Throwable inner)
									{
										thrown = inner;
										break invokeFailed;
									}
								}
								try
								{
									counters = ((Method) accessor).invoke(null, holderArgs);
								}
								catch (Throwable inner)
								{
									thrown = inner;
									break invokeFailed;
								}
								try
								{
									char ownerKey = (char) (47457 - (ViewConfiguration.getTouchSlop() >> 8));
									int holderIndex = (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 1149;
									long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
									Class lookupClass = (Class) ReflectionCache.loadClass(ownerKey, holderIndex,
											20 - (currentThreadTimeMillis < -1L ? -1
											: currentThreadTimeMillis == -1L ? 0 : 1));
									byte seedByte = (byte) (seedValue & 0xb);
									byte offsetByte = (byte) (seedByte - 3);
									Object[] methodNameDecoded = new Object[1];
									decodeStringA(seedByte, offsetByte, (byte) offsetByte, methodNameDecoded);
									// Stored under the field name the reuse path decodes with the
									// same mask.
									lookupClass.getField((String) methodNameDecoded[0]).set(null, counters);
								}
								catch (ApiException inner)
								{
									error = inner;
									break apiFailed;
								}
								long longValue;
								try
								{
									longValue = ((Long) Class.forName(timeClassName).getDeclaredMethod(timeMethodName, null).invoke(null, null))
											.longValue();
								}
								catch (Exception inner)
								{
									try
									{
										throw new RuntimeException();
									}
									catch (ApiException innermost)
									{
										error = innermost;
										break apiFailed;
									}
								}
								try
								{
									Long boxedStamp = longValue;
									Class ownerClass = (Class) ReflectionCache.loadClass((char) ((ViewConfiguration.getDoubleTapTimeout()
											>> 16) + 47457), 1149 - Color.alpha(0), TextUtils.indexOf("", "", 0) + 19);
									byte seedByte = (byte) table.length;
									byte offsetByte = (byte) (seedByte - 4);
									Object[] methodNameDecoded = new Object[1];
									decodeStringA(seedByte, offsetByte, (byte) offsetByte, methodNameDecoded);
									ownerClass.getField((String) methodNameDecoded[0]).set(null, boxedStamp);
									break resultReady;
								}
								catch (ApiException inner)
								{
									error = inner;
									break apiFailed;
								}
							}
							Throwable inner = thrown;
							try
							{
								Throwable cause = inner.getCause();
								if (cause != null)
								{
									throw cause;
								}
								throw inner;
							}
							catch (ApiException innermost)
							{
								error = innermost;
								break apiFailed;
							}
						}
						// intValue and comparedValue come from two accessors cached under
						// -1409419520 and -1409418559.
						int intValue;
						try
						{
							Object accessor = cache.get(-1409419520);
							if (accessor == null)
							{
								accessor = ((Class) ReflectionCache.loadClass((char) KeyEvent.keyCodeFromString(""),
										TextUtils.lastIndexOf("", '0') + 2234,
										(ViewConfiguration.getKeyRepeatDelay() >> 16) + 19)).getMethod("", null);
								cache.put(-1409419520, accessor);
							}
							// The accessors are invoked on counters itself, so counters must be an
							// instance of the class they were found on.
							intValue = (Integer) ((Method) accessor).invoke(counters, null);
						}
						catch (Throwable thrown)
						{
							try
							{
								Throwable cause = thrown.getCause();
								if (cause != null)
								{
									throw cause;
								}
								throw thrown;
							}
							catch (ApiException inner)
							{
								error = inner;
								break apiFailed;
							}
						}
						int comparedValue;
						try
						{
							Object accessor = cache.get(-1409418559);
							if (accessor == null)
							{
								accessor = ((Class) ReflectionCache.loadClass((char) ExpandableListView.getPackedPositionType(0L),
										2233 - TextUtils.indexOf("", ""), 19 - (ViewConfiguration.getEdgeSlop() >> 16)))
										.getMethod("", null);
								cache.put(-1409418559, accessor);
							}
							comparedValue = (Integer) ((Method) accessor).invoke(counters, null);
						}
						catch (Throwable thrown)
						{
							try
							{
								Throwable cause = thrown.getCause();
								if (cause != null)
								{
									throw cause;
								}
								throw thrown;
							}
							catch (ApiException inner)
							{
								error = inner;
								break apiFailed;
							}
						}
						countersChecked:
						{
							// Equal values take the short path: a third accessor supplies an
							// Integer that, with counters and 0, goes to the helper under
							// 1569373001, then control jumps past the unequal path.
							if (comparedValue == intValue)
							{
								// Stepped from an even flowState, so flowCounter stays odd.
								flowCounter = (LorvoTorApi.flowState + 123) % 128;
								Integer integer;
								try
								{
									Object accessor = cache.get(-1409417598);
									if (accessor == null)
									{
										long elapsedRealtime = SystemClock.elapsedRealtime();
										accessor = ((Class) ReflectionCache.loadClass((char) ((elapsedRealtime
												< 0L ? -1 : elapsedRealtime == 0L ? 0 : 1) - 1),
												2232 - TextUtils.lastIndexOf("", '0', 0),
												19 - TextUtils.getOffsetAfter("", 0))).getMethod("", null);
										cache.put(-1409417598, accessor);
									}
									// Calling intValue unboxes the Integer, so a null from the
									// accessor fails here rather than inside the helper.
									integer = (Integer) ((Method) accessor).invoke(counters, null);
									integer.intValue();
								}
								catch (Throwable thrown)
								{
									try
									{
										Throwable cause = thrown.getCause();
										if (cause != null)
										{
											throw cause;
										}
										throw thrown;
									}
									catch (ApiException inner)
									{
										error = inner;
										break apiFailed;
									}
								}
								Throwable thrown;
								invokeFailed:
								{
									Object[] holderArgs;
									Object accessor;
									cached:
									{
										Class ownerClass;
										Class<Integer> intType;
										Class[] paramTypes;
										try
										{
											holderArgs = new Object[3];
											holderArgs[2] = 0;
											holderArgs[1] = integer;
											holderArgs[0] = counters;
											accessor = cache.get(1569373001);
											if (accessor != null)
											{
												break cached;
											}
											ownerClass = (Class) ReflectionCache.loadClass((char) (android.os.Process.myPid()
													>> 22), KeyEvent.normalizeMetaState(0) + 2252,
													18 - (KeyEvent.getMaxKeyCode() >> 16));
											paramTypes = new Class[3];
											paramTypes[0] = (Class) ReflectionCache.loadClass((char) (android.os.Process.myPid()
													>> 22), 2233 - Color.argb(0, 0, 0, 0), View.resolveSize(0, 0) + 19);
											intType = int.class;
										}
										catch (Throwable inner)
										{
											thrown = inner;
											break invokeFailed;
										}
										paramTypes[2] = paramTypes[1] = intType;
										try
										{
											accessor = ownerClass.getMethod("", paramTypes);
											cache.put(1569373001, accessor);
										}
										catch (Throwable inner)
										{
											thrown = inner;
											break invokeFailed;
										}
									}
									try
									{
										((Method) accessor).invoke(null, holderArgs);
										break countersChecked;
									}
									catch (Throwable inner)
									{
										thrown = inner;
									}
								}
								try
								{
									Throwable cause = thrown.getCause();
									if (cause != null)
									{
										throw cause;
									}
									throw thrown;
								}
								catch (ApiException inner)
								{
									error = inner;
									break apiFailed;
								}
							}
							try
							{
								// Deliberately fails when the two counters disagree
								int[] slots = new int[comparedValue];
								int lastSlot = comparedValue - 1;
								slots[lastSlot] = 1;
								Toast.makeText(null, slots[comparedValue * lastSlot % 2 - 1], 1).show();
							}
							catch (ApiException thrown)
							{
								error = thrown;
								break apiFailed;
							}
							// The rest of the unequal path repeats the accessor read and helper
							// call of the equal path.
							Integer integer;
							try
							{
								Object accessor = cache.get(-1409417598);
								if (accessor == null)
								{
									accessor = ((Class) ReflectionCache.loadClass((char) (ViewConfiguration.getTouchSlop()
											>> 8), 2233 - ExpandableListView.getPackedPositionType(0L),
											KeyEvent.keyCodeFromString("") + 19)).getMethod("", null);
									cache.put(-1409417598, accessor);
								}
								integer = (Integer) ((Method) accessor).invoke(counters, null);
								integer.intValue();
							}
							catch (Throwable thrown)
							{
								try
								{
									Throwable cause = thrown.getCause();
									if (cause != null)
									{
										throw cause;
									}
									throw thrown;
								}
								catch (ApiException inner)
								{
									error = inner;
									break apiFailed;
								}
							}
							Throwable thrown;
							invokeFailed:
							{
								Object[] holderArgs;
								Object accessor;
								cached:
								{
									Class ownerClass;
									Class<Integer> intType;
									Class[] paramTypes;
									try
									{
										holderArgs = new Object[3];
										holderArgs[2] = 0;
										holderArgs[1] = integer;
										holderArgs[0] = counters;
										accessor = cache.get(1569373001);
										if (accessor != null)
										{
											break cached;
										}
										char lookupKey = (char) Color.blue(0);
										int callerIndex = 2252 - TextUtils.indexOf("", "", 0, 0);
										float complexToFloat = TypedValue.complexToFloat(0);
										ownerClass = (Class) ReflectionCache.loadClass(lookupKey, callerIndex,
												18 - (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1));
										paramTypes = new Class[3];
										float maxVolume = AudioTrack.getMaxVolume();
										paramTypes[0] = (Class) ReflectionCache.loadClass((char) ((maxVolume
												> 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) - 1),
												ExpandableListView.getPackedPositionGroup(0L) + 2233,
												19 - (android.os.Process.getThreadPriority(0) + 20 >> 6));
										intType = int.class;
									}
									catch (Throwable inner)
									{
										thrown = inner;
										break invokeFailed;
									}
									paramTypes[2] = paramTypes[1] = intType;
									try
									{
										accessor = ownerClass.getMethod("", paramTypes);
										cache.put(1569373001, accessor);
									}
									catch (Throwable inner)
									{
										thrown = inner;
										break invokeFailed;
									}
								}
								try
								{
									((Method) accessor).invoke(null, holderArgs);
									break countersChecked;
								}
								catch (Throwable inner)
								{
									thrown = inner;
								}
							}
							try
							{
								Throwable cause = thrown.getCause();
								if (cause != null)
								{
									throw cause;
								}
								throw thrown;
							}
							catch (ApiException inner)
							{
								error = inner;
								break apiFailed;
							}
						}
						// The keys object is made at most once; only the call that creates it
						// starts the migrate task, so later calls do not start it again.
						keysCreated:
						{
							try
							{
								if (this.lorvoTor != null)
								{
									break keysCreated;
								}
							}
							catch (ApiException thrown)
							{
								error = thrown;
								break apiFailed;
							}
							// Stepped only on the creating call; with flowState even, flowCounter
							// stays odd.
							flowCounter = (LorvoTorApi.flowState + 19) % 128;
							try
							{
								this.lorvoTor = createLorvoTor();
								migrateTaskFactory.getMigrateTask().start();
							}
							catch (ApiException thrown)
							{
								error = thrown;
								break apiFailed;
							}
						}
						Object[] holderResult;
						resultReady:
						{
							recompute:
							{
								try
								{
									// Fourth window, 1899; the result, holderResult, carries int
									// arrays at 0, 1 and 9 and strings at 2 to 8.
									Class ownerClass = (Class) ReflectionCache.loadClass((char) (58633
											- TextUtils.indexOf("", '0')), TextUtils.indexOf("", '0') + 1132,
											18 - View.MeasureSpec.makeMeasureSpec(0, 0));
									byte seedByte = (byte) (seedValue & 0xb);
									byte offsetByte = (byte) (seedByte - 3);
									Object[] methodNameDecoded = new Object[1];
									decodeStringA(seedByte, offsetByte, (byte) offsetByte, methodNameDecoded);
									long stamp = ownerClass.getField((String) methodNameDecoded[0]).getLong(null);
									if (stamp == -1L)
									{
										break recompute;
									}
									if (stamp + 1899L < ((Long) Class.forName(timeClassName).getDeclaredMethod(timeMethodName, null)
											.invoke(null, null)).longValue())
									{
										break recompute;
									}
								}
								catch (Exception thrown)
								{
									try
									{
										throw new RuntimeException();
									}
									catch (ApiException inner)
									{
										error = inner;
										break apiFailed;
									}
								}
								Object sourceValue;
								try
								{
									double quarterDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
									double secondQuarterDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
									Class ownerClass = (Class) ReflectionCache.loadClass((char) (58634
											- (quarterDegrees > 0.0 ? 1
											: quarterDegrees == 0.0 ? 0 : -1)),
											1131 - (secondQuarterDegrees > 0.0 ? 1
											: secondQuarterDegrees == 0.0 ? 0 : -1),
											(ViewConfiguration.getLongPressTimeout() >> 16) + 18);
									byte seedByte = (byte) (seedValue & 1);
									byte offsetByte = (byte) (seedByte - 1);
									Object[] methodNameDecoded = new Object[1];
									decodeStringA(seedByte, offsetByte, (byte) offsetByte, methodNameDecoded);
									sourceValue = ownerClass.getField((String) methodNameDecoded[0]).get(null);
								}
								catch (ApiException thrown)
								{
									error = thrown;
									break apiFailed;
								}
								Throwable thrown;
								invokeFailed:
								{
									Object[] tableArgs;
									Object resolver;
									cached:
									{
										Class ownerClass;
										Class<Integer> intType;
										Class[] paramTypes;
										try
										{
											tableArgs = new Object[3];
											tableArgs[2] = 0;
											tableArgs[1] = 837523356;
											tableArgs[0] = sourceValue;
											resolver = cache.get(-1197915386);
											if (resolver != null)
											{
												break cached;
											}
											ownerClass = (Class) ReflectionCache.loadClass((char) View.getDefaultSize(0,
													0), (ViewConfiguration.getPressedStateDuration() >> 16) + 2214,
													19 - (ViewConfiguration.getPressedStateDuration() >> 16));
											paramTypes = new Class[3];
											paramTypes[0] = Object[].class;
											intType = int.class;
										}
										catch (Throwable inner)
										{
											thrown = inner;
											break invokeFailed;
										}
										paramTypes[2] = paramTypes[1] = intType;
										try
										{
											resolver = ownerClass.getMethod("", paramTypes);
											cache.put(-1197915386, resolver);
										}
										catch (Throwable inner)
										{
											thrown = inner;
											break invokeFailed;
										}
									}
									try
									{
										holderResult = (Object[]) ((Method) resolver).invoke(null, tableArgs);
										break resultReady;
									}
									catch (Throwable inner)
									{
										thrown = inner;
									}
								}
								try
								{
									Throwable cause = thrown.getCause();
									if (cause != null)
									{
										throw cause;
									}
									throw thrown;
								}
								catch (ApiException inner)
								{
									error = inner;
									break apiFailed;
								}
							}
							int selfHash;
							try
							{
								selfHash = ((Integer) Class.forName(hashClassName).getMethod(hashMethodName, Object.class).invoke(null, this))
										.intValue();
							}
							catch (ApiException thrown)
							{
								error = thrown;
								break apiFailed;
							}
							Throwable thrown;
							invokeFailed:
							{
								Object[] tableArgs;
								Object accessor;
								cached:
								{
									Class ownerClass;
									String methodName;
									Class<Integer> intType;
									Class[] paramTypes;
									try
									{
										tableArgs = new Object[3];
										// Recompute passes this object's int, 0 and 837523356 to a
										// method with three int parameters, then stores the result
										// and a new stamp.
										tableArgs[2] = 837523356;
										tableArgs[1] = 0;
										tableArgs[0] = selfHash;
										accessor = cache.get(-621813044);
										if (accessor != null)
										{
											break cached;
										}
										ownerClass = (Class) ReflectionCache.loadClass((char) (58634
												- ExpandableListView.getPackedPositionType(0L)),
												1131 - TextUtils.getTrimmedLength(""),
												AndroidCharacter.getMirror('0') - 30);
										byte seedByte = (byte) (seedValue & 1);
										byte offsetByte = (byte) (seedByte - 1);
										Object[] typeDecoded = new Object[1];
										decodeStringA(seedByte, offsetByte, (byte) offsetByte, typeDecoded);
										methodName = (String) typeDecoded[0];
										paramTypes = new Class[3];
										intType = int.class;
									}
									catch (Throwable inner)
									{
										thrown = inner;
										break invokeFailed;
									}
									paramTypes[0] = intType;
									paramTypes[1] = intType;
									paramTypes[2] = intType;
									try
									{
										accessor = ownerClass.getMethod(methodName, paramTypes);
										cache.put(-621813044, accessor);
									}
									catch (Throwable inner)
									{
										thrown = inner;
										break invokeFailed;
									}
								}
								try
								{
									holderResult = (Object[]) ((Method) accessor).invoke(null, tableArgs);
								}
								catch (Throwable inner)
								{
									thrown = inner;
									break invokeFailed;
								}
								try
								{
									Class ownerClass = (Class) ReflectionCache.loadClass((char) (58633
											- TextUtils.lastIndexOf("", '0')),
											1131 - (ViewConfiguration.getScrollDefaultDelay() >> 16),
											18 - View.combineMeasuredStates(0, 0));
									byte seedByte = (byte) (seedValue & 1);
									byte offsetByte = (byte) (seedByte - 1);
									Object[] typeDecoded = new Object[1];
									decodeStringA(seedByte, offsetByte, (byte) offsetByte, typeDecoded);
									// Stored under the field name the reuse path decodes with the
									// same arguments.
									ownerClass.getField((String) typeDecoded[0]).set(null, holderResult);
								}
								catch (ApiException inner)
								{
									error = inner;
									break apiFailed;
								}
								long longValue;
								try
								{
									longValue = ((Long) Class.forName(timeClassName).getDeclaredMethod(timeMethodName, null).invoke(null, null))
											.longValue();
								}
								catch (Exception inner)
								{
									try
									{
										throw new RuntimeException();
									}
									catch (ApiException innermost)
									{
										error = innermost;
										break apiFailed;
									}
								}
								try
								{
									Long boxedStamp = longValue;
									char ownerKey = (char) (Color.red(0) + 58634);
									long elapsedRealtime = SystemClock.elapsedRealtime();
									Class lookupClass = (Class) ReflectionCache.loadClass(ownerKey,
											(elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1) + 1130,
											View.MeasureSpec.getMode(0) + 18);
									byte seedByte = (byte) (seedValue & 0xb);
									byte offsetByte = (byte) (seedByte - 3);
									Object[] typeDecoded = new Object[1];
									decodeStringA(seedByte, offsetByte, (byte) offsetByte, typeDecoded);
									lookupClass.getField((String) typeDecoded[0]).set(null, boxedStamp);
									break resultReady;
								}
								catch (ApiException inner)
								{
									error = inner;
									break apiFailed;
								}
							}
							try
							{
								Throwable cause = thrown.getCause();
								if (cause != null)
								{
									throw cause;
								}
								throw thrown;
							}
							catch (ApiException inner)
							{
								error = inner;
								break apiFailed;
							}
						}
						reported:
						{
							int okCode;
							matched:
							{
								int failCode;
								try
								{
									// On a match, okCode from holderResult[9] goes with
									// holderResult and 0 to the helper under -1197915386; the
									// mismatch path also reads holderResult[9] and calls the same
									// helper.
									int reference = ((int[]) holderResult[1])[0];
									int status = ((int[]) holderResult[0])[0];
									if (status == reference)
									{
										okCode = ((int[]) holderResult[9])[0];
										break matched;
									}
									ArrayList list = new ArrayList<>();
									list.add((String) holderResult[2]);
									list.add((String) holderResult[3]);
									list.add((String) holderResult[4]);
									list.add((String) holderResult[5]);
									list.add((String) holderResult[6]);
									list.add((String) holderResult[7]);
									list.add((String) holderResult[8]);
									Toast.makeText(null, status / ((status - 1) * status % 2), 0).show();
									failCode = ((int[]) holderResult[9])[0];
								}
								catch (ApiException thrown)
								{
									error = thrown;
									break apiFailed;
								}
								Throwable thrown;
								invokeFailed:
								{
									Object[] tableArgs;
									Object accessor;
									cached:
									{
										Class ownerClass;
										Class<Integer> intType;
										Class[] paramTypes;
										try
										{
											tableArgs = new Object[3];
											tableArgs[2] = 0;
											tableArgs[1] = failCode;
											tableArgs[0] = holderResult;
											accessor = cache.get(-1197915386);
											if (accessor != null)
											{
												break cached;
											}
											long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
											ownerClass = (Class) ReflectionCache.loadClass((char) (1
													- (currentThreadTimeMillis < -1L ? -1
													: currentThreadTimeMillis == -1L ? 0 : 1)), Color.blue(0) + 2214,
													19 - Color.red(0));
											paramTypes = new Class[3];
											paramTypes[0] = Object[].class;
											intType = int.class;
										}
										catch (Throwable inner)
										{
											thrown = inner;
											break invokeFailed;
										}
										paramTypes[2] = paramTypes[1] = intType;
										try
										{
											accessor = ownerClass.getMethod("", paramTypes);
											cache.put(-1197915386, accessor);
										}
										catch (Throwable inner)
										{
											thrown = inner;
											break invokeFailed;
										}
									}
									try
									{
										((Method) accessor).invoke(null, tableArgs);
									}
									catch (Throwable inner)
									{
										thrown = inner;
										break invokeFailed;
									}
									// Stepped on the mismatch path after its helper call;
									// flowState stays even.
									LorvoTorApi.flowState = (flowCounter + 81) % 128;
									break reported;
								}
								try
								{
									Throwable cause = thrown.getCause();
									if (cause != null)
									{
										throw cause;
									}
									throw thrown;
								}
								catch (ApiException inner)
								{
									error = inner;
									break apiFailed;
								}
							}
							Throwable thrown;
							invokeFailed:
							{
								Object[] tableArgs;
								Object accessor;
								cached:
								{
									Class ownerClass;
									Class<Integer> intType;
									Class[] paramTypes;
									try
									{
										tableArgs = new Object[3];
										tableArgs[2] = 0;
										tableArgs[1] = okCode;
										tableArgs[0] = holderResult;
										accessor = cache.get(-1197915386);
										if (accessor != null)
										{
											break cached;
										}
										ownerClass = (Class) ReflectionCache.loadClass((char) (AndroidCharacter.getMirror('0')
												- 48), 2214 - View.MeasureSpec.getMode(0),
												19 - (ViewConfiguration.getJumpTapTimeout() >> 16));
										paramTypes = new Class[3];
										paramTypes[0] = Object[].class;
										intType = int.class;
									}
									catch (Throwable inner)
									{
										thrown = inner;
										break invokeFailed;
									}
									paramTypes[2] = paramTypes[1] = intType;
									try
									{
										accessor = ownerClass.getMethod("", paramTypes);
										cache.put(-1197915386, accessor);
									}
									catch (Throwable inner)
									{
										thrown = inner;
										break invokeFailed;
									}
								}
								try
								{
									((Method) accessor).invoke(null, tableArgs);
									break reported;
								}
								catch (Throwable inner)
								{
									thrown = inner;
								}
							}
							try
							{
								Throwable cause = thrown.getCause();
								if (cause != null)
								{
									throw cause;
								}
								throw thrown;
							}
							catch (ApiException inner)
							{
								error = inner;
								break apiFailed;
							}
						}
						Object[] tableResult;
						resultReady:
						{
							recompute:
							{
								try
								{
									// Fifth window, 1884, with -670405728 as its constant;
									// codeMask and byteTableD entries 85, 37 and 22 choose the
									// recompute class and method.
									Class ownerClass = (Class) ReflectionCache.loadClass((char) TextUtils.indexOf("",
											"", 0, 0), (ViewConfiguration.getEdgeSlop() >> 16) + 1112,
											19 - KeyEvent.normalizeMetaState(0));
									byte seedByte = (byte) (seedValue & 0xb);
									byte offsetByte = (byte) (seedByte - 3);
									Object[] typeDecoded = new Object[1];
									decodeStringA(seedByte, offsetByte, (byte) offsetByte, typeDecoded);
									long stamp = ownerClass.getField((String) typeDecoded[0]).getLong(null);
									if (stamp == -1L)
									{
										break recompute;
									}
									if (stamp + 1884L < ((Long) Class.forName(timeClassName).getDeclaredMethod(timeMethodName, null)
											.invoke(null, null)).longValue())
									{
										break recompute;
									}
								}
								catch (Exception thrown)
								{
									try
									{
										throw new RuntimeException();
									}
									catch (ApiException inner)
									{
										error = inner;
										break apiFailed;
									}
								}
								Object sourceValue;
								try
								{
									Class ownerClass = (Class) ReflectionCache.loadClass((char) View.combineMeasuredStates(0,
											0), 1112 - (ViewConfiguration.getMinimumFlingVelocity() >> 16),
											19 - (ViewConfiguration.getMaximumFlingVelocity() >> 16));
									byte seedByte = (byte) 0;
									byte offsetByte = (byte) seedByte;
									Object[] typeDecoded = new Object[1];
									decodeStringA(seedByte, offsetByte, (byte) offsetByte, typeDecoded);
									sourceValue = ownerClass.getField((String) typeDecoded[0]).get(null);
								}
								catch (ApiException thrown)
								{
									error = thrown;
									break apiFailed;
								}
								Throwable thrown;
								invokeFailed:
								{
									Object[] entryArgs;
									Object resolver;
									cached:
									{
										Class ownerClass;
										Class<Integer> intType;
										Class[] paramTypes;
										try
										{
											entryArgs = new Object[3];
											entryArgs[2] = 0;
											entryArgs[1] = -670405728;
											entryArgs[0] = sourceValue;
											resolver = cache.get(234768654);
											if (resolver != null)
											{
												break cached;
											}
											ownerClass = (Class) ReflectionCache.loadClass((char) (ViewConfiguration.getEdgeSlop()
													>> 16), TextUtils.indexOf("", '0') + 2271,
													(ViewConfiguration.getKeyRepeatDelay() >> 16) + 19);
											paramTypes = new Class[3];
											paramTypes[0] = Object[].class;
											intType = int.class;
										}
										catch (Throwable inner)
										{
											thrown = inner;
											break invokeFailed;
										}
										paramTypes[2] = paramTypes[1] = intType;
										try
										{
											resolver = ownerClass.getMethod("", paramTypes);
											cache.put(234768654, resolver);
										}
										catch (Throwable inner)
										{
											thrown = inner;
											break invokeFailed;
										}
									}
									try
									{
										tableResult = (Object[]) ((Method) resolver).invoke(null, entryArgs);
										break resultReady;
									}
									catch (Throwable inner)
									{
										thrown = inner;
									}
								}
								try
								{
									Throwable cause = thrown.getCause();
									if (cause != null)
									{
										throw cause;
									}
									throw thrown;
								}
								catch (ApiException inner)
								{
									error = inner;
									break apiFailed;
								}
							}
							int selfHash;
							try
							{
								selfHash = ((Integer) Class.forName(hashClassName).getMethod(hashMethodName, Object.class).invoke(null, this))
										.intValue();
							}
							catch (ApiException thrown)
							{
								error = thrown;
								break apiFailed;
							}
							Throwable thrown;
							invokeFailed:
							{
								Object[] entryArgs;
								Class ownerClass;
								String methodName;
								Class<Integer> intType;
								Class[] paramTypes;
								try
								{
									entryArgs = new Object[2];
									entryArgs[1] = -670405728;
									entryArgs[0] = selfHash;
									byte seedByte = (byte) (codeMask & 0x74);
									byte[] table = byteTableD;
									byte offsetByte = (byte) table[85];
									Object[] entryDecoded = new Object[1];
									decodeStringB(seedByte, (short) 98, offsetByte, entryDecoded);
									ownerClass = Class.forName((String) entryDecoded[0]);
									byte altSeedByte = (byte) (table[37] - 1);
									byte altOffsetByte = (byte) table[22];
									Object[] entryNameDecoded = new Object[1];
									decodeStringB(altSeedByte, (short) (altSeedByte | 0x32), altOffsetByte, entryNameDecoded);
									methodName = (String) entryNameDecoded[0];
									paramTypes = new Class[2];
									intType = int.class;
								}
								catch (Throwable inner)
								{
									thrown = inner;
									break invokeFailed;
								}
								paramTypes[1] = paramTypes[0] = intType;
								try
								{
									// The recompute class and method come from decodeStringB names
									// and take two int parameters: this object's int and
									// -670405728.
									tableResult = (Object[]) ownerClass.getMethod(methodName, paramTypes).invoke(null, entryArgs);
								}
								catch (Throwable inner)
								{
									thrown = inner;
									break invokeFailed;
								}
								try
								{
									char lookupKey = (char) (android.os.Process.myTid() >> 22);
									float complexToFloat = TypedValue.complexToFloat(0);
									Class loaderClass = (Class) ReflectionCache.loadClass(lookupKey,
											(complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1) + 1112,
											19 - Gravity.getAbsoluteGravity(0, 0));
									byte seedByte = (byte) 0;
									byte offsetByte = (byte) seedByte;
									Object[] entryDecoded = new Object[1];
									decodeStringA(seedByte, offsetByte, (byte) offsetByte, entryDecoded);
									// Stored under the field name the reuse path decodes with the
									// same arguments.
									loaderClass.getField((String) entryDecoded[0]).set(null, tableResult);
								}
								catch (ApiException inner)
								{
									error = inner;
									break apiFailed;
								}
								long longValue;
								try
								{
									longValue = ((Long) Class.forName(timeClassName).getDeclaredMethod(timeMethodName, null).invoke(null, null))
											.longValue();
								}
								catch (Exception inner)
								{
									try
									{
										throw new RuntimeException();
									}
									catch (ApiException innermost)
									{
										error = innermost;
										break apiFailed;
									}
								}
								try
								{
									Long boxedStamp = longValue;
									Class stampClass = (Class) ReflectionCache.loadClass((char) TextUtils.getOffsetAfter("",
											0), TextUtils.lastIndexOf("", '0', 0, 0) + 1113,
											19 - View.MeasureSpec.makeMeasureSpec(0, 0));
									byte seedByte = (byte) (seedValue & 0xb);
									byte offsetByte = (byte) (seedByte - 3);
									Object[] entryDecoded = new Object[1];
									decodeStringA(seedByte, offsetByte, (byte) offsetByte, entryDecoded);
									stampClass.getField((String) entryDecoded[0]).set(null, boxedStamp);
									break resultReady;
								}
								catch (ApiException inner)
								{
									error = inner;
									break apiFailed;
								}
							}
							try
							{
								Throwable cause = thrown.getCause();
								if (cause != null)
								{
									throw cause;
								}
								throw thrown;
							}
							catch (ApiException inner)
							{
								error = inner;
								break apiFailed;
							}
						}
						reported:
						{
							int okCode;
							matched:
							{
								int failCode;
								try
								{
									// tableResult must match at [0] and [1]; [3] supplies the code
									// passed back to the helper under 234768654 on either path.
									int reference = ((int[]) tableResult[1])[0];
									int status = ((int[]) tableResult[0])[0];
									if (status == reference)
									{
										okCode = ((int[]) tableResult[3])[0];
										break matched;
									}
									new ArrayList<>().add((String) tableResult[2]);
									Toast.makeText(null, status / ((status - 1) * status % 2), 0).show();
									failCode = ((int[]) tableResult[3])[0];
								}
								catch (ApiException thrown)
								{
									error = thrown;
									break apiFailed;
								}
								Throwable thrown;
								invokeFailed:
								{
									Object[] entryArgs;
									Object accessor;
									cached:
									{
										Class ownerClass;
										Class<Integer> intType;
										Class[] paramTypes;
										try
										{
											entryArgs = new Object[3];
											entryArgs[2] = 0;
											entryArgs[1] = failCode;
											entryArgs[0] = tableResult;
											accessor = cache.get(234768654);
											if (accessor != null)
											{
												break cached;
											}
											ownerClass = (Class) ReflectionCache.loadClass((char) (ViewConfiguration.getMaximumFlingVelocity()
													>> 16), (ViewConfiguration.getLongPressTimeout() >> 16) + 2270,
													19 - Color.blue(0));
											paramTypes = new Class[3];
											paramTypes[0] = Object[].class;
											intType = int.class;
										}
										catch (Throwable inner)
										{
											thrown = inner;
											break invokeFailed;
										}
										paramTypes[2] = paramTypes[1] = intType;
										try
										{
											accessor = ownerClass.getMethod("", paramTypes);
											cache.put(234768654, accessor);
										}
										catch (Throwable inner)
										{
											thrown = inner;
											break invokeFailed;
										}
									}
									try
									{
										((Method) accessor).invoke(null, entryArgs);
										break reported;
									}
									catch (Throwable inner)
									{
										thrown = inner;
									}
								}
								try
								{
									Throwable cause = thrown.getCause();
									if (cause != null)
									{
										throw cause;
									}
									throw thrown;
								}
								catch (ApiException inner)
								{
									error = inner;
									break apiFailed;
								}
							}
							Throwable thrown;
							invokeFailed:
							{
								Object[] entryArgs;
								Object accessor;
								cached:
								{
									Class ownerClass;
									Class<Integer> intType;
									Class[] paramTypes;
									try
									{
										entryArgs = new Object[3];
										entryArgs[2] = 0;
										entryArgs[1] = okCode;
										entryArgs[0] = tableResult;
										accessor = cache.get(234768654);
										if (accessor != null)
										{
											break cached;
										}
										ownerClass = (Class) ReflectionCache.loadClass((char) View.getDefaultSize(0,
												0), ExpandableListView.getPackedPositionChild(0L) + 2271,
												18 - ImageFormat.getBitsPerPixel(0));
										paramTypes = new Class[3];
										paramTypes[0] = Object[].class;
										intType = int.class;
									}
									catch (Throwable inner)
									{
										thrown = inner;
										break invokeFailed;
									}
									paramTypes[2] = paramTypes[1] = intType;
									try
									{
										accessor = ownerClass.getMethod("", paramTypes);
										cache.put(234768654, accessor);
									}
									catch (Throwable inner)
									{
										thrown = inner;
										break invokeFailed;
									}
								}
								try
								{
									((Method) accessor).invoke(null, entryArgs);
									break reported;
								}
								catch (Throwable inner)
								{
									thrown = inner;
								}
							}
							try
							{
								Throwable cause = thrown.getCause();
								if (cause != null)
								{
									throw cause;
								}
								throw thrown;
							}
							catch (ApiException inner)
							{
								error = inner;
								break apiFailed;
							}
						}
						LorvoTor lorvoTor;
						try
						{
							// The keys object is read only after all five blocks pass.
							lorvoTor = this.lorvoTor;
						}
						catch (ApiException thrown)
						{
							error = thrown;
							break apiFailed;
						}
						// With flowState even, exitCounter is odd, so lorvoTor is returned and
						// flowCounter stays odd.
						int exitCounter = LorvoTorApi.flowState + 5;
						flowCounter = exitCounter % 128;
						if (exitCounter % 2 != 0)
						{
							return lorvoTor;
						}
						try
						{
							throw null;
						}
						catch (Throwable thrown)
						{
							throw thrown;
						}
					}
					try
					{
						Throwable cause = caught.getCause();
						if (cause != null)
						{
							throw cause;
						}
						throw caught;
					}
					catch (ApiException thrown)
					{
						error = thrown;
					}
				}
				int code;
				int product;
				int scaled;
				int combined;
				int folded;
				int high;
				int quotient;
				int rounded;
				int exponent;
				int shifted;
				int masked;
				int bucket;
				int parity;
				// Reached only through apiFailed: the IllegalStateException carries the collected
				// ApiException as its cause, and the substring index is computed arithmetically
				// from secondResult[3][0].
				throw new IllegalStateException(""
						.substring(4728
						/ ((-(((parity = ((bucket = (((masked = (((shifted = -(((folded = ((combined = ((product = (code = ((int[]) secondResult[3])[0]) * code
						- ~-(1888100766 * code) - 1) & (scaled = -(code * -1002742202))) + (scaled | product)) ^ 0xad3300c4)
						+ ((0xad3300c4 & combined) << 1)) ^ (rounded = ((quotient = (((high = folded >> 20) ^ 0xffffe001)
						+ ((high & ~0x1ffe) << 1)) / 4096) & 1) + (quotient | 1))) + ((rounded & folded) << 1)
						^ ((exponent = ((folded >> 23) - 1023) / 512) & 1) + (exponent | 1))) | 4) << 1) - (shifted ^ 4)) >> 17) - 65535)
						/ 32768) & 1) + (bucket | 1)) ^ 1) + ((parity & 1) << 1)) & masked) * 394)), error);
			}
			// Failures routed through reflectionFailed are unwrapped to their cause, when there is
			// one, before being rethrown.
			Throwable cause = failure.getCause();
			if (cause != null)
			{
				throw cause;
			}
			throw failure;
		}
		catch (Throwable undeclared)
		{
			// sneakyThrow lets checked throwables leave getLorvoTor without a throws clause.
			throw sneakyThrow(undeclared);
		}
	}

    /**
     * Synchronized lazy getter: the first call after initialize creates the controller and later
     * calls return the same one. With flowCounter odd, next = flowCounter + 125 is even, so the
     * else branch runs.
     */
    public final synchronized ReaderConnectionController getReaderConnectionController() {
        int next = flowCounter + 125;
        flowState = next % 128;
        if (next % 2 != 0) {
            assertInitialized();
            ReaderConnectionController current = readerConnectionController;
            int trap = 49 / 0;
            if (current == null) {
                readerConnectionController = createReaderConnectionController();
            }
        } else {
            assertInitialized();
            if (readerConnectionController == null)
                readerConnectionController = createReaderConnectionController();
        }
        ReaderConnectionController result = readerConnectionController;
        // flowCounter + 69 is even for an odd flowCounter, so result is returned.
        next = flowCounter + 69;
        flowState = next % 128;
        if (next % 2 == 0) {
            return result;
        }
        throw null;
    }

    /**
     * Sets up shared state in a fixed order: a DgHelper from a reflectively found constructor, the
     * debug and already-initialized checks, device and network helpers, the stored configurations,
     * then a setup call. initialized turns true only after all of these return, so a failure
     * leaves the API uninitialized and a later call can retry.
     */
    public final void initialize(Context context, ApiConfiguration apiConfiguration, ScanConfiguration scanConfiguration) {
        // Reflectively resolved members are cached by id
        Map cache;
        DgHelper helper;
        try {
            // memberCache keys constructors and methods by numeric id, so each lookup runs once
            // per process.
            cache = ReflectionCache.memberCache;
            Object constructor = cache.get(-1706575879);
            if (constructor == null) {
                char key = (char) View.resolveSize(0, 0);
                long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                constructor = ((Class) ReflectionCache.resolveClass(key,
                        (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1) + 88,
                        48 - (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1)))
                        .getDeclaredConstructor((Class[]) null);
                cache.put(-1706575879, constructor);
            }
            // newInstance wraps constructor exceptions; the catch below rethrows the wrapped cause
            // instead.
            helper = (DgHelper) ((Constructor) constructor).newInstance((Object[]) null);
        } catch (Throwable thrown) {
            Throwable cause = thrown.getCause();
            throw sneakyThrow(cause != null ? cause : thrown);
        }
        // Assigned before the initialized check below, so it is set on every call, including one
        // that then throws.
        dGHelper = helper;

        assertNotDebugSdkOnReleaseBuild(context);

        assertNotInitialized();

        // DeviceHelper and NetworkStateChecker receive the context as passed; only this.context is
        // narrowed to the application context.
        deviceHelper = new DeviceHelper(context);

        // Use the application context to ensure that the activity context is not stored.
        this.context = context.getApplicationContext();

        this.scanConfiguration = scanConfiguration;
        this.apiConfiguration = apiConfiguration;

        networkStateChecker = new NetworkStateChecker(context);

        try {
            Object constructor = cache.get(-1776493151);
            if (constructor == null) {
                char key = (char) (1202 - (android.os.Process.getThreadPriority(0) + 20 >> 6));
                long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                constructor = ((Class) ReflectionCache.resolveClass(key,
                        293 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1),
                        KeyEvent.keyCodeFromString("") + 47)).getDeclaredConstructor((Class[]) null);
                cache.put(-1776493151, constructor);
            }
            // An instance from a second no-argument constructor is passed to the static method d,
            // found by name and a SetupComponent parameter, so the instance must be assignable to
            // SetupComponent; both lookups are cached.
            Object[] args = {((Constructor) constructor).newInstance((Object[]) null)};
            Object method = cache.get(134968614);
            if (method == null) {
                method = ((Class) ReflectionCache.resolveClass((char) (ViewConfiguration.getKeyRepeatTimeout() >> 16),
                        View.MeasureSpec.makeMeasureSpec(0, 0) + 755,
                        43 - (android.os.Process.myPid() >> 22)))
                        .getMethod("d", SetupComponent.class);
                cache.put(134968614, method);
            }
            ((Method) method).invoke(null, args);
        } catch (Throwable thrown) {
            Throwable cause = thrown.getCause();
            throw sneakyThrow(cause != null ? cause : thrown);
        }

        // Set last, so isInitialized and assertInitialized report true only once every setup step
        // above has returned.
        initialized = true;
        // With flowCounter odd, next is even and initialize returns normally.
        int next = flowCounter + 111;
        flowState = next % 128;
        if (next % 2 != 0) {
            throw null;
        }
    }

    /**
     * Synchronized read of initialized; with flowCounter odd, next is even and the value is
     * returned.
     */
    public final synchronized boolean isInitialized() {
        int current = flowCounter;
        int next = current + 9;
        flowState = next % 128;
        if (next % 2 == 0) {
            boolean the_initialized = initialized;

            current += 17;
            flowState = current % 128;
            return the_initialized;
        }
        throw null;
    }

    /**
     * Validates through dGHelper, checks initialization, then creates the logger once from the
     * stored context and application id and returns that same object afterwards. With flowCounter
     * odd, next is even and the second path runs.
     */
    public final MobileKeysLogging logger() {
        int next = flowCounter + 51;
        flowState = next % 128;
        if (next % 2 != 0) {
            dGHelper.validate();
            assertInitialized();
            throw null;
        }
        dGHelper.validate();
        assertInitialized();
        if (lorvoTorLoggingImpl == null) {
            lorvoTorLoggingImpl = new MobileKeysLoggingImpl(context, apiConfiguration.applicationId());
            flowState = (flowCounter + 109) % 128;
        }
        MobileKeysLogging logging = lorvoTorLoggingImpl;
        flowState = (flowCounter + 103) % 128;
        return logging;
    }

    /**
     * Guards methods that read state set by initialize.
     */
    private void assertInitialized() {
        if (!initialized) {
            throw new IllegalStateException("LorvoTorApi is not initialized");
        }
    }

    /**
     * Makes initialize a one-shot call: once it has succeeded, later calls throw.
     */
    private void assertNotInitialized() {
        if (initialized) {
            throw new IllegalStateException("LorvoTorApi is already initialized");
        }
    }

    /** This build of the SDK is no debug build, so any app build may use it. */
    private void assertNotDebugSdkOnReleaseBuild(Context context) {
    }

    /**
     * The one place the keys object is built; getLorvoTor calls it while lorvoTor is still null.
     */
    private LorvoTor createLorvoTor() {
        return new LorvoTorImpl();
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the compiler accepts any
        // throwable here; after erasure the cast checks nothing, and the original throwable is
        // thrown unchanged.
        throw (T) thrown;
    }
}
