/*
 * Keeps one set of twelve SignalFilter instances that configure sets up and that filterFrames or
 * filterFramesReal then feed. Both filter methods send eight values of each 9-value frame to eight
 * of the filters and copy the ninth value. configure must run first, because both methods index
 * filters without a null check. Each call with non-null input replaces the shared output array.
 */
package dalretra;

/**
 * Twelve filters configured for a level of 50 or 60 and applied channel by
 * channel to a signal of 9-value frames.
 */
final class FrequencyFilterBank {
	
	
	/**
	 * Created on the first configure call and reused after that, so later calls reconfigure the
	 * same instances.
	 */
	SignalFilter[] filters = null;
	float[] levels = {50.0f, 60.0f};
	float level = levels[0];
	int[] output = null;
	
	private FrequencyFilterBank(SmoothControl parent) {}

	FrequencyFilterBank(SmoothControl parent, byte unused) {
		this(parent);
	}

	/**
	 * A levelValue of 0 selects 50. Any other value is stored, but only exactly 50 or 60
	 * configures the filters, so a value such as 55 leaves them unconfigured.
	 */
	static void configure(FrequencyFilterBank bank, int sampleRate, float levelValue) {
		if (levelValue != 0.0F)
			bank.level = levelValue;
		else
			bank.level = bank.levels[0];
		float current = bank.level;
		if (bank.filters == null) {
			bank.filters = new SignalFilter[12];
			for (int i = 0; i < 12; i++) {
				bank.filters[i] = new SignalFilter();
				if (current == 50.0F)
					bank.filters[i].initMedian(sampleRate, current);
				else if (current == 60.0F)
					bank.filters[i].lu2(sampleRate, current);
			}
			return;
		}
		for (int i = 0; i < 12; i++) {
			// With the default levels array, current is never 0, since a levelValue of 0 is
			// replaced by 50.
			if (current != 0.0F) {
				if (current == 50.0F)
					bank.filters[i].initMedian(sampleRate, current);
				else if (current == 60.0F)
					bank.filters[i].lu2(sampleRate, current);
			}
		}
	}

	static int[] filterFrames(FrequencyFilterBank bank, int[] input) {
		if (input != null) {
			// Only whole frames are filtered. For an input of 20 values, two frames are processed
			// and the last two output values stay 0.
			int frames = input.length / 9;
			bank.output = new int[input.length];
			for (int i = 0; i < frames; i++) {
				// the first and third channel use each other's filter
				bank.output[i * 9] = bank.filters[2].medfil(input[i * 9]);
				bank.output[i * 9 + 1] = bank.filters[1].medfil(input[i * 9 + 1]);
				bank.output[i * 9 + 2] = bank.filters[0].medfil(input[i * 9 + 2]);
				bank.output[i * 9 + 3] = bank.filters[3].medfil(input[i * 9 + 3]);
				bank.output[i * 9 + 4] = bank.filters[4].medfil(input[i * 9 + 4]);
				bank.output[i * 9 + 5] = bank.filters[5].medfil(input[i * 9 + 5]);
				bank.output[i * 9 + 6] = bank.filters[6].medfil(input[i * 9 + 6]);
				bank.output[i * 9 + 7] = bank.filters[7].medfil(input[i * 9 + 7]);
				bank.output[i * 9 + 8] = input[i * 9 + 8];
			}
		}
		// A null input returns the output of the previous call, or null if none has run.
		return bank.output;
	}

	/**
	 * This has the same channel mapping, sizing and null handling as filterFrames, but it goes
	 * through iirCascade.
	 */
	static int[] filterFramesReal(FrequencyFilterBank bank, int[] input) {
		if (input != null) {
			int frames = input.length / 9;
			bank.output = new int[input.length];
			for (int i = 0; i < frames; i++) {
				// the first and third channel use each other's filter
				bank.output[i * 9] = (int) bank.filters[2].iirCascade(input[i * 9]);
				bank.output[i * 9 + 1] = (int) bank.filters[1].iirCascade(input[i * 9 + 1]);
				bank.output[i * 9 + 2] = (int) bank.filters[0].iirCascade(input[i * 9 + 2]);
				bank.output[i * 9 + 3] = (int) bank.filters[3].iirCascade(input[i * 9 + 3]);
				bank.output[i * 9 + 4] = (int) bank.filters[4].iirCascade(input[i * 9 + 4]);
				bank.output[i * 9 + 5] = (int) bank.filters[5].iirCascade(input[i * 9 + 5]);
				bank.output[i * 9 + 6] = (int) bank.filters[6].iirCascade(input[i * 9 + 6]);
				bank.output[i * 9 + 7] = (int) bank.filters[7].iirCascade(input[i * 9 + 7]);
				bank.output[i * 9 + 8] = input[i * 9 + 8];
			}
		}
		return bank.output;
	}
	
}
