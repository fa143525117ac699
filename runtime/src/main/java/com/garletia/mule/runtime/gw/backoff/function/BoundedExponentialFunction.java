/*
 * Computes a delay as multiplier times base raised to an exponent, then passes the result through
 * a dispersant function. The exponent is the input clamped into the range minExponent to
 * maxExponent, so the curve stops rising once the input passes maxExponent. equals and hashCode
 * cover all five fields, including the dispersant, so two instances match only when their
 * dispersants are equal as well.
 */
package com.garletia.mule.runtime.gw.backoff.function;

import java.util.function.Function;

public class BoundedExponentialFunction implements Function<Integer, Double>
{

    private final double base;
    private final double multiplier;
    private final int minExponent;
    private final int maxExponent;
    private final Function<Double, Double> dispersant;

    public BoundedExponentialFunction(double base, int minExponent, int maxExponent, double multiplier)
    {
        // With the identity dispersant the computed value is returned unchanged.
        this(base, minExponent, maxExponent, multiplier, Function.identity());
    }

    public BoundedExponentialFunction(double base, int minExponent, int maxExponent, double multiplier, Function<Double, Double> dispersant)
    {
        this.base = base;
        this.multiplier = multiplier;
        this.minExponent = minExponent;
        this.maxExponent = maxExponent;
        this.dispersant = dispersant;
    }

    @Override
    public Double apply(Integer x)
    {
        // Clamping example with min 0 and max 5: input 7 uses exponent 5 and input -1 uses
        // exponent 0. A null input fails with a NullPointerException when it is unboxed.
        final int exponent = Math.max(Math.min(x, maxExponent), minExponent);
        // Example with base 2.5 and multiplier 14: input 2 gives 14 * 6.25 = 87.5 and input 0
        // gives 14, both before the dispersant is applied.
        return dispersant.apply(multiplier * Math.pow(base, exponent));
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        BoundedExponentialFunction that = (BoundedExponentialFunction) o;

        if (Double.compare(that.base, base) != 0)
        {
            return false;
        }
        if (Double.compare(that.multiplier, multiplier) != 0)
        {
            return false;
        }
        if (minExponent != that.minExponent)
        {
            return false;
        }
        if (maxExponent != that.maxExponent)
        {
            return false;
        }
        return dispersant.equals(that.dispersant);
    }

    @Override
    public int hashCode()
    {
        int result;
        long temp;
        // Doubles are folded by XOR-ing the high and low halves of their bit patterns, which
        // matches the Double.compare checks used in equals.
        temp = Double.doubleToLongBits(base);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(multiplier);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + minExponent;
        result = 31 * result + maxExponent;
        result = 31 * result + dispersant.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        return "BoundedExponentialFunction{" +
                "base=" + base +
                ", multiplier=" + multiplier +
                ", minExponent=" + minExponent +
                ", maxExponent=" + maxExponent +
                ", dispersant=" + dispersant +
                '}';
    }

}
