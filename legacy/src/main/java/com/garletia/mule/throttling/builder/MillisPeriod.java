/*
 * A period whose length is a fixed number of milliseconds given at construction; the value is
 * neither checked nor changed.
 */
package com.garletia.mule.throttling.builder;

import com.garletia.mule.throttling.algorithm.api.Period;

public class MillisPeriod implements Period {

    private static final long serialVersionUID = 1938845794423875635L;

    private long millis;
    
    public MillisPeriod(long millis) {
		this.millis = millis;
	}

	@Override
    public long getDurationTimeInMillis() {
        return millis;
    }

}
