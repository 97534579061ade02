/*
 * Adapts ConnectionLimitPolicy.causeOf to ValueFunction, casting its argument to Throwable.
 */
package com.sellatro.dexoraplayer.player;

import unnamed.ValueFunction;

public final class ConnectionLimitErrorMapper implements ValueFunction {
    @Override
    public final Object invoke(Object o) {
        return PlayerPlugin.ConnectionLimitPolicy.causeOf((Throwable) o);
    }
}
