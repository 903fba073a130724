/*
 * Stand-in for the host device's serial-port driver library: no registry serves it, and its native
 * part would not load on the JVM. It opens the device node (a tty already set raw, such as the
 * pseudo-terminal of stubs/ecg_device.py) for reading and writing; the baud rate is the node's own.
 */
package android.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {

	private final RandomAccessFile file;
	private final FileInputStream inputStream;
	private final FileOutputStream outputStream;

	public SerialPort(File device, int baudrate) throws SecurityException, IOException {
		// "rw" would create a missing file, so a missing node is refused first
		if (!device.exists())
			throw new FileNotFoundException(device.getPath());
		file = new RandomAccessFile(device, "rw");
		inputStream = new FileInputStream(file.getFD());
		outputStream = new FileOutputStream(file.getFD());
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public void close() {
		try {
			file.close();
		} catch (IOException e) {
		}
	}
}
