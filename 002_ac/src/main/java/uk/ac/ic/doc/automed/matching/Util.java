package uk.ac.ic.doc.automed.matching;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Statistics over the values of elements, and the random choice of one.
 */
public class Util {

	private static final Random random = new Random();

	/**
	 * A random number from 0 to n-1
	 */
	public static int random(int n) {
		return random.nextInt(n);
	}

	/**
	 * The values that are numbers, as numbers
	 */
	public static double[] getNumbers(String[] values) {
		List<Double> numbers = new ArrayList<Double>();
		for (String v : values) {
			try {
				numbers.add(Double.valueOf(v));
			} catch (NumberFormatException e) {
			}
		}
		return numbers.stream().mapToDouble(Double::doubleValue).toArray();
	}

	public static double getAverage(double[] values) {
		return Arrays.stream(values).average().orElse(0);
	}

	/**
	 * The median: the middle value, or the mean of the two middle ones
	 */
	public static double getMedian(double[] values) {
		double[] sorted = values.clone();
		Arrays.sort(sorted);
		int n = sorted.length;
		return n == 0 ? 0 : n % 2 == 1 ? sorted[n / 2] : (sorted[n / 2 - 1] + sorted[n / 2]) / 2;
	}

	public static double getStandardDeviation(double[] values, double average) {
		double sum = 0;
		for (double v : values)
			sum += (v - average) * (v - average);
		return values.length == 0 ? 0 : Math.sqrt(sum / values.length);
	}

	public static double getMaximum(double[] values) {
		return Arrays.stream(values).max().orElse(0);
	}

	public static double getMinimum(double[] values) {
		return Arrays.stream(values).min().orElse(0);
	}

	/**
	 * The average number of times the character occurs in a value
	 */
	public static double getAverageAppearances(String[] values, char c) {
		double count = 0;
		for (String v : values)
			count += v.chars().filter(ch -> ch == c).count();
		return values.length == 0 ? 0 : count / values.length;
	}
}
