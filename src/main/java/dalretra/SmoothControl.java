/*
 * Passes ECG sample arrays through a fixed chain of stages: smoothing, then clamping for Pcecg and
 * UsbSerialPort, then the trend filter, then a power-line filter at 50 or 60 Hz. The constructor
 * builds the clamp stage and the 9-to-13 converter. InitAllSmooth builds and configures the other
 * three stages. Until it succeeds, SmoothData returns the previous result, which starts as null.
 */
package dalretra;

public final class SmoothControl {
	private  SmoothFilterBank smoothFilter=null;
	private  ThresholdFilterBank trendFilter =null; // 趋势控制
	private  FrequencyFilterBank powerLineFilter =null; // 工频控制
	private  int[] smoothedData =null;
	private  ClampingExpander driftFilter =null;
	private  FrameExpander converter =null; // 9导数据变13导数据
	/**
	 * InitAllSmooth sets this to 0.5 when smoothing is on and 0.03 when it is off, then passes it
	 * to setSmoothing.
	 */
	private   double cutoffFrequency = 0.03;
	private boolean smoothEnabled = true;
	private boolean trendEnabled = true;
	private float powerLineHz = 0; // 工频杂波频率，0,50,60
	private DeviceType deviceType;
	public SmoothControl() {
		if (driftFilter == null)
			driftFilter = new ClampingExpander(this, (byte) 0);
		if (converter == null)
			converter = new FrameExpander(this, (byte) 0);
	}

	// Converts 9-channel ECG data to 13-channel data.
	public final int[] NineToThirteenData(int[] source, int offset) {
		return converter.expandFrame(source, offset);
	}

	/**
	 * Initialize for data displays.
	 * 
	 * @return false if the authorization key does not match.
	 */
	public final boolean InitAllSmooth(int nPlotFactor, int  baseLineValue, boolean trendEnabled, boolean smoothEnabled,
			float powerLineHz_0_50_60, DeviceType deviceType, int channels, 
			double  drawDeviation, int M, int N, float nZero) {
		// When the key does not match, the method returns false and changes no state.
		if(CommonSocket.authKey.equals("AUTH_KEY_PLACEHOLDER")){
		// If any one of the three stages is missing, all three are recreated; later calls only
		// reconfigure them.
		if (smoothFilter == null || trendFilter == null
				|| powerLineFilter == null) {
			smoothFilter = new SmoothFilterBank(this);
			
			trendFilter = new ThresholdFilterBank(this, (byte) 0);
			powerLineFilter = new FrequencyFilterBank(this, (byte) 0);
		}
		this.smoothEnabled = smoothEnabled;
		this.trendEnabled = trendEnabled;
		this.powerLineHz = powerLineHz_0_50_60;
		this.deviceType = deviceType;
		// 平滑处理
		if (smoothEnabled) {
			cutoffFrequency = 0.500;
		} else {
			cutoffFrequency = 0.030;
		}

		// When nPlotFactor is 0, the stages stay unconfigured, yet the flags are still stored and
		// the method returns true.
		if (nPlotFactor != 0) {
			smoothFilter.setSmoothing(nPlotFactor, cutoffFrequency, channels,
					drawDeviation, M, N, nZero);
			ThresholdFilterBank.configure(trendFilter, nPlotFactor, baseLineValue);
			FrequencyFilterBank.configure(powerLineFilter, nPlotFactor, powerLineHz_0_50_60);
		}
		return true;
	}
		return false;
	}

	/**
	 * Data smoothing processing.
	 * 
	 * @param source
	 *            Int source data.
	 * @param lenght
	 *            source.length
	 * @return the processed data.
	 */
	public final int[] SmoothData(int[] source, int lenght) {
		// A null source, or a call before initialization, returns the last smoothedData unchanged.
		if (source != null && smoothFilter != null) {
			// Pcecg and UsbSerialPort pick doAmpSmoothing or doSmoothing by smoothEnabled. Every
			// other type uses doSmoothingFrom8 whatever smoothEnabled is.
			if (deviceType == DeviceType.Pcecg
					|| deviceType == DeviceType.UsbSerialPort)
				if (smoothEnabled)
					smoothedData = smoothFilter.doAmpSmoothing(
						source, lenght);
				else
					smoothedData = smoothFilter.doSmoothing(source, lenght);
			else
				smoothedData = smoothFilter.doSmoothingFrom8(source, lenght);
			if (deviceType == DeviceType.Pcecg
					|| deviceType == DeviceType.UsbSerialPort)
				if (driftFilter != null)
					smoothedData = ClampingExpander.clampFrames(driftFilter, smoothedData);
			if (trendEnabled) {
				if (trendFilter != null)
					smoothedData = ThresholdFilterBank
							.filterFrames(trendFilter, smoothedData);
			}
			// The float is compared exactly with 50 and 60, so a value such as 55 skips this
			// stage.
			if (powerLineHz != 0) {
				if (powerLineFilter != null)
					if (powerLineHz == 50) {
						smoothedData = FrequencyFilterBank
								.filterFrames(powerLineFilter, smoothedData);
					} else if (powerLineHz == 60) {
						smoothedData = FrequencyFilterBank
								.filterFramesReal(powerLineFilter, smoothedData);
					}
			}
			return smoothedData;
		} else {
			return smoothedData;
		}
	}
}
