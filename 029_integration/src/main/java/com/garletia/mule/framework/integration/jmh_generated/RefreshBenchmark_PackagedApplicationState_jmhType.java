package com.garletia.mule.framework.integration.jmh_generated;

/** RefreshBenchmark_PackagedApplicationState_jmhType */
public class RefreshBenchmark_PackagedApplicationState_jmhType extends RefreshBenchmark_PackagedApplicationState_jmhType_B3
{

}
