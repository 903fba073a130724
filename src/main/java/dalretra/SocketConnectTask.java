/*
 * Runs on CommonSocket's executor and writes the streams and the state back into that shared
 * object. For UsbSerialPort it retries openSerialPort and broadcasts ACTION_USBSERIAL_OPENED on
 * success, or ACTION_DEVICE_CLOSE once it gives up. For other types it creates an RFCOMM socket to
 * remoteDevice and connects it. An IOException broadcasts ACTION_DEVICE_CLOSE, closes the streams
 * and clears the references.
 */
package dalretra;

import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

final class SocketConnectTask implements Runnable {

	private CommonSocket socket;

	SocketConnectTask(CommonSocket socket) {
		this.socket = socket;
	}

	@Override
	public final void run() {

		try {
			if (DeviceType.UsbSerialPort == CommonSocket.deviceType) {
				// retry every second until the counter passes 3
				socket.reconnectCount = 0;
				// Trace: each failure while the counter is 0 to 3 sleeps one second and adds one.
				// The fifth failure sees a count of 4 and gives up, so there are five attempts and
				// four waits.
				while (true) {
					// Clearing the port first makes openSerialPort's null check reflect this
					// attempt only.
					if (socket.serialPort != null)
						socket.serialPort = null;
					if (socket.openSerialPort(socket.deviceAddress,
							socket.usbBaudRate)) {
						// 通知打开数据传输通道
						socket.setBluetoothState(false);

						socket.context.sendBroadcast(new Intent(
								BIECGDeviceInterface.ACTION_USBSERIAL_OPENED));
						break;
					} else {
						// An interrupt during the sleep skips the increment and retries at once.
						try {
							if (socket.reconnectCount <= 3) {
								Thread.sleep(1000);
								socket.reconnectCount++;
							} else {
								socket.setBluetoothState(true);
								socket.context.sendBroadcast(new Intent(
										BIECGDeviceInterface.ACTION_DEVICE_CLOSE));
								break;
							}
						} catch (InterruptedException e) {
						}
					}
				}
			} else {
				// The streams are taken before connect, but bluetoothState becomes false only once
				// connect returns.
				socket.rfcommSocket = socket.remoteDevice
						.createRfcommSocketToServiceRecord(UUID
								.fromString("00001101-0000-1000-8000-00805F9B34FB"));

				socket.inputStream = socket.rfcommSocket.getInputStream();
				socket.outputStream = socket.rfcommSocket.getOutputStream();

				socket.rfcommSocket.connect();
				socket.setBluetoothState(false);
			}

		} catch (IOException ex) {
			// Only the Bluetooth branch can throw IOException, because openSerialPort catches its
			// own.
			socket.context.sendBroadcast(new Intent(
					BIECGDeviceInterface.ACTION_DEVICE_CLOSE));
			socket.setBluetoothState(true);
			// If one close fails, the remaining closes are skipped, but the references below are
			// still cleared.
			try {
				if (socket.rfcommSocket != null) {
					socket.rfcommSocket.close();
					socket.rfcommSocket = null;
				}
				if (socket.serialInputStream != null) {
					socket.serialInputStream.close();
					socket.serialInputStream = null;
				}
				if (socket.serialOutputStream != null) {
					socket.serialOutputStream.close();
					socket.serialOutputStream = null;
					System.gc();
				}
				if (socket.inputStream != null) {
					socket.inputStream.close();
					socket.inputStream = null;
				}
				if (socket.outputStream != null) {
					socket.outputStream.close();
					socket.outputStream = null;
					System.gc();
				}
			} catch (IOException e) {
			}
			if (socket.pcEcgReader != null)
				socket.pcEcgReader = null;
			if (socket.bluetoothAdapter != null)
				socket.bluetoothAdapter = null;
			if (socket.remoteDevice != null)
				socket.remoteDevice = null;
			System.gc();
		}

	}

}
