/*
 * Keeps one shared link to an ECG device, either a Bluetooth RFCOMM socket or a serial port,
 * together with its streams, executor and status flags. open records the device type and address,
 * builds an EcgDataProcessor for Pcecg and UsbSerialPort, and runs SocketConnectTask on a new
 * thread pool. startGetData then queues StreamReadTask on that same pool, so open must come first.
 * The command methods write fixed byte frames to the output that matches deviceType. close tears
 * the link down and ends the read loop through the static readingEnabled flag.
 */
package dalretra;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.serialport.SerialPort;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class CommonSocket {

	private String TAG = "CommonSocket";
	/**
	 * Used as a Bluetooth address by getRemoteDevice, or as a file path by openSerialPort.
	 */
	String deviceAddress = null;// Bluetooth MAC address or serial device path.
	// Bluetooth
	protected BluetoothDevice remoteDevice = null;
	protected BluetoothSocket rfcommSocket;
	protected BluetoothAdapter bluetoothAdapter;
	protected InputStream inputStream = null;
	protected OutputStream outputStream = null;
	// USB
	protected FileInputStream serialInputStream = null;
	protected FileOutputStream serialOutputStream = null;
	// Data processor for Pcecg and serial devices.
	protected EcgDataProcessor pcEcgReader = null;
	private static CommonSocket instance = null;
	/**
	 * Static so that SocketConnectTask and StreamReadTask read it directly; open overwrites it on
	 * every call.
	 */
	protected static DeviceType deviceType = null;
	BufferedInputStream bufferedInput = null;
	byte[] buffer = null;
	private ExecutorService executor = null;
	Context context = null;
	// IGetDataCallBack type instance.
	private IGetDataCallBack dataCallBack;
	private IGetInfoCallBack infoCallBack;
	/**
	 * SmoothControl.InitAllSmooth builds its filters only when this matches the value it compares
	 * against.
	 */
	public static String authKey = "";

	/**
	 * Listener receiving the raw data read from the device.
	 */
	ECGDao ecgDataListener = null;
	/**
	 * Stored by open only for UsbSerialPort; SocketConnectTask passes it to openSerialPort.
	 */
	int usbBaudRate;
	/**
	 * Reset and advanced by SocketConnectTask to count failed serial open attempts.
	 */
	int reconnectCount = 0;

	/**
	 * Every caller gets the same object, so BIECGDeviceInterface and both tasks share its fields.
	 */
	protected static CommonSocket getInstance() {
		if (instance == null) {
			instance = new CommonSocket();
		}
		return instance;
	}

	/**
	 * StreamReadTask calls this listener for every chunk it reads, with no null check, so it must
	 * be set before startGetData.
	 */
	protected final void setEcgDataListener(ECGDao ecgDataListener) {
		this.ecgDataListener = ecgDataListener;
	}

	protected final void setContext(Context context) {
		this.context = context;
	}

	protected final void setCallBack(IGetDataCallBack dataCallBack) {
		this.dataCallBack = dataCallBack;
	}

	protected final void setInfoCallBack(IGetInfoCallBack infoCallBack) {
		this.infoCallBack = infoCallBack;
	}

	/**
	 * EcgDataProcessor is given the callback values held at this moment, so setCallBack and
	 * setInfoCallBack must run before open for the processor to use them. Every type other than
	 * UsbSerialPort, Test included, takes the Bluetooth path.
	 */
	protected final void open(String deviceAddress, DeviceType deviceType, int
			usbBaudRate) {
		CommonSocket.deviceType = deviceType;
		// Release resources
		if (remoteDevice != null) {
			remoteDevice = null;
		}
		if (bluetoothAdapter != null) {
			bluetoothAdapter = null;
		}
		if (pcEcgReader != null) {
			pcEcgReader = null;
		}
		if (executor != null) {
			executor = null;
		}

		this.deviceAddress = deviceAddress;
		if (deviceType != DeviceType.UsbSerialPort) {
			// Set up a Bluetooth adapter
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// Get Bluetooth device
			remoteDevice = bluetoothAdapter.getRemoteDevice(this.deviceAddress);
		} else {
			this.usbBaudRate = usbBaudRate;
		}
		// Holter gets no data processor.
		if (DeviceType.Holter == deviceType) {

		} else if (DeviceType.Pcecg == deviceType
				|| deviceType == DeviceType.UsbSerialPort) {
			pcEcgReader = new EcgDataProcessor(this, context, dataCallBack);
			pcEcgReader.setInfoCallback(infoCallBack);
		}
		// Create the thread to avoid the main thread is occupied; Build clients
		// and connect server-side BluetoothSocket.
		// 创建一个线程来避免主线程被占用，构建客户端和连接服务器端BluetoothSocket
		executor = Executors.newCachedThreadPool();
		// The Thread is used only as a Runnable: the pool thread runs its run method, which calls
		// connectTask, so the name "commonThread" is not applied to the running thread.
		executor.execute(new Thread(connectTask, "commonThread"));


	}

	/**
	 * 连接服务器端
	 */
	private Runnable connectTask = new SocketConnectTask(this);

	/**
	 * SocketConnectTask sets this to null before each attempt, so a false result from
	 * openSerialPort reflects that attempt alone.
	 */
	SerialPort serialPort = null;

	/**
	 * Returns true only after both streams are obtained. An empty deviceName creates no port, and
	 * a SecurityException or IOException gives false. A null deviceName throws
	 * NullPointerException, which is not caught here.
	 */
	final boolean openSerialPort(String deviceName, int baudRate) {
		try {

			if (!deviceName.equals(""))
				serialPort = new SerialPort(new File(deviceName),
						baudRate);

			if (serialPort == null)
				return false;

			// Create a stream to communicate with the device
			serialInputStream = (FileInputStream) serialPort
					.getInputStream();
			serialOutputStream = (FileOutputStream) serialPort
					.getOutputStream();

			return true;
		} catch (SecurityException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * readingEnabled is raised before the task is queued so the loop starts running. shutdown lets
	 * the queued work finish but refuses new tasks, so a second call before another open is
	 * rejected by the executor. With no executor, as before open or after close, nothing happens.
	 */
	protected final void startGetData() {
		if (executor != null) {
			readingEnabled = true;
			executor.execute(new Thread(readTask, "PCsocketThread"));
			executor.shutdown();
		}
	}

	/**
	 * readingEnabled is cleared first so the read loop exits on its next check; shutdownNow also
	 * interrupts the loop's sleep. An IOException from any close ends the method at that step,
	 * leaving the later fields and bluetoothState as they were. StreamReadTask calls this again
	 * when it ends, and by then the fields are mostly null.
	 */
	protected final void close() {
		try {
			readingEnabled = false;

			if (rfcommSocket != null) {
				rfcommSocket.close();
				rfcommSocket = null;
			}
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			if (serialInputStream != null) {
				serialInputStream.close();
				serialInputStream = null;
			}
			if (serialOutputStream != null) {
				serialOutputStream.close();
				serialOutputStream = null;
				System.gc();
			}

			if (bufferedInput != null) {
				bufferedInput.close();
				bufferedInput = null;
			}
			if (buffer != null) {
				buffer = null;
			}
			if (pcEcgReader != null) {
				pcEcgReader = null;
			}
			if (serialPort != null) {
				serialPort.close();
				serialPort = null;
			}
			if (executor != null) {
				executor.shutdownNow();
				executor = null;
			}
			
			// true marks the link as unusable.
			bluetoothState = true;
		} catch (IOException ne) {

		}

	}

	/**
	 * Reached through ClearBuffer. For Pcecg and UsbSerialPort it releases the processor and
	 * closes the port, but keeps the serialPort reference.
	 */
	protected final void releaseSerialPort() {

		if (DeviceType.Holter == deviceType) {

		} else if (DeviceType.Pcecg == deviceType
				|| deviceType == DeviceType.UsbSerialPort) {
			if (pcEcgReader != null) {
				pcEcgReader.release();
			}
			if (serialPort != null) {
				serialPort.close();
			}
		}
	}

	/**
	 * Static and shared; each read loop checks it once per 30 ms pass.
	 */
	public static boolean readingEnabled = true;

	/**
	 * The same task object is reused by every startGetData call.
	 */
	private Runnable readTask = new StreamReadTask(this);

	/**
	 * A write to the serial output is flushed; a Bluetooth write also needs rfcommSocket. A
	 * successful write sets bluetoothState to false. A failed write, or a missing stream, sets it
	 * to true, so the flag after a command shows whether the frame was sent.
	 */
	private void writeBytes(byte[] cmdBytes) {
		if (deviceType == DeviceType.UsbSerialPort) {
			if (serialOutputStream != null) {
				try {
					serialOutputStream.write(cmdBytes);
					serialOutputStream.flush();
				} catch (IOException e) {
					bluetoothState = true;
					return;
				}
				bluetoothState = false;
				return;
			}
		} else {
			if (outputStream != null && rfcommSocket != null) {
				try {
					outputStream.write(cmdBytes);
				} catch (IOException e) {
					bluetoothState = true;
					return;
				}
				bluetoothState = false;
				return;
			}
		}
		bluetoothState = true;
	}

	/**
	 * For Holter, an empty array still goes through writeBytes and updates bluetoothState. Pcecg
	 * and UsbSerialPort send a fixed eight-byte frame, and Test sends nothing.
	 */
	protected final void requestRecordInfo() {
		if (deviceType == DeviceType.Holter) {
			byte[] cmdBytes = {};
			writeBytes(cmdBytes);
		} else if (deviceType == DeviceType.Pcecg
				|| deviceType == DeviceType.UsbSerialPort) {
			byte[] cmdBytes = { (byte) 125, (byte) 35, (byte) 124, (byte) 5,
					(byte) 49, (byte) 0, (byte) 0, (byte) -49 };
			writeBytes(cmdBytes);
		}
	}

	/**
	 * Sends a fixed 24-byte frame, and only for Pcecg and UsbSerialPort.
	 */
	protected final void requestDeviceInfo() {
		if (deviceType == DeviceType.Pcecg
				|| deviceType == DeviceType.UsbSerialPort) {
			byte[] requestInfoCmd = { (byte) 125, (byte) 35, (byte) 124,
					(byte) 5, (byte) 33, (byte) 16, (byte) 0, (byte) 71,
					(byte) 78, (byte) 49, (byte) 48, (byte) 10, (byte) 83,
					(byte) 82, (byte) 53, (byte) 48, (byte) 48, (byte) 10,
					(byte) 82, (byte) 84, (byte) 50, (byte) 52, (byte) 10,
					(byte) 117 };
			writeBytes(requestInfoCmd);
		}
	}

	/**
	 * Uses the same branches as requestRecordInfo, but with its own eight-byte frame.
	 */
	protected final void getRecordInfoCMD() {
		if (deviceType == DeviceType.Holter) {
			byte[] cmdBytes = {};
			writeBytes(cmdBytes);
		} else if (deviceType == DeviceType.Pcecg
				|| deviceType == DeviceType.UsbSerialPort) {
			byte[] cmdBytes = { (byte) 125, (byte) 35, (byte) 124, (byte) 5,
					(byte) 48, (byte) 0, (byte) 0, (byte) -48 };
			writeBytes(cmdBytes);
		}
	}

	/**
	 * Sends the same frame as sendStreamCommand(true).
	 */
	protected final void requestStart() {
		if (deviceType == DeviceType.Holter) {

		} else if (deviceType == DeviceType.Pcecg
				|| deviceType == DeviceType.UsbSerialPort) {
			writeBytes(buildStartCommand());
		}
	}

	/**
	 * true sends the start frame from buildStartCommand, and false sends the eight-byte pause
	 * frame. Holter and Test send nothing.
	 */
	protected final void sendStreamCommand(boolean start) {
		if (deviceType == DeviceType.Holter) {

		} else if (deviceType == DeviceType.Pcecg
				|| deviceType == DeviceType.UsbSerialPort) {
			if (start) {
				LogUtil.logError(TAG, "");
				writeBytes(buildStartCommand());
			} else {
				LogUtil.logError(TAG, "");
				byte[] cmdBytes = { (byte) 125, (byte) 35, (byte) 124,
						(byte) 5, (byte) 19, (byte) 0, (byte) 0, (byte) -19 };
				writeBytes(cmdBytes);
			}
		}
	}

	int outOfRangeMask = 0;
	int flag1 = 1;
	int flag2 = 1 << 1;
	int flag4 = 1 << 2;
	int flag8 = 1 << 3;
	int flag16 = 1 << 4;
	int flag32 = 1 << 5;
	int flag64 = 1 << 6;
	int flag128 = 1 << 7;

	int adScale = 0;
	int groupCount = outOfRangeMask;
	int upperLimit = 0;
	int lowerLimit = 0;
	int[] flagMasks = null;
	/**
	 * Starts true, meaning no usable link; the connect task, writeBytes and close update it.
	 */
	private boolean bluetoothState = true;

	protected final boolean isBluetoothState() {
		return bluetoothState;
	}

	protected final void setBluetoothState(boolean bluetoothState) {
		this.bluetoothState = bluetoothState;
	}

	/**
	 * A new array is built on each call.
	 */
	private static byte[] buildStartCommand() {
		return new byte[] { (byte) 125, (byte) 35, (byte) 124,
				(byte) 5, (byte) 16, (byte) 0, (byte) 0, (byte) -16 };
	}
}
