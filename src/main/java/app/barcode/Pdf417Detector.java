/*
 * Locates PDF417 start and stop patterns in a binarized image and returns a list holding at most
 * one eight-slot array of corner points. detect asks detectSymbolRows for points and, if none come
 * back, retries on a 180-degree rotated copy of the matrix. detectSymbolRows searches for the
 * start pattern from the top-left, then for the stop pattern beginning at the start pattern's
 * top-right point. findCandidatePoints samples every fifth row with scanPattern, backs up to the
 * first matching row, then follows the pattern downward while both of its ends stay within five
 * pixels. patternVariance scores how closely pixel runs fit a pattern's module widths.
 */
package app.barcode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

public final class Pdf417Detector
{
  /**
   * Slots that receive the start pattern's four points: its left end on the top row goes to 0 and
   * its right end to 4, then the bottom-row left end to 1 and right end to 5.
   */
  private static final int[] TOP_ROW_INDEXES = { 0, 4, 1, 5 };
  /**
   * Slots for the stop pattern's points, in the same order: top-row left end to 6, right end to 2,
   * bottom-row left end to 7, right end to 3.
   */
  private static final int[] BOTTOM_ROW_INDEXES = { 6, 2, 7, 3 };
  /**
   * Relative widths of the start pattern's alternating bar and space runs, beginning with a bar;
   * they sum to 17 modules.
   */
  private static final int[] START_PATTERN = { 8, 1, 1, 1, 1, 1, 1, 3 };
  /**
   * Stop-pattern run widths in the same form; they sum to 18 modules.
   */
  private static final int[] STOP_PATTERN = { 7, 1, 1, 3, 1, 1, 1, 2, 1 };

  private static List detectSymbolRows(BitMatrix matrix)
  {
    ArrayList rows = new ArrayList();
    
    // An empty matrix yields an empty list, which makes detect try the rotated copy.
    if (matrix.getHeight() > 0)
    {
      ResultPoint[] points = new ResultPoint[8];
      int height = matrix.getHeight(), width = matrix.getWidth();
      ResultPoint[] result = findCandidatePoints(matrix, height, width, 0, 0, START_PATTERN);
      
      for (int i = 0; i < 4; ++i)
        points[TOP_ROW_INDEXES[i]] = result[i];
      
      // The stop-pattern search starts at the start pattern's top-right point, or at the origin
      // when no start pattern was found.
      int startY = 0, startX = 0;
      
      if (points[4] != null)
      {
        startX = (int)points[4].getX();
        startY = (int)points[4].getY();
      }
      
      result = findCandidatePoints(matrix, height, width, startY, startX, STOP_PATTERN);

      for (int i = 0; i < 4; ++i)
        points[BOTTOM_ROW_INDEXES[i]] = result[i];
      
      // The array is kept when either the start's top-left or the stop's bottom-right corner was
      // found, so other slots may still be null.
      if (points[0] != null || points[3] != null)
        rows.add(points);
    }
    
    return rows;
  }

  public static DetectorResult detect(BinaryBitmap image) throws NotFoundException
  {
    BitMatrix blackMatrix = image.getBlackMatrix();
    List points = detectSymbolRows(blackMatrix);
    
    if (points.isEmpty())
    {
      // The rotation works on a clone, so the bitmap's own matrix stays unrotated; the returned
      // matrix is the one the points refer to, even when the second search also finds nothing.
      blackMatrix = blackMatrix.clone();
      blackMatrix.rotate180();
      points = detectSymbolRows(blackMatrix);
    }

    return new DetectorResult(blackMatrix, points);
  }

  /**
   * Scans row startY from startX up to endX and returns the matching pattern's first and last x,
   * or null; counters is scratch space holding alternating bar and space run lengths, and when
   * every slot is full and the fit fails, the window slides right by one bar-space pair.
   */
  private static int[] scanPattern(BitMatrix matrix, int startX, int startY, int endX, int[] pattern, int[] counters)
  {
    Arrays.fill(counters, 0, counters.length, 0);
    int skip = 0;
    
    // let the pattern begin up to three pixels further left
    while (matrix.get(startX, startY) && startX > 0)
    {
      if (skip++ >= 3)
        break;
      
      startX--;
    }
    
    int patternLength = pattern.length;
    boolean isBlack = false;
    int index = 0, oldPatternStart = startX;

    for (; startX < endX; ++startX)
      if (matrix.get(startX, startY) ^ isBlack)
        counters[index] += 1;
      else if (index == (patternLength - 1))
      {
        // A variance under 0.42 accepts the window; oldPatternStart is the x of its first pixel
        // and startX the first pixel past it.
        if (patternVariance(counters, pattern) < 0.42F)
          return new int[] { oldPatternStart, startX };
        
        // Example: with start-pattern counters 8,1,1,1,1,1,1,3 the start moves right by 9 pixels,
        // and the counters shift two places left so the window again begins on a bar.
        oldPatternStart += counters[0] + counters[1];
        int patternLengthMinusOne = patternLength - 1;
        System.arraycopy(counters, 2, counters, 0, patternLengthMinusOne - 1);
        counters[patternLengthMinusOne - 1] = 0;
        counters[patternLengthMinusOne] = 0;
        // Two slots were freed, so the current pixel opens a new run in the second-to-last slot
        // and the last slot stays empty.
        --index;
        counters[index] = 1;
        isBlack ^= true;
      }
      else
      {
        ++index;
        counters[index] = 1;
        isBlack ^= true;
      }
    
    // Reaching endX before all runs were seen means no match; with every run present, the last run
    // may end at the row's end, so the reported end is endX minus one.
    if (index != (patternLength - 1))
      return null;
    
    return patternVariance(counters, pattern) < 0.42F ? new int[] { oldPatternStart, startX - 1 } : null;
  }

