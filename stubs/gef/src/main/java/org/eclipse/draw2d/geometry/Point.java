// Stand-in for draw2d's Point: a position.
package org.eclipse.draw2d.geometry;

public class Point {
  public int x;
  public int y;

  public Point() {
  }

  public Point(int x, int y) {
    this.x = x;
    this.y = y;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Point && ((Point) o).x == x && ((Point) o).y == y;
  }

  @Override
  public int hashCode() {
    return x * 31 + y;
  }

  @Override
  public String toString() {
    return "Point(" + x + ", " + y + ")";
  }
}
