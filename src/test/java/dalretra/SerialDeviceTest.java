/*
 * Runs stubs/ecg_device.py as the device on a pseudo-terminal at link, and opens it as a USB
 * serial port. Each test starts the script with its options, waits for the node, opens it, starts
 * reading and asks for the info. tearDown closes the SDK before ending the process. The tests
 * check streamed samples against stubs/ecg_frames.txt, going offline on unplug, closing above 500
 * samples a second, and closing when no node exists.
 */
package dalretra;

import static dalretra.DeviceHarness.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** USB serial acquisition through the device stand-in, stubs/ecg_device.py, on a pseudo-terminal. */
@RunWith(RobolectricTestRunner.class)
public class SerialDeviceTest {

	private static final File FRAMES = new File("stubs/ecg_frames.txt");

	private DeviceHarness device;
	private Process standIn;
	private File link;
	private boolean reading;

	@Before
	public void setUp() throws IOException {
		device = new DeviceHarness();
		// A new temporary directory is made each time, so the node exists only once the script has
		// made it.
		link = new File(Files.createTempDirectory("ecg").toFile(), "tty");
	}

	@After
	public void tearDown() throws InterruptedException {
		device.close(reading);
		if (standIn != null) {
			standIn.destroy();
			standIn.waitFor();
		}
	}

	private void startDevice(String... options) throws IOException {
		List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/ecg_device.py",
				"--link", link.getPath(), "--frames", FRAMES.getPath()));
		command.addAll(Arrays.asList(options));
		// inheritIO makes the script's output and errors appear with the test's own output.
		standIn = new ProcessBuilder(command).inheritIO().start();
		await(link::exists, "the device stand-in");
	}

	private void open() {
		device.sdk.opentDevice(link.getPath(), DeviceType.UsbSerialPort, 115200);
		device.awaitBroadcast(BIECGDeviceInterface.ACTION_USBSERIAL_OPENED);
		device.sdk.startGetData();
		reading = true;
		device.sdk.requestRecodInfoCmd();
	}

	@Test
	public void streamsTheDeviceFramesOverTheSerialPort() throws IOException {
		startDevice("--serial", "SN42");
		open();
		await(() -> device.samples.size() >= 300, "300 packets");
		assertEquals("SN42", device.infos.get(0).getSn());
		assertEquals("250", device.infos.get(0).getSampleRate());
		List<String> rows = Files.readAllLines(FRAMES.toPath());
		for (int i = 0; i < 300; i++) {
			// Packet i is compared with row i modulo the row count, so the rows are taken as
			// repeating.
			int[] expected = Arrays.stream(rows.get(i % rows.size()).trim().split("\\s+"))
					.mapToInt(Integer::parseInt).toArray();
			assertArrayEquals("packet " + (i + 1), expected, device.samples.get(i));
		}
	}

	@Test
	public void unpluggedDeviceGoesOffline() throws IOException, InterruptedException {
		startDevice();
		open();
		await(() -> device.samples.size() >= 10, "10 packets");
		// Ending the process removes the pseudo-terminal under the open port.
		standIn.destroy();
		standIn.waitFor();
		device.awaitBroadcast(BIECGDeviceInterface.ACTION_DEVICE_OFFLINE);
		await(device.sdk::isBLUETOOTH_STATE, "the close");
	}

	@Test
	public void serialDeviceAboveFiveHundredHertzIsClosed() throws IOException {
		startDevice("--rate", "1000");
		open();
		device.awaitBroadcast(BIECGDeviceInterface.ACTION_DEVICE_CLOSE);
		// The device is closed before any info reaches the callback.
		assertEquals(0, device.infos.size());
	}

	@Test
	public void missingSerialDeviceClosesAfterRetries() {
		// No script runs, so the node is missing and opening it fails. reading stays false, so
		// tearDown does not wait for a read loop.
		device.sdk.opentDevice(link.getPath(), DeviceType.UsbSerialPort, 115200);
		device.awaitBroadcast(BIECGDeviceInterface.ACTION_DEVICE_CLOSE);
	}
}
