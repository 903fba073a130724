/*
 * Holds device information as strings for IGetInfoCallBack.GetDeviceInfo. Each field is a private
 * String with a getter and setter that do no checks.
 */
package dalretra;

public class DeviceInfoEntity {

	// 序列号
	private String serialNumber;
	// 设备版本类型
	private String hardwareType;
	// 设备 协议版本号
	private String version;
	// 系统时间（设备）
	private String timeValue;
	// 电池电量
	private String battery;
	// 记录时间
	private String recordTime;
	// 传输速率
	private String transferRate;
	// 增益
	private String gainValue;

	// 通道标志
	private String channelMark;
	// 单位内的AD值
	private String adDataBite;
	// AD 值
	private String adValue;
	// 基线值
	private String baseValue;
	// 采样率
	private String sampleRate;
	// 通道数
	private String channelNum;
	private String deviceSN; // 采集设备SN编号
	private String deviceProtocolVersions; // 采集设备协议版本号
	private String deviceVersionsNum; // 设备版本号
	private String productType; // 产品型号

	/**
	 * getSn and setSn read and write serialNumber. That field is separate from deviceSN, so
	 * setting one leaves the other unchanged.
	 */
	public String getSn() {
		return serialNumber;
	}

	public void setSn(String sn) {
		this.serialNumber = sn;
	}

	/**
	 * Tp accessors read and write hardwareType.
	 */
	public String getTp() {
		return hardwareType;
	}

	public void setTp(String tp) {
		this.hardwareType = tp;
	}

	/**
	 * Vn accessors read and write version.
	 */
	public String getVn() {
		return version;
	}

	public void setVn(String vn) {
		this.version = vn;
	}

	/**
	 * Tv accessors read and write timeValue.
	 */
	public String getTv() {
		return timeValue;
	}

	public void setTv(String tv) {
		this.timeValue = tv;
	}

	/**
	 * Bt accessors read and write battery.
	 */
	public String getBt() {
		return battery;
	}

	public void setBt(String bt) {
		this.battery = bt;
	}

	public String getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(String recordTime) {
		this.recordTime = recordTime;
	}

	/**
	 * TR accessors read and write transferRate.
	 */
	public String getTR() {
		return transferRate;
	}

	public void setTR(String tR) {
		transferRate = tR;
	}

	public String getGainValue() {
		return gainValue;
	}

	public void setGainValue(String gainValue) {
		this.gainValue = gainValue;
	}

	public String getChannelMark() {
		return channelMark;
	}

	public void setChannelMark(String channelMark) {
		this.channelMark = channelMark;
	}

	/**
	 * These accessors read and write adDataBite.
	 */
	public String getaDDataBite() {
		return adDataBite;
	}

	public void setaDDataBite(String aDDataBite) {
		this.adDataBite = aDDataBite;
	}

	public String getaDValue() {
		return adValue;
	}

	public void setaDValue(String aDValue) {
		this.adValue = aDValue;
	}

	public String getBaseValue() {
		return baseValue;
	}

	public void setBaseValue(String baseValue) {
		this.baseValue = baseValue;
	}

	public String getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(String sampleRate) {
		this.sampleRate = sampleRate;
	}

	public String getChannelNum() {
		return channelNum;
	}

	public void setChannelNum(String channelNum) {
		this.channelNum = channelNum;
	}

	public String getDeviceSN() {
		return deviceSN;
	}

	public void setDeviceSN(String deviceSN) {
		this.deviceSN = deviceSN;
	}

	public String getDeviceProtocolVersions() {
		return deviceProtocolVersions;
	}

	public void setDeviceProtocolVersions(String deviceProtocolVersions) {
		this.deviceProtocolVersions = deviceProtocolVersions;
	}

	public String getDeviceVersionsNum() {
		return deviceVersionsNum;
	}

	public void setDeviceVersionsNum(String deviceVersionsNum) {
		this.deviceVersionsNum = deviceVersionsNum;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	/**
	 * Only channelMark and the fields after it are printed. serialNumber, hardwareType, version,
	 * timeValue, battery, recordTime, transferRate and gainValue are left out of the text.
	 */
	@Override
	public String toString() {
		return "DeviceInfoEntity [channelMark=" + channelMark + ", aDDataBite=" + adDataBite + ", aDValue=" + adValue
				+ ", baseValue=" + baseValue + ", sampleRate=" + sampleRate + ", channelNum=" + channelNum
				+ ", deviceSN=" + deviceSN + ", deviceProtocolVersions=" + deviceProtocolVersions + ", deviceVersionsNum=" + deviceVersionsNum
				+ ", productType=" + productType + "]";
	}

}
