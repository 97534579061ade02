/*
 * Adapts ConnectionLimitPolicy.causeOf to IntToValueFunction, casting its argument to Throwable.
 */
package com.sellatro.dexoraplayer.player;

import unnamed.IntToValueFunction;

public final class ConnectionLimitErrorMapper implements IntToValueFunction {
    @Override
    public final Object invoke(Object o) {
        return PlayerPlugin.ConnectionLimitPolicy.causeOf((Throwable) o);
    }
}
