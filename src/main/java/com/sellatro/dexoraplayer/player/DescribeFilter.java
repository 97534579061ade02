/*
 * Predicate of PlayerPlugin.describe over an error's cause chain: is this cause an HTTP status
 * exception (media3's InvalidResponseCodeException)?
 */
package com.sellatro.dexoraplayer.player;

import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;

import unnamed.ValueFunction;

public final class DescribeFilter implements ValueFunction {
    public static final DescribeFilter INSTANCE = new DescribeFilter();

    @Override
    public final Object invoke(Object o) {
        return o instanceof InvalidResponseCodeException;
    }
}
