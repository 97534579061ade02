/*
 * Predicate of ConnectionLimitPolicy over a load error's cause chain: is this cause an HTTP status
 * exception (media3's InvalidResponseCodeException)?
 */
package com.sellatro.dexoraplayer.player;

import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;

import unnamed.ValueFunction;

public final class LimitedStatusFilter implements ValueFunction {
    public static final LimitedStatusFilter INSTANCE = new LimitedStatusFilter();

    @Override
    public final Object invoke(Object o) {
        return o instanceof InvalidResponseCodeException;
    }
}
