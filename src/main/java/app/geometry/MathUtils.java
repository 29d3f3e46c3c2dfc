/*
 * Float geometry helpers: the distance between two points, the distance from a point to the
 * farthest corner of a width-by-height rectangle anchored at the origin, and linear interpolation.
 */
package app.geometry;

public final class MathUtils
{
  public static float distance(float x1, float y1, float x2, float y2)
  {
    return (float)Math.hypot((x2 - x1), (y2 - y1));
  }

  /**
   * On a tie between corners a later one in the checked order is returned, which has the same
   * distance.
   */
  public static float maxDistanceFromCorner(float x, float y, float width, float height)
  {
    float corner1 = distance(x, y, 0.0F, 0.0F);
    float corner2 = distance(x, y, width, 0.0F);
    float corner3 = distance(x, y, width, height);
    float corner4 = distance(x, y, 0.0F, height);
    float maxDistance = corner1;
    
    if (corner1 > corner2 && corner1 > corner3 && corner1 > corner4)
      maxDistance = corner1;
    else if (corner2 > corner3 && corner2 > corner4)
      maxDistance = corner2;
    else if (corner3 > corner4)
      maxDistance = corner3;
    else
      maxDistance = corner4;
    
    return maxDistance;
  }

  public static float lerp(float a, float b, float percentage)
  {
    // percentage 0 gives a and 1 gives b; e.g. lerp(10, 20, 0.25) is 0.25 times 20 plus 0.75 times
    // 10, which is 12.5.
    return (percentage * b) + ((1.0F - percentage) * a);
  }
}
