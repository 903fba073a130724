package dalretra;

/**
 * Callback for device information.
 * 
 */
public interface IGetInfoCallBack {
	void GetDeviceInfo(DeviceInfoEntity deviceInfoModel);
}
