/*
 * Builds twelve SignalFilter instances on the first setSmoothing call and reconfigures the same
 * instances on later calls, each with g2 followed by setup2 or initMCALC. The three processing
 * methods then run eight values per frame through filters 0 to 7 in channel order. doSmoothing
 * uses iir2 and doAmpSmoothing uses calcmean. doSmoothingFrom8 uses iir2 while widening 8-value
 * frames to 9-value frames. setSmoothing must come first, since the processing methods index
 * filters without a null check. Each call with non-null data replaces the shared output array.
 */
package dalretra;

final class SmoothFilterBank {
	
	private SignalFilter[] filters = null;
	/**
	 * The first entry, 0.03, is the default and the value that a level of 0 maps to.
	 */
	private double[] smoothingLevels = { 0.03, 0.05, 0.25, 0.33, 0.5 };
	private double smoothingLevel = smoothingLevels[0];	// default
	private int[] output = null;
	
	public SmoothFilterBank(SmoothControl parent) {
	
	}
	
	/**
	 * A level of 0 selects 0.03. The twelve filters are created only on the first call, and later
	 * calls reconfigure the same instances. A nonzero level up to 0.1 selects setup2, negative
	 * levels included. Larger levels select initMCALC.
	 */
	protected final void setSmoothing(int sampleRate, double level, int gateEnable, double gateThreshold, int gateDelay, int gateLength, float gateCutoff) {
		if( level != 0.0)
			smoothingLevel = level;
		else
			smoothingLevel = smoothingLevels[0];
		// the filters are configured with the level reduced to float precision
		float smoothing = (float) smoothingLevel;
		
		// Both branches of gateEnable run the same steps, and gateEnable reaches the filters only
		// through g2.
		if (gateEnable != 0) {
			int i = 0;
			if (filters == null) {
				filters = new SignalFilter[12];
				for (i = 0; i < 12; i++) {
					filters[i] = new SignalFilter();
					// g2 runs before setup2 or initMCALC for every filter, on the first call and
					// on each later one.
					filters[i].g2(gateEnable, gateThreshold, gateDelay, gateLength,
							gateCutoff);
					// A level of exactly 0.1 becomes a float slightly above the double 0.1, so it
					// takes the initMCALC branch.
					if (smoothing != 0.0F && smoothing <= 0.1)
						filters[i].setup2(sampleRate, smoothing);
					else
						filters[i].initMCALC(sampleRate, smoothing);
				}
			} else {
				for (i = 0; i < 12; i++) {
					filters[i].g2(gateEnable, gateThreshold, gateDelay, gateLength,
							gateCutoff);
					if (smoothing != 0.0F && smoothing <= 0.1)
						filters[i].setup2(sampleRate, smoothing);
					else {
						filters[i].initMCALC(sampleRate, smoothing);
					}
				}
			}
		} else {
			int i = 0;
			if (filters == null) {
				filters = new SignalFilter[12];
				for (i = 0; i < 12; i++) {
					filters[i] = new SignalFilter();
					filters[i].g2(gateEnable, gateThreshold, gateDelay, gateLength,
							gateCutoff);
					if (smoothing != 0.0F && smoothing <= 0.1)
						filters[i].setup2(sampleRate, smoothing);
					else
						filters[i].initMCALC(sampleRate, smoothing);
				}
			} else {
				for (i = 0; i < 12; i++) {
					filters[i].g2(gateEnable, gateThreshold, gateDelay, gateLength,
							gateCutoff);
					if (smoothing != 0.0F && smoothing <= 0.1)
						filters[i].setup2(sampleRate, smoothing);
					else
						filters[i].initMCALC(sampleRate, smoothing);
				}
			}
		}
	}

