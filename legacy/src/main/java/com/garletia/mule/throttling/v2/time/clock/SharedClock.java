/*
 * Declares access to a Clock and a callback that receives an Identity.
 */
package com.garletia.mule.throttling.v2.time.clock;

import com.garletia.mule.throttling.v2.identity.Identity;

public interface SharedClock
{
    Clock clock();

    void identified(final Identity identity);
}
