/*
 * Tests two SDK helpers that need no device: lead conversion in SmoothControl, and the switch that
 * lets the SDK's log calls through.
 */
package dalretra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

	@Test
	public void nineToThirteenConvertsEachFullFrame() {
		// I = 10 and II = 30 after the baseline of 100 give III 20, aVR -20, aVL -5, aVF 25
		int[] frames = {1, 110, 130, 4, 5, 6, 7, 8, 9,
				11, 100, 100, 14, 15, 16, 17, 18, 19,
				21, 22};
		// Each whole frame of nine values becomes thirteen: inputs 1 and 2, the four derived
		// leads, input 7, inputs 3 to 6, input 0 and input 8. The two values after the second
		// frame make no whole frame and are dropped.
		int[] out = new SmoothControl().NineToThirteenData(frames, 100);
		assertArrayEquals(new int[] {110, 130, 120, 80, 95, 125, 8, 4, 5, 6, 7, 1, 9,
				100, 100, 100, 100, 100, 100, 18, 14, 15, 16, 17, 11, 19}, out);
	}

	@Test
	public void logsOnlyWhileDebugging() {
		BIECGDeviceInterface.biInterface = null;
		BIECGDeviceInterface sdk = BIECGDeviceInterface.getInterfaceObject(RuntimeEnvironment.getApplication());
		ShadowLog.clear();
		sdk.LogManage(true);
		sdk.LogI("ecg", "on");
		assertEquals(1, ShadowLog.getLogsForTag("ecg").size());
		assertEquals(Log.INFO, ShadowLog.getLogsForTag("ecg").get(0).type);
		sdk.LogManage(false);
		// With logging off, LogE adds nothing, so the only entry is still the INFO line.
		sdk.LogE("ecg", "off");
		assertEquals(1, ShadowLog.getLogsForTag("ecg").size());
		assertTrue(ShadowLog.getLogsForTag("ecg").get(0).msg.equals("on"));
	}
}
