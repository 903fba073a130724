package dalretra;

/**
 * Expands a signal of 9-value frames into a signal of 13-value frames.
 * 
 * The second and third value of each frame are leads I and II, taken relative
 * to an offset; leads III, aVR, aVL and aVF are derived from them, and the remaining values of
 * the frame are carried over into the new layout.
 */
class FrameExpander {
	
	private int[] output = null;
	
	private FrameExpander(SmoothControl parent) {

	}

	FrameExpander(SmoothControl parent, byte unused) {
		this(parent);
	}

	FrameExpander(SmoothControl parent, char unused) {
		this(parent);
	}
	
	/**
	 * @param input
	 * - a signal in the domain of 9-value frames
	 * @param offset
	 * - subtracted from the two source channels before deriving and added back to every derived channel
	 * @return a formatted signal in the domain of 13-value frames
	 */
	public final int[] expandFrame(int[] input, int offset) {
		// Values after the last full frame are dropped, so 20 input values give 2 frames and 26
		// output values.
		int len = input.length / 9;	// len is number of frames
		output = new int[len * 13];
		int leadI, leadII, leadIII, aVR, aVL, aVF, i7, a, d, e, f;
		for (int i = 0; i < len; i++) {
			a = input[i * 9];
			leadI = input[i * 9 + 1] - offset;
			leadII = input[i * 9 + 2] - offset;
			d = input[i * 9 + 3];
			e = input[i * 9 + 4];
			f = input[i * 9 + 5];
			// With leadI = 10 and leadII = 30 after the offset, leadIII = 20, aVR = 10 - 30 = -20,
			// aVL = 15 - 20 = -5 and aVF = 25. The halves truncate toward zero.
			leadIII = leadII - leadI;
			aVR = (leadIII / 2) - leadII;
			aVL = (leadII / 2) - leadIII;
			aVF = (leadII + leadIII) / 2;
			i7 = input[i * 9 + 7];
			
			output[i * 13] = leadI + offset;
			output[i * 13 + 1] = leadII + offset;
			output[i * 13 + 2] = leadIII + offset;
			output[i * 13 + 3] = aVR + offset;
			output[i * 13 + 4] = aVL + offset;
			output[i * 13 + 5] = aVF + offset;
			// The copied channels never had the offset subtracted, so they keep their input values
			// unchanged.
			output[i * 13 + 6] = i7;
			output[i * 13 + 7] = d;
			output[i * 13 + 8] = e;
			output[i * 13 + 9] = f;
			output[i * 13 + 10] = input[i * 9 + 6];
			output[i * 13 + 11] = a;
			output[i * 13 + 12] = input[i * 9 + 8];
		}
		return output;
	}
}
