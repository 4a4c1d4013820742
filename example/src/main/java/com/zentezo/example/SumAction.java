package com.zentezo.example;

import com.zentezo.commons.commando.AbstractAction;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Registered by its path property: the sum of every value of "n".
 */
public class SumAction extends AbstractAction<Long> {
	@Override
	public Long execute(Map<String, Object> params) {
		Object n = params.get("n");
		Collection<?> values = n instanceof Collection ? (Collection<?>) n : Collections.singleton(n);
		long sum = 0;
		for (Object v : values) {
			sum += Long.parseLong(String.valueOf(v));
		}
		return sum;
	}
}
