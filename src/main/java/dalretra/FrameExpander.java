package dalretra;

/**
 * Expands a signal of 9-value frames into a signal of 13-value frames.
 * 
 * The second and third value of each frame are taken relative to an offset,
 * four further channels are derived from them, and the remaining values of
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
		int i1, i2, i3, i4, i5, i6, i7, a, b, c, d, e, f;
		for (int i = 0; i < len; i++) {
			a = input[i * 9];
			b = input[i * 9 + 1] - offset;
			c = input[i * 9 + 2] - offset;
			d = input[i * 9 + 3];
			e = input[i * 9 + 4];
			f = input[i * 9 + 5];
			i1 = b;
			i2 = c;
			// With b = 10 and c = 30 after the offset, i3 = 20, i4 = 10 - 30 = -20, i5 = 15 - 20 =
			// -5 and i6 = 25. The halves truncate toward zero.
			i3 = i2 - i1;
			i4 = (i3 / 2) - i2;
			i5 = (i2 / 2) - i3;
			i6 = (i2 + i3) / 2;
			i7 = input[i * 9 + 7];
			
			output[i * 13] = i1 + offset;
			output[i * 13 + 1] = i2 + offset;
			output[i * 13 + 2] = i3 + offset;
			output[i * 13 + 3] = i4 + offset;
			output[i * 13 + 4] = i5 + offset;
			output[i * 13 + 5] = i6 + offset;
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
