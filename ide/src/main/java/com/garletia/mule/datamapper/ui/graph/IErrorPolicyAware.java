/*
 * Adds an error policy and a maximum error count to the reading settings of a format. It also
 * defines the property keys, labels and tooltips for both settings, and the tooltip explains how
 * strict, controlled and lenient parsing differ.
 */
package com.garletia.mule.datamapper.ui.graph;

public interface IErrorPolicyAware {

	public static final String ERROR_POLICY_PROP = "dataPolicy";
	public static final String MAX_ERROR_COUNT_PROP = "maxErrorCount";

	public static final String ERROR_POLICY_LABEL = "Error Policy";
	public static final String ERROR_POLICY_TOOLTIP = "STRICT: This error policy is set by default. It means that data parsing stops if a record field with an incorrect value or format is read. Next processing is aborted.\n\n" +
			"CONTROLLED: This error policy means that every error is logged, but incorrect records are skipped and data parsing continues. You can set a max count of records to be skipped. \n\n" +
			"LENIENT: This error policy means that incorrect records are only skipped and data parsing continues.";
	public static final String MAX_ERROR_COUNT_LABEL = "Max error count";
	/**
	 * As the tooltip states, zero means no limit, and the count applies only under the controlled
	 * policy.
	 */
	public static final String MAX_ERROR_COUNT_TOOLTIP = "Max error count to be skipped in Controlled Error Policy. To unlimited count set it to 0(zero)";

	public void setErrorPolicy(ErrorPolicy errorPolicy);

	public ErrorPolicy getErrorPolicy();

	public void setMaxErrorCount(int maxErrorCount);

	public int getMaxErrorCount();
	

}
