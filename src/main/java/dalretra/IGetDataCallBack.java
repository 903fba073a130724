/*
 * Callback through which processed device data reaches the caller.
 */
package dalretra;

public interface IGetDataCallBack {
	/**
	 * 设备数据回调接口。
	 */

	void GetDataCallBack(int[] ecgdataint, int sampleCount, int[] sn);
}
