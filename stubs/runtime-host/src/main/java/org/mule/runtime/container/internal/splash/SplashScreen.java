// Stand-in for the runtime host's boxed start-up banner: header, body and footer lines.
package org.mule.runtime.container.internal.splash;

import java.util.ArrayList;
import java.util.List;

public class SplashScreen {

  protected List<String> header = new ArrayList<>();
  protected List<String> body = new ArrayList<>();
  protected List<String> footer = new ArrayList<>();

  protected void addBody(String line) {
    body.add(line);
  }

  @Override
  public String toString() {
    List<String> lines = new ArrayList<>(header);
    lines.addAll(body);
    lines.addAll(footer);
    int width = lines.stream().mapToInt(String::length).max().orElse(0);
    StringBuilder box = new StringBuilder("\n").append("*".repeat(width + 4)).append("\n");
    for (String line : lines) {
      box.append("* ").append(line).append(" ".repeat(width - line.length())).append(" *\n");
    }
    return box.append("*".repeat(width + 4)).toString();
  }
}
