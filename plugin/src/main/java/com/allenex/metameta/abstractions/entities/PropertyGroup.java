package com.allenex.metameta.abstractions.entities;

import java.util.List;

/**
 * The values of one property over a group.
 */
public class PropertyGroup {

	private final List<Double> values;

	public PropertyGroup(List<Double> values) {
		this.values = values;
	}

	/**
	 * "sum" adds the values up; the result holds a Double.
	 */
	public ResultEntity aggregate(String aggregation) {
		double sum = 0;
		for (Double value : values) {
			sum += value;
		}
		return new ResultEntity(sum);
	}
}
