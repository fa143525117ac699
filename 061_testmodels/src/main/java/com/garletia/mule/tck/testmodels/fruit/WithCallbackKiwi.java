/*
 * Kiwi variant that reacts to an event by checking the payload of the event's message.
 */
package com.garletia.mule.tck.testmodels.fruit;

import com.garletia.mule.compatibility.core.api.MuleEventContext;

import org.mule.tck.testmodels.fruit.FruitLover;
import org.mule.tck.testmodels.fruit.Kiwi;

public class WithCallbackKiwi extends Kiwi
{

    public void handle(MuleEventContext eventContext) throws Exception
    {
        Object payload = eventContext.getMessage().getPayload().getValue();
        // Bites only for a FruitLover payload; a null or any other payload leaves the kiwi
        // untouched.
        if (payload instanceof FruitLover)
        {
            this.bite();
        }
    }

}
