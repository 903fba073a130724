package dalretra;

import java.util.Arrays;

/**
 * Real-time R-wave detector on the raw samples of one lead (R waves pointing up).
 *
 * Each sample is compared with the mean of the samples halfPeakWindow before and after it, which
 * leaves a narrow QRS at its height and takes out the baseline and its slow drift. The first two
 * seconds only learn the threshold; afterwards it is half the mean amplitude of the recent beats.
 * A peak is confirmed halfPeakWindow samples after its top, and after a beat no new peak is searched
 * for a quarter of a second.
 */
final class HeartRateDetector {

	int historySize = 8;
	int[] intervalHistory = new int[historySize];
	int[] positionHistory = new int[historySize];
	int[] amplitudeHistory = new int[historySize];
	int historyIndex = 0;
	int historyCount = 0;
	int heartRate = 0;
	int historySum = 0;
	int initialAverage = 0;
	int sampleCounter = 0;
	int halfRate = 0;
	int peakWindow = 0;
	int halfPeakWindow = 0;
	int averageBeatCount = historySize;

	// 1: waiting for the threshold, 2: following a peak to its top
	private int state = 1;
	private int peakValue = 0;
	private int peakPosition = 0;
	private int threshold = 0;
	// mean absolute value of the filtered signal; a peak must stand well above it
	private double noiseLevel = 0;
	private int[] samples = null;

	/**
	 * Restarts the peak search from the given peak value and state.
	 */
	void reset(int peakValue, int state) {
		this.peakValue = peakValue;
		this.state = state;
	}

	/**
	 * @return 1 on the sample where a beat is confirmed, else 0.
	 */
	int Detect(int sample) {
		sampleCounter++;
		int span = halfPeakWindow;
		if (sampleCounter == 1) {
			samples = new int[2 * span + 1];
			Arrays.fill(samples, sample);
			threshold = 0;
			noiseLevel = 0;
		}
		int len = samples.length;
		samples[sampleCounter % len] = sample;
		int position = sampleCounter - span;
		int value = samples[(position + len) % len]
				- (samples[(position - span + len) % len] + sample) / 2;
		noiseLevel += (Math.abs(value) - noiseLevel) / (2 * halfRate);

		if (sampleCounter <= 4 * halfRate) {
			if (value / 2 > threshold)
				threshold = value / 2;
			return 0;
		}
		int previous = (historyIndex + historySize - 1) % historySize;
		if (state == 1) {
			// rounding the samples alone moves value by up to 2 on a straight line
			if (value > threshold && value > 4 * noiseLevel + 2
					&& position - positionHistory[previous] > halfRate / 2) {
				reset(value, 2);
				peakPosition = position;
			}
			return 0;
		}
		if (value > peakValue) {
			peakValue = value;
			peakPosition = position;
		}
		if (position - peakPosition < span)
			return 0;

		boolean first = amplitudeHistory[previous] == 0;
		positionHistory[historyIndex] = peakPosition;
		amplitudeHistory[historyIndex] = peakValue;
		intervalHistory[historyIndex] = first ? 0 : peakPosition - positionHistory[previous];
		historyIndex = (historyIndex + 1) % historySize;
		reset(0, 1);
		if (first) {
			heartRate = initialAverage;
		} else {
			if (historyCount < historySize)
				historyCount++;
			int count = Math.min(averageBeatCount, historyCount);
			historySum = 0;
			for (int i = 1; i <= count; i++)
				historySum += intervalHistory[(historyIndex + historySize - i) % historySize];
			heartRate = 60 * 2 * halfRate * count / historySum;
		}
		int sum = 0;
		int beats = 0;
		for (int amplitude : amplitudeHistory) {
			if (amplitude > 0) {
				sum += amplitude;
				beats++;
			}
		}
		threshold = sum / beats / 2;
		return 1;
	}
}
