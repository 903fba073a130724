/*
 * Gives the device tests a fresh SDK for the Robolectric application. Its data and info callbacks
 * copy into synchronized lists, reply and command build checksummed frames, broadcasts lists the
 * actions sent so far, and await polls for what the SDK's threads do. close must run at the end of
 * each test so that the read loop has ended before the next test starts.
 */
package dalretra;

import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * What the device tests share: the SDK as an app gets it, its callbacks' records, device frames
 * and waiting for what the SDK's threads do.
 */
class DeviceHarness {

	final Application app = RuntimeEnvironment.getApplication();
	final List<int[]> samples = Collections.synchronizedList(new ArrayList<>());
	final List<int[]> flags = Collections.synchronizedList(new ArrayList<>());
	final List<DeviceInfoEntity> infos = Collections.synchronizedList(new ArrayList<>());
	final BIECGDeviceInterface sdk;

	DeviceHarness() {
		// biInterface is static; clearing it keeps one test's SDK and callbacks out of the next
		// test.
		BIECGDeviceInterface.biInterface = null;
		sdk = BIECGDeviceInterface.getInterfaceObject(app);
		sdk.setCallBack((data, count, mask) -> {
			// The copies keep each record fixed even if the SDK writes into the same arrays again.
			flags.add(mask.clone());
			samples.add(Arrays.copyOf(data, count));
		});
		sdk.setInfoCallBack(infos::add);
	}

	/** A device reply: 7D 23 7C 06, command, 16-bit length, payload, checksum. */
	static byte[] reply(int command, byte[] payload) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {0x7D, 0x23, 0x7C, 0x06}, 0, 4);
		int sum = command + (payload.length & 0xFF) + (payload.length >> 8);
		out.write(command);
		out.write(payload.length & 0xFF);
		out.write(payload.length >> 8);
		for (byte b : payload)
			sum += b & 0xFF;
		out.write(payload, 0, payload.length);
		// The checksum is minus the sum of the command, both length bytes and the payload, taken
		// mod 256. For example, an empty reply 16 ends in F0.
		out.write(-sum & 0xFF);
		return out.toByteArray();
	}

	static byte[] command(int command) {
		// Commands carry 05 where replies carry 06, and they have no payload, so the checksum is
		// just -command.
		return new byte[] {0x7D, 0x23, 0x7C, 0x05, (byte) command, 0, 0, (byte) -command};
	}

	List<String> broadcasts() {
		List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
		List<String> actions = new ArrayList<>();
		// The list stays locked while its actions are copied, because the SDK's threads may add
		// broadcasts meanwhile.
		synchronized (sent) {
			for (Intent intent : sent)
				actions.add(intent.getAction());
		}
		return actions;
	}

	Intent awaitBroadcast(String action) {
		await(() -> broadcasts().contains(action), action);
		List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
		synchronized (sent) {
			for (Intent intent : sent)
				if (action.equals(intent.getAction()))
					return intent;
		}
		return null;
	}

	static void await(BooleanSupplier condition, String what) {
		// Polls every 10 ms for up to 10 s, then fails the test, naming what it was waiting for.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			pause(10);
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Closes the device and waits until its read loop has ended, so no test outlives its own. */
	void close(boolean reading) {
		sdk.CloseDevice();
		if (reading) {
			// The offline broadcast marks the end of the read loop; the 100 ms after it gives that
			// thread time to return.
			awaitBroadcast(BIECGDeviceInterface.ACTION_DEVICE_OFFLINE);
			pause(100);
		}
	}
}
