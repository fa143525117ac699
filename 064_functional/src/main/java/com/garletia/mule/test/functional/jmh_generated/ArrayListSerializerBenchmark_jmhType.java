/*
 * Concrete class that adds no members and inherits all its state from the B3 superclass.
 */
package com.garletia.mule.test.functional.jmh_generated;

public class ArrayListSerializerBenchmark_jmhType extends ArrayListSerializerBenchmark_jmhType_B3 {

}
