/*
 * Pairs the bit matrix a PDF417 search ran on with the list of corner-point arrays found in it,
 * both fixed at construction.
 */
package app.barcode;

import java.util.List;

import com.google.zxing.common.BitMatrix;

public final class DetectorResult
{
  private final BitMatrix bits;
  private final List points;

  public DetectorResult(BitMatrix bits, List points)
  {
    this.bits = bits;
    this.points = points;
  }

  public final BitMatrix getBits()
  {
    return this.bits;
  }

  public final List getPoints()
  {
    return this.points;
  }
}
