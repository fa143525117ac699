package com.garletia.mule.runtime.gw.metrics.event;

import com.garletia.mule.runtime.gw.metrics.event.information.GatewayInformation;
import com.garletia.mule.runtime.gw.metrics.event.status.GatewayStatus;

/**
 * Event visitor
 *
 * @param <T> return type
 */
public interface EventVisitor<T> {

    /**
     * Visits deployed events
     *
     * @param event event to visit
     * @return T type
     */
    T visit(ApiDeployed event);

    /**
     * Visits undeployed events
     *
     * @param event event to visit
     * @return T type
     */
    T visit(ApiUndeployed event);

    /**
     * Visits information events
     *
     * @param event event to visit
     * @return T type
     */
    T visit(GatewayInformation event);

    /**
     * Visits status events
     *
     * @param event event to visit
     * @return T type
     */
    T visit(GatewayStatus event);

    /**
     * Visits policy applied events
     *
     * @param event event to visit
     * @return T type
     */
    T visit(PolicyApplied event);

    /**
     * Visits policy removed events
     *
     * @param event event to visit
     * @return T type
     */
    T visit(PolicyRemoved event);
}
