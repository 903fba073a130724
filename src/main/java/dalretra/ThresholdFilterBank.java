package dalretra;

/**
 * Twelve filters configured from a preset level and applied channel by
 * channel to a signal of 9-value frames.
 */
final class ThresholdFilterBank {
	
	SignalFilter[] filters = null;
	float[] presets = {27.0f, 30.0f, 35.0f, 75.0f, 100.0f, 150.0f};
	float level = presets[0];
	int[] output = null;
	
	private ThresholdFilterBank(SmoothControl parent) {}

	ThresholdFilterBank(SmoothControl parent, byte unused) {
		this(parent);
	}

	/**
	 * A levelValue of 0 selects 27. When the filters are first created, lookupFir runs only
	 * for a nonzero sampleRate. On later calls current is never 0, so lookupFir always runs, even
	 * for a sampleRate of 0.
	 */
	static void configure(ThresholdFilterBank bank, int sampleRate, int levelValue) {
		if (levelValue != 0)
			bank.level = (float) levelValue;
		else
			bank.level = bank.presets[0];
		float current = bank.level;
		if (bank.filters == null) {
			bank.filters = new SignalFilter[12];
			for (int i = 0; i < 12; i++) {
				bank.filters[i] = new SignalFilter();
				if (sampleRate != 0)
					bank.filters[i].lookupFir(current, sampleRate);
			}
			return;
		}
		for (int i = 0; i < 12; i++) {
			if (current != 0.0)
				bank.filters[i].lookupFir(current, sampleRate);
		}
	}

	/**
	 * configure must have run first. A null input returns the previous output, and values after
	 * the last full frame stay 0.
	 */
	static int[] filterFrames(ThresholdFilterBank bank, int[] input) {
		if (input != null) {
			int length = input.length;
			bank.output = new int[length];
			int frames = length / 9;
			for (int i = 0; i < frames; i++) {
				// the first and third channel use each other's filter
				bank.output[i * 9] = (int) bank.filters[2].iirfil(input[i * 9]);
				bank.output[i * 9 + 1] = (int) bank.filters[1].iirfil(input[i * 9 + 1]);
				bank.output[i * 9 + 2] = (int) bank.filters[0].iirfil(input[i * 9 + 2]);
				bank.output[i * 9 + 3] = (int) bank.filters[3].iirfil(input[i * 9 + 3]);
				bank.output[i * 9 + 4] = (int) bank.filters[4].iirfil(input[i * 9 + 4]);
				bank.output[i * 9 + 5] = (int) bank.filters[5].iirfil(input[i * 9 + 5]);
				bank.output[i * 9 + 6] = (int) bank.filters[6].iirfil(input[i * 9 + 6]);
				bank.output[i * 9 + 7] = (int) bank.filters[7].iirfil(input[i * 9 + 7]);
				bank.output[i * 9 + 8] = input[i * 9 + 8];
			}
		}
		return bank.output;
	}
	
}
