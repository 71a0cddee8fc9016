/*
 * Turns a changing value into a remaining-time estimate in seconds. Progress is cut into ten 10%
 * bands, and the time is stored when the value leaves a band. The median gap between neighbouring
 * stored times is taken as the time per band.
 */
package com.ellavex.tasks;

import java.util.Collections;
import java.util.Vector;

/**
 * Estimates how long an operation will take by keeping track of the how fast some parameter is changing
 */
public final class ProgressEstimator {

	private long[] timestamps = new long[10];
	private long avgInterval;
	private long lastValue;

	final public int remainingTime(long value, long max)
	{

		int currInterval;
		double progress;

		int lastInterval;

		progress = value / (float) max;

		lastInterval = (int) (10f * (lastValue / (float)max));
		currInterval = (int) (10f * (value / (float)max));

		if(currInterval > lastInterval && lastInterval >= 0 && lastInterval < timestamps.length)
		{
			timestamps[lastInterval] = System.currentTimeMillis();

			long t = 0L;
			Vector<Long> times = new Vector<Long>();
			for(int i=1; i<timestamps.length; ++i)
			{
				if(timestamps[i] > 0 && timestamps[i-1] > 0)
				{
					times.add(timestamps[i] - timestamps[i-1]);
				}
			}

			if(times.size() > 0)
			{
				Collections.sort(times);
				if(times.size() > 1)
				{
					if(times.size() % 2 == 0) t = Math.round((times.get(times.size()/2) + times.get(times.size()/2 - 1)) / 2.0);
					else t = (times.get(times.size()/2));
				}
				else if(times.size() == 1)
				{
					t = (times.get(0));
				}


				// Ten bands of t milliseconds each give the whole run in seconds. For example, a
				// median gap of 6000 ms gives avgInterval 60, and at value/max 0.25 the result is
				// 45. Until two neighbouring crossings are stored, avgInterval and the result stay
				// 0.
				avgInterval = 10 * t / 1000;
			}

		}

		lastValue = value;

		return (int)(avgInterval - progress * avgInterval);
	}

}