	/**
	 * intDataLength, not intData.length, sets the size. With intDataLength 18, two frames are
	 * filtered and output has 18 values. A value above intData.length throws
	 * ArrayIndexOutOfBoundsException, and values past the last whole frame stay 0.
	 */
	protected final int[] doSmoothing(int[] intData, int intDataLength) {
		if (intData != null) {
			output = new int[intDataLength];
			int i = 0;
			for (i = 0; i < (intDataLength / 9); i++) {
				output[(i * 9) + 0] = (int)filters[0].iir2(intData[(i * 9) + 0]); 												
				output[(i * 9) + 1] = (int)filters[1].iir2(intData[(i * 9) + 1]);									
				output[(i * 9) + 2] = (int)filters[2].iir2(intData[(i * 9) + 2]); 												
				output[(i * 9) + 3] = (int)filters[3].iir2(intData[(i * 9) + 3]);									
				output[(i * 9) + 4] = (int)filters[4].iir2(intData[(i * 9) + 4]); 												
				output[(i * 9) + 5] = (int)filters[5].iir2(intData[(i * 9) + 5]);
				output[(i * 9) + 6] = (int)filters[6].iir2(intData[(i * 9) + 6]); 
				output[(i * 9) + 7] = (int)filters[7].iir2(intData[(i * 9) + 7]);
				// the last value of each frame is passed through
				output[(i * 9) + 8] = intData[(i * 9) + 8];							
			}
		}
		// A null intData returns the output of the previous call, or null if none has run.
		return output;
	}

	/**
	 * Same sizing, frame layout and null handling as doSmoothing, with calcmean in place of iir2.
	 */
	protected final int[] doAmpSmoothing(int[] intData, int intDataLength) {
		if (intData != null) {
			output = new int[intDataLength];
			int i = 0;
			for (i = 0; i < (intDataLength / 9); i++) {
				output[(i * 9) + 0] = (int)filters[0].calcmean(intData[(i * 9) + 0]); 												
				output[(i * 9) + 1] = (int)filters[1].calcmean(intData[(i * 9) + 1]);									
				output[(i * 9) + 2] = (int)filters[2].calcmean(intData[(i * 9) + 2]); 												
				output[(i * 9) + 3] = (int)filters[3].calcmean(intData[(i * 9) + 3]);									
				output[(i * 9) + 4] = (int)filters[4].calcmean(intData[(i * 9) + 4]); 												
				output[(i * 9) + 5] = (int)filters[5].calcmean(intData[(i * 9) + 5]);
				output[(i * 9) + 6] = (int)filters[6].calcmean(intData[(i * 9) + 6]); 
				output[(i * 9) + 7] = (int)filters[7].calcmean(intData[(i * 9) + 7]);
				// the last value of each frame is passed through
				output[(i * 9) + 8] = intData[(i * 9) + 8];							
			}
		}
		return output;
	}

	protected final int[] doSmoothingFrom8(int[] intData, int intDataLength) {
		if (intData != null) {
			// A partial input frame is dropped. With intDataLength 20, len is 2, output has 18
			// values and the last four inputs are not read.
			int len = intDataLength / 8;	// number of 8-value input frames
			output = new int[len * 9];
			for (int i = 0; i < len; i++) {
				// i << 3 equals i * 8, so frame 2 reads inputs 16 to 23 and writes outputs 18 to
				// 26.
				output[(i * 9) + 0] = (int)filters[0].iir2(intData[i << 3]); 							
				output[(i * 9) + 1] = (int)filters[1].iir2(intData[(i << 3) + 1]);									
				output[(i * 9) + 2] = (int)filters[2].iir2(intData[(i << 3) + 2]); 																			
				output[(i * 9) + 3] = (int)filters[3].iir2(intData[(i << 3) + 3]);									
				output[(i * 9) + 4] = (int)filters[4].iir2(intData[(i << 3) + 4]); 												
				output[(i * 9) + 5] = (int)filters[5].iir2(intData[(i << 3) + 5]);
				output[(i * 9) + 6] = (int)filters[6].iir2(intData[(i << 3) + 6]); 
				output[(i * 9) + 7] = (int)filters[7].iir2(intData[(i << 3) + 7]);
				// the added ninth value of each frame is zero
				output[(i * 9) + 8] = 0;
			}
		}
		return output;
	}
}
