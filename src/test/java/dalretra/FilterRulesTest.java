/*
 * Tests the display filter banks directly with synthetic input at 500 samples a second. response
 * feeds a sine through a filter, and gain measures how much of its swing survives on channel 1.
 * The tests cover the 50 and 60 Hz power-line notches, the trend filter, smoothing that removes an
 * offset, a high-pass start on an offset, and clamping by 1/64 into 0..65535.
 */
package dalretra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.UnaryOperator;

import org.junit.Test;

/** The display filters behind SmoothControl, at 500 samples a second. */
public class FilterRulesTest {

	private static final int RATE = 500;
	private static final int AMPLITUDE = 1000;

	/**
	 * Feeds four seconds of a sine on every channel, 50 frames a call as a display would, and
	 * returns channel 1's mean and half its swing over the last second.
	 */
	private static double[] response(UnaryOperator<int[]> filter, double hz, int offset) {
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, sum = 0;
		for (int call = 0; call < 4 * RATE / 50; call++) {
			// Each frame holds nine values, with channels 0 to 7 set and the ninth left 0. Forty
			// calls of 50 frames make four seconds.
			int[] frames = new int[50 * 9];
			for (int i = 0; i < 50; i++) {
				double t = (call * 50 + i) / (double) RATE;
				for (int channel = 0; channel < 8; channel++)
					frames[i * 9 + channel] = offset + (int) Math.round(AMPLITUDE * Math.sin(2 * Math.PI * hz * t));
			}
			int[] out = filter.apply(frames);
			// Only calls 30 to 39 count, which are the last 500 samples, so sum / RATE is their
			// mean.
			if (call >= 3 * RATE / 50) {
				for (int i = 0; i < 50; i++) {
					min = Math.min(min, out[i * 9 + 1]);
					max = Math.max(max, out[i * 9 + 1]);
					sum += out[i * 9 + 1];
				}
			}
		}
		return new double[] {sum / RATE, (max - min) / 2};
	}

	private static double gain(UnaryOperator<int[]> filter, double hz) {
		return response(filter, hz, 0)[1] / AMPLITUDE;
	}

	private static UnaryOperator<int[]> powerLine(float hz) {
		FrequencyFilterBank bank = new FrequencyFilterBank(null, (byte) 0);
		FrequencyFilterBank.configure(bank, RATE, hz);
		// 50 Hz runs through filterFrames; any other frequency runs through filterFramesReal.
		return hz == 50 ? frames -> FrequencyFilterBank.filterFrames(bank, frames)
				: frames -> FrequencyFilterBank.filterFramesReal(bank, frames);
	}

	@Test
	public void powerLineFiltersRemoveTheirOwnFrequencyOnly() {
		assertTrue(gain(powerLine(50), 50) < 0.05);
		assertTrue(gain(powerLine(50), 60) > 0.8);
		assertTrue(gain(powerLine(50), 10) > 0.8);
		assertTrue(gain(powerLine(60), 60) < 0.05);
		assertTrue(gain(powerLine(60), 50) > 0.8);
		assertTrue(gain(powerLine(60), 10) > 0.8);
	}

	@Test
	public void trendFilterPassesLowAndDampsHighFrequencies() {
		ThresholdFilterBank bank = new ThresholdFilterBank(null, (byte) 0);
		ThresholdFilterBank.configure(bank, RATE, 35);
		assertTrue(gain(frames -> ThresholdFilterBank.filterFrames(bank, frames), 5) > 0.9);
		assertTrue(gain(frames -> ThresholdFilterBank.filterFrames(bank, frames), 100) < 0.1);
	}

	@Test
	public void smoothingRemovesTheOffsetAndPassesTheSignal() {
		SmoothFilterBank bank = new SmoothFilterBank(null);
		bank.setSmoothing(RATE, 0.5, 8, 0, 1, 1, 0);
		double[] out = response(frames -> bank.doAmpSmoothing(frames, frames.length), 5, 5000);
		assertEquals(0, out[0], 20);
		assertEquals(AMPLITUDE, out[1], 100);
	}

	@Test
	public void highPassStartsAtZeroOnAnOffset() {
		SmoothFilterBank bank = new SmoothFilterBank(null);
		bank.setSmoothing(RATE, 0.03, 0, 0, 1, 1, 0);
		int[] frames = new int[2 * 9];
		java.util.Arrays.fill(frames, 5000);
		int[] out = bank.doSmoothing(frames, frames.length);
		// The input is two frames of a constant 5000. Channel 1 of each frame, at indices 1 and
		// 10, must stay within 10 of 0 from the very first sample.
		assertEquals(0, out[1], 10);
		assertEquals(0, out[10], 10);
	}

	@Test
	public void clampingScalesByOneSixtyFourthIntoSixteenBits() {
		int[] frames = {0, 64, -64, 2097151, -2097152, 3000000, -3000000, 127, 42, 5};
		int[] out = ClampingExpander.clampFrames(new ClampingExpander(null, (byte) 0), frames);
		// Values are divided by 64 with the fraction dropped and then raised by 32768. So 127
		// gives 1, which becomes 32769, and 2097151 gives 32767, which becomes 65535; values
		// further out are clamped to 0 or 65535. The ninth value, 42, passes unchanged, and the
		// trailing 5, which belongs to no whole frame, comes back as 0.
		assertArrayEquals(new int[] {32768, 32769, 32767, 65535, 0, 65535, 0, 32769, 42, 0}, out);
	}
}
