/*
 * Orders changes by kind: unmodified, revert, added, removed, reorder, update, then any other type
 * last.
 */
package com.garletia.mule.runtime.gw.policies.service.detection.change;

import java.util.Comparator;

public class ChangeTypeComparator implements Comparator<ChangeType>
{

    @Override
    public int compare(ChangeType o1, ChangeType o2)
    {
        // Ranks run from 0 to 6, so the subtraction cannot overflow. PolicyRevert against
        // PolicyUpdate gives 1 - 5 = -4, which puts the revert first.
        return orderOf(o1) - orderOf(o2);
    }

    private int orderOf(ChangeType changeType)
    {
        if (changeType instanceof PolicyUnmodified)
        {
            return 0;
        }
        if (changeType instanceof PolicyRevert)
        {
            return 1;
        }
        if (changeType instanceof PolicyAdded)
        {
            return 2;
        }
        if (changeType instanceof PolicyRemoved)
        {
            return 3;
        }
        if (changeType instanceof PolicyReorder)
        {
            return 4;
        }
        if (changeType instanceof PolicyUpdate)
        {
            return 5;
        }

        return 6;
    }
}
