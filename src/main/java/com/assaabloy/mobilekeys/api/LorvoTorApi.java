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
import com.decoder.state.CharDecodeState;
import com.decoder.state.StringDecodeState;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;

public final class LorvoTorApi implements MobileKeysFactory {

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
		while (true) {
			bArr2[i6] = (byte) i5;
			if (i6 == i4) {
				objArr[0] = new String(bArr2, 0);
				return;
			} else {
				i6++;
				i5 += -bArr[i3];
				i3++;
			}
		}
	}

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
			i = i - i3 - 3;
			int i5 = i4;
			bArr2[i5] = (byte) i;
			i4 = i5 + 1;
			if (i5 == b) {
				break;
			}
			i3 = bArr[i2];
		}
		objArr[0] = new String(bArr2, 0);
	}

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

	public static void initByteTableA() {
		byteTableA = new byte[]{};
		codeSeed = 103;
	}

	public static void initByteTableD() {
		byteTableD = new byte[]{};
		codeMask = 186;
	}

	public static void initByteTableG() {
		byteTableG = new byte[]{};
		flagH = 55;
	}

	private static byte[] byteTableA = null;
	private static int codeSeed;
	private static int codeMask;
	private static byte[] byteTableD;
	private static int flagH = 0;
	private static byte[] byteTableG;
	private static int cursorA;
	private static int cursorB;
	private static long keyLong;
	private static char keyChar;
	private static int keyInt;
	private static char firstKeyPart;
	private static char firstKeyMask;
	private static char secondKeyPart;
	private static char secondKeyMask;

	public static final class InstanceHolder {
		static final LorvoTorApi instance = new LorvoTorApi();
	}

	private ApiConfiguration apiConfiguration;
	private DeviceHelper deviceHelper;
	private DgHelper dGHelper;
	private Context context;
	private ScanConfiguration scanConfiguration;
	private NetworkStateChecker networkStateChecker;

	private static int currentState;
	private static int baseIndex;
	private final Executor uiThreadExecutor = new UiThreadExecutor();

	// Decodes one character per pass, using helper methods that are looked up reflectively and cached.
	private static void decodeWithKey(char c, String str, String str2, String str3, int i, Object[] objArr) {
		try {
			char[] input = str3 != null ? str3.toCharArray() : null;
			char[] keyChars;
			if (str2 != null) {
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
			StringDecodeState stringDecodeState = new StringDecodeState();
			char[] cArr = new char[seedChars.length];
			char[] cArr2 = new char[keyChars.length];
			System.arraycopy(seedChars, 0, cArr, 0, seedChars.length);
			System.arraycopy(keyChars, 0, cArr2, 0, keyChars.length);
			cArr[0] ^= c;
			cArr2[2] += (char) i;
			char[] cArr3 = new char[input.length];
			stringDecodeState.index = 0;
			while (stringDecodeState.index < cArr3.length) {
				cursorA = (cursorB + 119) % 128;
				try {
					Map cache = ReflectionCache.methodCache;
					Object[] objArr2 = new Object[]{stringDecodeState};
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
					int i3 = (Integer) ((Method) obj3).invoke(null, objArr2);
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
					char charValue2 = cArr[i3] = stringDecodeState.value;
					int index = stringDecodeState.index;
					cArr3[index] = (char) (int) (charValue2 ^ input[index] ^ (keyLong ^ 0xefeec6d207d0fdeL)
							^ (int) (keyInt ^ 0xefeec6d207d0fdeL) ^ (char) (int) (keyChar ^ 0xefeec6d207d0fdeL));
					stringDecodeState.index = index + 1;
				} catch (Throwable th) {
					Throwable cause = th.getCause();
					if (cause != null) {
						throw cause;
					}
					throw th;
				}
			}
			objArr[0] = new String(cArr3);
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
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
			CharDecodeState charDecodeState = new CharDecodeState();
			char[] output = new char[input.length];
			charDecodeState.index = 0;
			char[] block = new char[2];
			while (charDecodeState.index < input.length) {
				int index = charDecodeState.index;
				block[0] = input[index];
				block[1] = input[index + 1];
				int sum = 58224;
				try {
					for (int round = 0; round < 16; round++) {
						cursorB = (cursorA + 63) % 128;
						char right = block[1];
						char left = block[0];
						int mixed = left + sum ^ (left << 4) + (char) (int) (firstKeyPart ^ 0x4e3f407314d47848L);
						int shifted = left >>> 5;
						char mask = firstKeyMask;
						Map cache = ReflectionCache.methodCache;
						Object[] args = new Object[]{(int) right, mixed, shifted, (int) mask};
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
						sum -= 40503;
					}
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
			objArr[0] = new String(output, 0, i);
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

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

	public static LorvoTorApi getInstance() {
		currentState = (baseIndex + 27) % 128;
		LorvoTorApi lorvoTorApi = InstanceHolder.instance;
		baseIndex = (currentState + 89) % 128;
		return lorvoTorApi;
	}

	@Override
	public final AsyncTaskRunner createAsyncTaskRunner() {
		UiThreadAsyncTaskRunner uiThreadAsyncTaskRunner = new UiThreadAsyncTaskRunner(uiThreadExecutor);
		baseIndex = (currentState + 57) % 128;
		return uiThreadAsyncTaskRunner;
	}

	@Override
	public final EventManager createEventManager(EventCallback eventCallback) {
		assertInitialized();
		String applicationId = apiConfiguration.applicationId();
		EventManager eventManagerImpl = new EventManagerImpl(context, deviceHelper, networkStateChecker, applicationId, apiConfiguration, eventCallback, Arrays.asList(new StatisticsCollector[]{new BasicStatisticsCollector(), new DeviceStatisticsCollector(context, applicationId, deviceHelper), new DefaultStatisticsCollector()}), this.dGHelper);
		currentState = (baseIndex + 121) % 128;
		return eventManagerImpl;
	}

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

	@Override
	public final Queue<SeosTsmCommand> createSeosTsmCommunicationQueue() {
		assertInitialized();
		Queue seosTsmCommunicationQueue = new SeosTsmCommunicationQueue(context);
		currentState = (baseIndex + 29) % 128;
		return seosTsmCommunicationQueue;
	}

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

}
