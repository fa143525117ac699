package com.garletia.mule.framework.integration.jmh_generated;

/** MuleFrameworkFactoryBenchmark_jmhType */
public class MuleFrameworkFactoryBenchmark_jmhType extends MuleFrameworkFactoryBenchmark_jmhType_B3
{

}
