/*
 * Read loop queued by startGetData. It polls the device input through a BufferedInputStream and
 * passes each chunk to ecgDataListener. The loop ends when readingEnabled is cleared, or on an
 * IOException or an interrupt such as close's shutdownNow. On every exit it broadcasts
 * ACTION_DEVICE_OFFLINE and calls close.
 */
package dalretra;

import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.IOException;

final class StreamReadTask implements Runnable {

	private CommonSocket socket;

	StreamReadTask(CommonSocket socket) {
		this.socket = socket;
	}

	@Override
	public final void run() {
		// The 1024-byte array is reused for every read, so the listener must use or copy the bytes
		// before the next pass.
		if (socket.buffer == null) {
			// 缓冲区默认1K
			socket.buffer = new byte[1024];
		}
		if (socket.bufferedInput != null) {
			socket.bufferedInput = null;
		}
		if (CommonSocket.deviceType == DeviceType.UsbSerialPort) {
			// Without both serial streams the loop is skipped, and the task goes straight to the
			// offline broadcast and close.
			socket.bufferedInput = new BufferedInputStream(
					socket.serialInputStream);
			if (socket.serialInputStream != null
					&& socket.serialOutputStream != null) {
				// 判断数据是否到来，到来就不休眠，没到来就执行线程的休眠；
				while (CommonSocket.readingEnabled) {
					try {
						// Checking available keeps read from blocking, so readingEnabled is
						// rechecked each pass. Each pass reads at most 1024 bytes and sleeps 30
						// ms, which caps intake at about 34 KB per second.
						if (socket.bufferedInput.available() > 0) {
							int l = socket.bufferedInput.read(socket.buffer);
							// Send the data read from the input stream to the ECGDao.
							socket.ecgDataListener.SetECGData(socket.buffer, l);
						}
						Thread.sleep(30);
					} catch (IOException e) {
						break;
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		} else {
			socket.bufferedInput = new BufferedInputStream(socket.inputStream);
			// The Test type matches neither branch, so it ends at once.
			if (CommonSocket.deviceType == DeviceType.Pcecg) {
				if (socket.bufferedInput != null) {
					// while循环的开始
					// 判断数据是否到来，到来就不休眠，没到来就执行线程的休眠；
					while (CommonSocket.readingEnabled) {
						try {
							if (socket.bufferedInput.available() > 0) {
								int l = socket.bufferedInput.read(socket.buffer);
								// Send the data read from the input stream to the ECGDao.
								socket.ecgDataListener.SetECGData(socket.buffer,
										l);
							}
							Thread.sleep(30);
						} catch (IOException e) {
							break;
						} catch (InterruptedException e) {
							break;
						}

					}
					// while循环的结束
				}
			} else if (CommonSocket.deviceType == DeviceType.Holter) {
				if (socket.bufferedInput != null) {
					// while循环的开始
					// 判断数据是否到来，到来就不休眠，没到来就执行线程的休眠；
					while (CommonSocket.readingEnabled) {
						try {
							if (socket.bufferedInput.available() > 0) {
								int l = socket.bufferedInput.read(socket.buffer);
								socket.ecgDataListener.SetECGData(socket.buffer,
										l);
							}
							Thread.sleep(30);
						} catch (IOException e) {
							break;
						} catch (InterruptedException e) {
							break;
						}
					}
					// while循环的结束
				}
			}
		}
		// Reached on every exit path, even after close stopped the loop, so close runs a second
		// time here.
		socket.context.sendBroadcast(new Intent(
				BIECGDeviceInterface.ACTION_DEVICE_OFFLINE));
		socket.close();
	}

}
