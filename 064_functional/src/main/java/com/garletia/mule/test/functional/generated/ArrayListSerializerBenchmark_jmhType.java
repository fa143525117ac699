package com.garletia.mule.test.functional.generated;

/**
* This class is a facade generated from the most specific {@code *_jmhType} class in the inheritance chain.
*/
@SuppressWarnings({"RedundantModifier", "RedundantStringConstructorCall", "UnusedAssignment", "CanBeFinal", "ConstantConditions", "UnusedDeclaration", "UnusedDeclaration", "FieldCanBeLocal", "UnusedDeclaration"})
public class ArrayListSerializerBenchmark_jmhType extends ArrayListSerializerBenchmark_jmhType_B3 {
}
