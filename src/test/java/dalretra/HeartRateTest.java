/*
 * Feeds synthetic one-lead ECGs to HRDetect one sample at a time and checks the rates it reports.
 * ecg builds the signal around a list of R-wave times, and reports keeps each nonzero result.
 * HRDetectInit must first set the initial rate and the sample rate.
 */
package dalretra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeartRateTest {

	private BIECGDeviceInterface sdk;

	@Before
	public void setUp() {
		BIECGDeviceInterface.biInterface = null;
		sdk = BIECGDeviceInterface.getInterfaceObject(RuntimeEnvironment.getApplication());
	}

	private static double bump(double t, double center, double width) {
		return Math.exp(-(t - center) * (t - center) / (2 * width * width));
	}

	/**
	 * One lead at hz samples a second: a baseline of 5000, for each R peak time a small P and T
	 * wave and an R wave 40 ms wide and 400 units high, and noise of ±5.
	 */
	private static int[] ecg(int hz, List<Double> peaks, double seconds) {
		// The fixed seed makes the noise, nextInt(11) - 5 in the range -5..5, the same on every
		// run.
		Random noise = new Random(7);
		int[] samples = new int[(int) (seconds * hz)];
		for (int i = 0; i < samples.length; i++) {
			double t = (double) i / hz;
			double value = 5000 + noise.nextInt(11) - 5;
			for (double peak : peaks) {
				value += 30 * bump(t, peak - 0.16, 0.02) + 80 * bump(t, peak + 0.28, 0.04);
				// The R wave is a triangle 400 high that falls to 0 at 20 ms on either side of the
				// peak.
				value += 400 * Math.max(0, 1 - Math.abs(t - peak) / 0.02);
			}
			samples[i] = (int) Math.round(value);
		}
		return samples;
	}

	private static List<Double> peaks(double from, double to, double interval) {
		List<Double> peaks = new ArrayList<>();
		for (double t = from; t < to; t += interval)
			peaks.add(t);
		return peaks;
	}

	/** HRDetect's report on every confirmed beat. */
	private List<Integer> reports(int[] samples) {
		List<Integer> reports = new ArrayList<>();
		for (int sample : samples) {
			int rate = sdk.HRDetect(sample);
			if (rate > 0)
				reports.add(rate);
		}
		return reports;
	}

	@Test
	public void reportsSeventyFiveBeatsAMinuteAtBothRates() {
		for (int hz : new int[] {500, 250}) {
			sdk.HRDetectInit(75, hz);
			// Peaks 0.8 s apart give 60 / 0.8 = 75 beats a minute. The same SDK is reinitialized
			// for each sample rate.
			List<Double> peaks = peaks(0.3, 10, 0.8);
			List<Integer> reports = reports(ecg(hz, peaks, 10.2));
			// the R waves after the first two seconds: 2.7 s to 9.9 s
			assertEquals(10, reports.size());
			for (int rate : reports.subList(2, reports.size()))
				assertEquals(75, rate, 1);
		}
	}

	@Test
	public void firstBeatReportsTheInitialAverage() {
		sdk.HRDetectInit(72, 500);
		assertEquals(72, (int) reports(ecg(500, peaks(0.3, 5, 0.8), 5)).get(0));
	}

	@Test
	public void followsARateChangeAsFastAsItAverages() {
		List<Double> peaks = peaks(0.3, 6, 1.0);
		peaks.addAll(peaks(6.3, 14, 0.5));
		int[] samples = ecg(500, peaks, 14);
		sdk.HRDetectInit(60, 500);
		sdk.setAvgHRBeatNum(1);
		// beats at 2.3, 3.3, 4.3, 5.3 and 6.3 s, then the first half-second interval ends at 6.8 s
		List<Integer> single = reports(samples);
		assertEquals(60, single.get(4), 1);
		assertEquals(120, single.get(5), 1);

		// setUp gives a new SDK, so nothing carries over from the single-beat run.
		setUp();
		sdk.HRDetectInit(60, 500);
		List<Integer> averaged = reports(samples);
		// With eight beats averaged, report 5 mixes four 1 s intervals with one 0.5 s interval: 60
		// * 5 / 4.5 ≈ 66. Report 12 is the first whose last eight intervals are all 0.5 s, which
		// gives 120.
		assertTrue(averaged.get(5) < 110);
		assertEquals(120, averaged.get(5 + 8 - 1), 1);
	}

	@Test
	public void flatOrDriftingSignalHasNoBeats() {
		sdk.HRDetectInit(72, 500);
		for (int i = 0; i < 10000; i++)
			assertEquals(0, sdk.HRDetect(3000));
		sdk.HRDetectInit(72, 500);
		for (int i = 0; i < 10000; i++)
			assertEquals(0, sdk.HRDetect((int) Math.round(5000 + 300 * Math.sin(i / 600.0) + i / 20.0)));
	}
}
