/*
 * Connects to the serial device named by the device property, then prints each packet, its
 * thirteen-lead form and every heart rate found, and stops after six seconds. Heart-rate detection
 * is set up in the info callback, because only there is the device's reported sample rate known to
 * pass to HRDetectInit.
 */
package example;

import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import dalretra.BIECGDeviceInterface;
import dalretra.DeviceType;
import dalretra.SmoothControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK as an app uses it, on a USB serial device: run with
 * mvn -q test -Dtest=EcgExample -Ddevice=PATH (the default test run skips it).
 */
@RunWith(RobolectricTestRunner.class)
public class EcgExample {

	@Test
	public void acquire() throws InterruptedException {
		BIECGDeviceInterface sdk = BIECGDeviceInterface.getInterfaceObject(RuntimeEnvironment.getApplication());
		SmoothControl control = new SmoothControl();
		sdk.setInfoCallBack(info -> {
			System.out.println(info + " SN=" + info.getSn() + " BT=" + info.getBt());
			sdk.HRDetectInit(75, Integer.parseInt(info.getSampleRate()));
		});
		sdk.setCallBack((data, count, flags) -> {
			int[] samples = Arrays.copyOf(data, count);
			System.out.println("samples " + Arrays.toString(samples) + " flags " + Arrays.toString(flags));
			System.out.println("13 leads " + Arrays.toString(control.NineToThirteenData(samples, 0)));
			// Starting at 2 and stepping by 9 feeds HRDetect channel 2 of every frame, at indices
			// 2, 11, 20 and so on.
			for (int i = 2; i < count; i += 9) {
				int rate = sdk.HRDetect(samples[i]);
				if (rate > 0)
					System.out.println("heart rate " + rate);
			}
		});
		sdk.opentDevice(System.getProperty("device"), DeviceType.UsbSerialPort, 115200);
		// Waits up to 100 times 50 ms, five seconds in all, for the connection.
		for (int wait = 0; wait < 100 && sdk.isBLUETOOTH_STATE(); wait++)
			Thread.sleep(50);
		assertFalse("no device at " + System.getProperty("device"), sdk.isBLUETOOTH_STATE());
		sdk.startGetData();
		sdk.requestRecodInfoCmd();
		Thread.sleep(6000);
		// The transfer is stopped and given 200 ms before the device is closed.
		sdk.TranslateData(false);
		Thread.sleep(200);
		sdk.CloseDevice();
	}
}
