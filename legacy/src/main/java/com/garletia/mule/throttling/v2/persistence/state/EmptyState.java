package com.garletia.mule.throttling.v2.persistence.state;

/**
 * {@link EmptyState} does not have any information. Normally used when
 * returning from a {@link com.garletia.mule.throttling.v2.persistence.reader.StateReader} implementation
 * and no saved state is found.  
 */
public class EmptyState extends State
{

    public EmptyState()
    {
        // All fields are null or zero, so hashCode and equals on this instance throw a
        // NullPointerException when they dereference identity.
        super(null, 0, null, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "EmptyState{}";
    }

}
