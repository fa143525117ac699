/*
 * Returns its argument unchanged, including null.
 */
package test;

public class Echo {

  public String echo(String value) {
    return value;
  }
}