  /**
   * Finds the pattern's first matching row by sampling every fifth row from startY, then its last
   * row by following it down, and returns top-left, top-right, bottom-left and bottom-right
   * points, all null when the two rows are fewer than ten apart.
   */
  private static ResultPoint[] findCandidatePoints(BitMatrix matrix, int height, int width, int startY, int startX, int[] pattern)
  {
    ResultPoint[] points = new ResultPoint[4];
    int[] counters = new int[pattern.length];
    boolean valid = false;
    int i = startY;

    for (; i < height; i += 5)
    {
      int[] result = scanPattern(matrix, startX, i, width, pattern, counters);
      
      if (result != null)
      {
        // walk upwards to the first row that still holds the pattern
        while (i > 0)
        {
          --i;
          int[] previousRowResult = scanPattern(matrix, startX, i, width, pattern, counters);
          
          if (previousRowResult == null)
          {
            // The row above failed, so step back to the last row that matched.
            i++;
            break;
          }
          
          result = previousRowResult;
        }
        
        points[0] = new ResultPoint(result[0], i);
        points[1] = new ResultPoint(result[1], i);
        valid = true;
        
        break;
      }
    }
    
    int stopRow = i + 1;
    
    if (valid)
    {
      int[] result = { (int)points[0].getX(), (int)points[1].getX() };
      int skippedRowCount = 0;
      
      while (stopRow < height)
      {
        // Each later row is scanned from the last accepted start x, and a row counts only when
        // both ends moved by less than five pixels.
        int[] nextRowResult = scanPattern(matrix, result[0], stopRow, width, pattern, counters);
        
        if (nextRowResult != null && (Math.abs(result[0] - nextRowResult[0]) < 5 && Math.abs((result[1] - nextRowResult[1])) < 5))
        {
          skippedRowCount = 0;
          result = nextRowResult;
        }
        else
        {
          // Up to 26 consecutive misses are bridged; the 27th ends the search.
          if (skippedRowCount > 25)
            break;
          
          skippedRowCount++;
        }
        
        stopRow++;
      }
      
      // Backs up over the trailing misses plus one so stopRow lands on the last matching row; e.g.
      // a match at row 40 followed by 26 misses breaks at row 67, and 67 minus 27 is 40.
      stopRow -= (skippedRowCount + 1);
      points[2] = new ResultPoint(result[0], stopRow);
      points[3] = new ResultPoint(result[1], stopRow);
    }
    
    // When nothing was found, stopRow is i + 1, so this also clears the points of a failed search.
    if (stopRow - i < 10)
      for (i = 0; i < 4; ++i)
        points[i] = null;
    
    return points;
  }

  /**
   * Returns the mean per-pixel deviation of counters from pattern scaled to the same total width,
   * or infinity when the runs total fewer pixels than the pattern has modules or any single run
   * strays by more than 0.8 of a module; e.g. counters 16,2,2,2,2,2,2,6 against the start pattern
   * give a 2-pixel module and variance 0.
   */
  private static float patternVariance(int[] counters, int[] pattern)
  {
    int length = counters.length;
    int total = 0, patternTotal = 0;

    for (int i = 0; i < length; ++i)
    {
      total += counters[i];
      patternTotal += pattern[i];
    }
    
    if (total < patternTotal)
      return Float.POSITIVE_INFINITY;
    
    float unitBarWidth = (float)total / patternTotal;
    float maxIndividualVariance = 0.8F * unitBarWidth;
    float totalVariance = 0.0F;

    for (int i = 0; i < length; ++i)
    {
      float counter = counters[i];
      float scaledPattern = pattern[i] * unitBarWidth;
      float variance;
      
      if (counter > scaledPattern)
        variance = counter - scaledPattern;
      else
        variance = scaledPattern - counter;
      
      if (variance > maxIndividualVariance)
        return Float.POSITIVE_INFINITY;
      
      totalVariance += variance;
    }
    
    return totalVariance / total;
  }
}
