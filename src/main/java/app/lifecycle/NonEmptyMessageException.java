/*
 * Checked exception whose public constructor rejects a null or empty detail message; the
 * deprecated protected constructor skips that check.
 */
package app.lifecycle;

import com.google.android.gms.common.internal.Preconditions;

public class NonEmptyMessageException extends Exception {

  @Deprecated
  protected NonEmptyMessageException() {
    super();
  }

  public NonEmptyMessageException(final String message) {
    super(Preconditions.checkNotEmpty(message, "Detail message must not be empty"));
  }
}
