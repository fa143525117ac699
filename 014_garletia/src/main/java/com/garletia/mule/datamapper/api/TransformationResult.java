/*
 * Outcome of one transformation run: its status, a message, and a raw result list.
 */
package com.garletia.mule.datamapper.api;

import java.util.List;

public interface TransformationResult {

	Status getStatus();

	String getMessage();

	List getResult();

}
