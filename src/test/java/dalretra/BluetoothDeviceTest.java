/*
 * Drives the SDK over Robolectric's shadow Bluetooth socket, with the test acting as the device.
 * send feeds bytes for the SDK to read, written takes the frames the SDK writes, and
 * DeviceHarness's reply and command build both kinds of frame. Each test connects first, and
 * tearDown closes the device, waiting for the read loop to end while reading is set. The tests
 * cover the config and info handshake, configuring a high-rate device, retries, packet decoding
 * with range flags and gaps, bad frames, transfer commands and a dropped link.
 */
package dalretra;

import static dalretra.DeviceHarness.await;
import static dalretra.DeviceHarness.command;
import static dalretra.DeviceHarness.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceTest {

	private static final String MAC = "00:11:22:33:44:55";
	/**
	 * Payload of the reply to command 0x31 (49). String.format puts the sample rate after SR, and
	 * AD5 is what getaDValue later reports.
	 */
	private static final String CONFIG = ".CD255\nAD5\nGN10\nSR%s\nCN8\n";

	private DeviceHarness device;
	private BluetoothSocket socket;
	/**
	 * Set once the read loop runs. Tests that close the device themselves clear it, so tearDown
	 * does not wait a second time.
	 */
	private boolean reading;

	@Before
	public void setUp() throws IOException {
		device = new DeviceHarness();
		// Robolectric hands every caller the same socket, so this is the one the SDK opens.
		socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
				.createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	@After
	public void tearDown() {
		device.close(reading);
	}

	private void connect() {
		device.sdk.opentDevice(MAC, DeviceType.Pcecg, 0);
		// isBLUETOOTH_STATE is true while no device is open, so this waits for the connection to
		// come up.
		await(() -> !device.sdk.isBLUETOOTH_STATE(), "the connection");
		device.sdk.startGetData();
		reading = true;
	}

	private void send(byte[] bytes) throws IOException {
		Shadows.shadowOf(socket).getInputStreamFeeder().write(bytes);
	}

	/** The next command the SDK wrote, read whole from the socket. */
	private byte[] written(int length) throws IOException {
		// Waiting until all length bytes are in the pipe lets one read take the whole command and
		// leaves the next command for the next call.
		PipedInputStream sink = Shadows.shadowOf(socket).getOutputStreamSink();
		await(() -> {
			try {
				return sink.available() >= length;
			} catch (IOException e) {
				return false;
			}
		}, length + " written bytes");
		byte[] bytes = new byte[length];
		assertEquals(length, sink.read(bytes));
		return bytes;
	}

	private void sendConfig(String sampleRate) throws IOException {
		send(reply(49, String.format(CONFIG, sampleRate).getBytes(StandardCharsets.US_ASCII)));
	}

	private void handshake() throws IOException {
		device.sdk.requestRecodInfoCmd();
		assertArrayEquals(command(0x31), written(8));
		sendConfig("250");
		device.awaitBroadcast("com.bi.www.isBI");
		assertArrayEquals(command(0x30), written(8));
		send(reply(48, ".TPPC80\nSNA17\nVN2\nTV0\nBT90\n".getBytes(StandardCharsets.US_ASCII)));
		await(() -> device.infos.size() == 1, "the device info");
	}

	@Test
	public void opensOverBluetoothOrBroadcastsClose() throws IOException {
		connect();
		assertFalse(device.sdk.isBLUETOOTH_STATE());
		device.close(true);
		reading = false;

		// CloseDevice closed the shared socket, so its next connect throws this
		Shadows.shadowOf(socket).setConnectException(new IOException("refused"));
		device.sdk.opentDevice(MAC, DeviceType.Pcecg, 0);
		device.awaitBroadcast(BIECGDeviceInterface.ACTION_DEVICE_CLOSE);
		assertTrue(device.sdk.isBLUETOOTH_STATE());
	}

	@Test
	public void handshakeReportsTheDeviceAndStarts() throws IOException {
		connect();
		handshake();
		// The info merges both replies: SN and BT come from the 0x30 reply, and the sample rate
		// and AD value come from the config. After this the SDK starts the transfer on its own
		// with 0x10.
		DeviceInfoEntity info = device.infos.get(0);
		assertEquals("A17", info.getSn());
		assertEquals("90", info.getBt());
		assertEquals("250", info.getSampleRate());
		assertEquals("5", info.getaDValue());
		assertArrayEquals(command(0x10), written(8));
	}

	@Test
	public void displayFiltersStayBehindTheirAuthorization() throws IOException {
		SmoothControl control = new SmoothControl();
		// InitAllSmooth refuses both before any connection and after a full handshake, and
		// SmoothData then gives null.
		assertFalse(control.InitAllSmooth(500, 0, true, true, 50, DeviceType.Pcecg, 8, 0, 1, 1, 0));
		connect();
		handshake();
		assertFalse(control.InitAllSmooth(500, 0, true, true, 50, DeviceType.Pcecg, 8, 0, 1, 1, 0));
		assertNull(control.SmoothData(new int[18], 18));
	}

	@Test
	public void highSampleRateAsksToConfigureTheDevice() throws IOException {
		connect();
		sendConfig("1000");
		// A config at 1000 samples a second makes the SDK write a 24-byte command: 7D 23 7C 05,
		// command 0x21, length 16 as two bytes, the 16 payload bytes and a checksum.
		byte[] configure = written(24);
		assertArrayEquals(new byte[] {0x7D, 0x23, 0x7C, 0x05, 0x21, 16, 0}, java.util.Arrays.copyOf(configure, 7));
		// GN10 is kept from the config, SR asks for 500 and RT24 is added: 5 + 6 + 5 = 16
		// characters.
		assertEquals("GN10\nSR500\nRT24\n", new String(configure, 7, 16, StandardCharsets.US_ASCII));
	}

	@Test
	public void configWithoutSampleRateRetriesTwiceThenCloses() throws IOException {
		connect();
		String noRate = ".CD255\nAD5\n";
		// Each config without SR brings a new 0x31 request. After two such replies there is still
		// no close broadcast; the third closes the device.
		for (int retry = 0; retry < 2; retry++) {
			send(reply(49, noRate.getBytes(StandardCharsets.US_ASCII)));
			assertArrayEquals(command(0x31), written(8));
		}
		assertFalse(device.broadcasts().contains(BIECGDeviceInterface.ACTION_DEVICE_CLOSE));
		send(reply(49, noRate.getBytes(StandardCharsets.US_ASCII)));
		device.awaitBroadcast(BIECGDeviceInterface.ACTION_DEVICE_CLOSE);
	}

	/** A data packet: packet number, then each group's bytes as given. */
	private static byte[] packet(int number, int... bytes) {
		// The packet number takes four little-endian bytes. write keeps only each shift's low
		// byte, so 258 gives 02 01 00 00.
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		for (int i = 0; i < 4; i++)
			payload.write(number >> (8 * i));
		for (int b : bytes)
			payload.write(b);
		return reply(17, payload.toByteArray());
	}

	private static int[] full(int... values) {
		// Three little-endian bytes of the value's two's complement, so -200 gives 38 FF FF.
		int[] bytes = new int[values.length * 3];
		for (int i = 0; i < values.length; i++)
			for (int j = 0; j < 3; j++)
				bytes[i * 3 + j] = values[i] >> (8 * j);
		return bytes;
	}

	private static int[] concat(int[]... parts) {
		int[] all = new int[0];
		for (int[] part : parts) {
			int[] next = java.util.Arrays.copyOf(all, all.length + part.length);
			System.arraycopy(part, 0, next, all.length, part.length);
			all = next;
		}
		return all;
	}

	private static int[] word(int value) {
		// Two little-endian bytes: -2 gives FE FF and 2000 gives D0 07, both with even low bytes.
		return new int[] {value & 0xFF, (value >> 8) & 0xFF};
	}

	@Test
	public void dataPacketsDecodeWithRangeFlagsAndGaps() throws IOException {
		connect();
		sendConfig("250");
		written(8);
		// group 1: eight full values and the 16-bit value; group 2: deltas (even low byte) and
		// one full value (odd low byte), then the 16-bit value
		int[] groups = concat(full(100, -200, 3000, 0, 6, -6, 2, -4), word(7),
				word(10), full(-2001), word(-2), word(0), word(2), word(-4), word(0), word(2000), word(9));
		// Group 2 adds each delta to group 1's value on the same channel: 100 + 10 = 110 and -4 +
		// 2000 = 1996. The low byte of -2001 is 2F, which is odd, so that value is taken whole.
		send(packet(1, groups));
		await(() -> device.samples.size() == 1, "the first packet");
		assertArrayEquals(new int[] {100, -200, 3000, 0, 6, -6, 2, -4, 7,
				110, -2001, 2998, 0, 8, -10, 2, 1996, 9}, device.samples.get(0));
		// AD 5 allows ±2000: channel 2 is out in the first group, channels 1 and 2 in the second
		assertArrayEquals(new int[] {4, 6}, device.flags.get(0));

		// Packets 3 and 4 never arrive. All three packets still reach the callback, ACTION_DRAW is
		// broadcast once, and ACTION_DATA_MISS carries 3, the step from packet 2 to packet 5.
		send(packet(2, groups));
		send(packet(5, groups));
		await(() -> device.samples.size() == 3, "two more packets");
		assertEquals(1, Collections.frequency(device.broadcasts(), BIECGDeviceInterface.ACTION_DRAW));
		assertEquals(3, device.awaitBroadcast(BIECGDeviceInterface.ACTION_DATA_MISS).getIntExtra("dataMiss", 0));
	}

	@Test
	public void framesSurviveBadChecksumsAndSplitReads() throws IOException {
		connect();
		int[] group = concat(full(1, 2, 3, 4, 5, 6, 7, 8), word(9));
		byte[] bad = packet(1, group);
		// Adding one to the last byte breaks packet 1's checksum, so the SDK drops it.
		bad[bad.length - 1]++;
		send(bad);
		byte[] good = packet(2, group);
		// Packet 2 comes in two parts, the first ending 3 bytes into the payload. The pause lets
		// the SDK read that first part on its own.
		send(java.util.Arrays.copyOf(good, 10));
		DeviceHarness.pause(100);
		send(java.util.Arrays.copyOfRange(good, 10, good.length));
		await(() -> device.samples.size() == 1, "the packet after the bad one");
		assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9}, device.samples.get(0));
	}

	@Test
	public void transferStartsAndStops() throws IOException {
		connect();
		// TranslateData(true) writes 0x10 and TranslateData(false) writes 0x13. The device replies
		// 16 and 19 bring the stop and stop.answer broadcasts.
		device.sdk.TranslateData(true);
		assertArrayEquals(command(0x10), written(8));
		device.sdk.TranslateData(false);
		assertArrayEquals(command(0x13), written(8));
		send(reply(16, new byte[0]));
		device.awaitBroadcast("com.bi.www.stop");
		send(reply(19, new byte[0]));
		device.awaitBroadcast("com.bi.www.stop.answer");
	}

	/** The link drops while reading, and the socket's stream then throws as this one does. */
	private void brokenLinkGoesOffline(DeviceType type) {
		device.sdk.opentDevice(MAC, type, 0);
		await(() -> !device.sdk.isBLUETOOTH_STATE(), "the connection");
		AtomicBoolean dropped = new AtomicBoolean();
		// The stream is swapped in after the connection and before startGetData, so the read loop
		// uses it. available gives 0 until dropped is set and then throws, and read always throws.
		CommonSocket.getInstance().inputStream = new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("link dropped");
			}

			@Override
			public int available() throws IOException {
				if (dropped.get())
					throw new IOException("link dropped");
				return 0;
			}
		};
		device.sdk.startGetData();
		reading = true;
		dropped.set(true);
		device.awaitBroadcast(BIECGDeviceInterface.ACTION_DEVICE_OFFLINE);
		await(device.sdk::isBLUETOOTH_STATE, "the close");
	}

	@Test
	public void brokenPcecgLinkGoesOffline() {
		brokenLinkGoesOffline(DeviceType.Pcecg);
	}

	@Test
	public void brokenHolterLinkGoesOffline() {
		brokenLinkGoesOffline(DeviceType.Holter);
	}

	@Test
	public void closeEndsTheReadLoop() {
		connect();
		device.close(true);
		reading = false;
		assertTrue(device.sdk.isBLUETOOTH_STATE());
	}
}
