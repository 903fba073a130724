package dalretra;

import android.content.Context;

public class BIECGDeviceInterface {

    /**
     * 蓝牙及USB连接关闭广播
     */
    public static final String ACTION_DEVICE_CLOSE = "MESSAGE_DEVICE_CLOSE";
    /**
     * 串口已连接设备的广播
     */
    public static final String ACTION_USBSERIAL_OPENED = "action_UsbSerialport_Opend";
    /**
     * 绘制广播
     */
    public static final String ACTION_DRAW = "ACTION_DRAW";
    /**
     * 采集设备下线广播
     */
    public static final String ACTION_DEVICE_OFFLINE = "ACTION_DEVICE_OFFLINE";
    public static final String ACTION_DATA_MISS = "ACTION_DATA_MISS";
    public static final String ACTION_PARSE_ERROR = "ACTION_PARSE_ERROR";
    /**
     * 记录信息广播
     */
    public static final String ACTION_RECORD_INFO = "";
    /**
     * 记录暂停广播
     */
    public static final String ACTION_RECORD_PAUSE = "";


    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    public static final String ACTION_USB_DEVICE_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";
    public static final String ACTION_USB_DEVICE_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";


    // 数据采集
    private CommonSocket commonSocket = null;
    // 心率检测 变量
    private HeartRateDetector heartRateDetector = null;
    public static BIECGDeviceInterface biInterface = null;
    private int heartRateValue = 0;

    /**
     * Creates the interface bound to the given context.
     *
     * @param context application context used for broadcasts
     */
    private BIECGDeviceInterface(Context context) {

        commonSocket = CommonSocket.getInstance();

        commonSocket.setContext(context);

        heartRateDetector = new HeartRateDetector();

    }

    /**
     * Use the obtained static object to call the public methods in DalreTra.
     *
     * @param context application context used for broadcasts
     */
    public static BIECGDeviceInterface getInterfaceObject(Context context) {
        if (biInterface == null) {
            biInterface = new BIECGDeviceInterface(context);
        }
        return biInterface;
    }

    /**
     * Starts reading data from the opened device.
     */
    public void startGetData() {
        commonSocket.startGetData();
    }

    public void setCallBack(IGetDataCallBack dataCallBack) {
        commonSocket.setCallBack(dataCallBack);
    }

    public void setInfoCallBack(IGetInfoCallBack getInfoCallBack) {
        commonSocket.setInfoCallBack(getInfoCallBack);
    }

    public void opentDevice(String deviceAddress, DeviceType deviceType, int baudRate) {
        commonSocket.open(deviceAddress, deviceType, baudRate);
    }

    public void requestRecodInfoCmd() {
        commonSocket.requestRecordInfo();
    }

    public void getRecordInfoCMD() {
        commonSocket.getRecordInfoCMD();
    }

    /**
     * Bluetooth Device type: PCECG send command.
     *
     * @param state true is get data ,false is pause the getting data.
     */
    public void TranslateData(boolean state) {
        commonSocket.sendStreamCommand(state);
    }

    /**
     * Heart rate detect initial passing value.
     *
     * @param initValue initial average heart rate
     * @param hz        sampling rate
     */
    public void HRDetectInit(int initValue, int hz) {
        heartRateDetector.reset(0, 1);
        for (int i = 0; i < heartRateDetector.historySize; i++) {
            heartRateDetector.intervalHistory[i] = 0;
            heartRateDetector.positionHistory[i] = 0;
            heartRateDetector.amplitudeHistory[i] = 0;
        }
        heartRateDetector.historyIndex = 0;
        heartRateDetector.historyCount = 0;
        heartRateDetector.heartRate = 0;
        heartRateDetector.historySum = 0;

        heartRateDetector.initialAverage = initValue;
        heartRateDetector.sampleCounter = 0;
        heartRateDetector.halfRate = hz / 2;
        if (heartRateDetector.halfRate < 2) {
            heartRateDetector.halfRate = 2;
        }
        heartRateDetector.peakWindow = hz / 10;
        if (heartRateDetector.peakWindow < 2) {
            heartRateDetector.peakWindow = 2;
        }
        heartRateDetector.halfPeakWindow = heartRateDetector.peakWindow >> 1;
        if (heartRateDetector.halfPeakWindow < 2) {
            heartRateDetector.halfPeakWindow = 2;
        }
    }

    /**
     * Returns the heart rate that calculate by initial value.
     *
     * @param data sample value returned by the device.
     * @return 0 if no heart rate was detected, else the heart rate.
     */
    public int HRDetect(int data) {
        heartRateValue = 0;
        if (heartRateDetector.Detect(data) > 0)
            heartRateValue = heartRateDetector.heartRate;
        return heartRateValue;
    }

    /*
     * Set the average number of heart rate measurements.
     */
    public void setAvgHRBeatNum(int num) {
        if (num > 0)
            heartRateDetector.averageBeatCount = num;
    }

    /**
     * Runs the detector on one sample.
     *
     * @param data sample value returned by the device.
     * @return the detector's result for this sample.
     */
    public int Detect(int data) {

        return this.heartRateDetector.Detect(data);
    }

    /**
     * Close the device.
     */
    public void CloseDevice() {
        commonSocket.close();
    }

    public void ClearBuffer() {
        commonSocket.releaseSerialPort();
    }

    /***
     * Log debugging
     *
     * @param isDebug The log tape is turned on or off.
     */
    public void LogManage(boolean isDebug) {
        LogUtil.setDebugEnabled(isDebug);
    }

    /**
     * Simulate the log.i function
     *
     * @param tag log tag
     * @param msg log message
     */
    public void LogI(String tag, String msg) {
        LogUtil.logInfo(tag, msg);
    }

    /**
     * Simulate the log.e function
     *
     * @param tag log tag
     * @param msg log message
     */
    public void LogE(String tag, String msg) {
        LogUtil.logError(tag, msg);
    }

    /**
     * Simulate the log.w function
     *
     * @param tag log tag
     * @param msg log message
     */
    public void LogW(String tag, String msg) {
        LogUtil.logWarn(tag, msg);
    }

    /**
     * Simulate the log.d function
     *
     * @param tag log tag
     * @param msg log message
     */
    public void LogD(String tag, String msg) {
        LogUtil.logDebug(tag, msg);
    }

    public boolean isBLUETOOTH_STATE() {
        return commonSocket.isBluetoothState();
    }

    public void setBLUETOOTH_STATE(boolean bluetooth_STATE) {
        commonSocket.setBluetoothState(bluetooth_STATE);
    }

}
