package dalretra;

final class ClampingExpander extends FrameExpander {
	
	int[] samples = null;
	
	private ClampingExpander(SmoothControl parent) {
		super(parent, (byte) 0);
	}

	ClampingExpander(SmoothControl parent, byte unused) {
		this(parent);
	}

	/**
	 * Scales the first eight values of every 9-value frame down by 64, moves them
	 * into the unsigned 16-bit range and clamps them to [0, 65535]; the ninth
	 * value of each frame is copied unchanged.
	 */
	static int[] clampFrames(ClampingExpander expander, int[] input) {
		int len = input.length / 9;
		// The array is sized to the whole input, so values after the last full frame stay 0.
		expander.samples = new int[input.length];
		for (int i = 0; i < len; i++) {
			for (int j = 0; j < 8; j++) {
				expander.samples[i * 9 + j] = clampSample(input[i * 9 + j]);
			}
			expander.samples[i * 9 + 8] = input[i * 9 + 8];
		}
		return expander.samples;
	}

	private static int clampSample(int value) {
		// The division truncates toward zero before the shift, so -2097152 gives 0 and 2097151
		// gives 65535. Values beyond that range are clamped.
		int shifted = value / 64 + 32768;
		if (shifted > 65535)
			return 65535;
		else if (shifted < 0)
			return 0;
		return shifted & 0xffff;
	}
	
}
