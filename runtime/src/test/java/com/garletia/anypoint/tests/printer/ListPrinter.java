package com.garletia.anypoint.tests.printer;

import java.util.List;

/**
 * Prints a list one element a line, numbered from 0, for failure messages.
 */
public class ListPrinter {

  private final List<?> list;

  private ListPrinter(List<?> list) {
    this.list = list;
  }

  public static ListPrinter printer(List<?> list) {
    return new ListPrinter(list);
  }

  public String print() {
    StringBuilder printed = new StringBuilder();
    for (int i = 0; i < list.size(); i++) {
      // Each element starts on a new line: an empty list prints "", and a list of a and b prints a
      // line "0: a" and a line "1: b".
      printed.append('\n').append(i).append(": ").append(list.get(i));
    }
    return printed.toString();
  }
}
