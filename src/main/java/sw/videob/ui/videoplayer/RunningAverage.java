package sw.videob.ui.videoplayer;

import java.util.HashSet;
import java.util.Set;

/**
 * Used to calculate running average.
 */
final class RunningAverage {
	/** Values that have been added so far. */
	private Set<Double> values = new HashSet<Double>();
	/** Current average. */
	private double average = 0;
	/** Current number of values. */
	private int count = 0;

	/**
	 * Gets the average.
	 *
	 * @return The average.
	 */
	public double getAverage() {
		return average;
	}

	/**
	 * Adds a value to calculate the new average.
	 *
	 * @param obs
	 *            The value to be added to the average calculation.
	 */
	public void add(double obs) {
		values.add(obs);
		// Incremental mean: an average of 4 over 2 values plus 7 gives (4 * 2 + 7) / 3 = 5.
		average = ((average * count) + obs) / (count + 1);
		count++;
	}
}
