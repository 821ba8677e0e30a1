/*
 * Immutable value holding a nonzero status code and a wait time in milliseconds; equals, hashCode
 * and toString handle the status through EnumHelpers.
 */
package unnamed;

public final class BackendResponse {

  /** Response status, stored as an int code; 0 is not allowed. */
  public final int status;

  public final long nextRequestWaitMillis;

  public BackendResponse(int status, long nextRequestWaitMillis) {
    if (status == 0) {
      NullChecks.reportNull("Null status");
      // A zero status is rejected; throw null raises a NullPointerException if reportNull returns.
      throw null;
    }
    this.status = status;
    this.nextRequestWaitMillis = nextRequestWaitMillis;
  }

  @Override
  public final boolean equals(Object o) {
    if (o != this) {
      if (o instanceof BackendResponse) {
        BackendResponse other = (BackendResponse) o;
        if (EnumHelpers.statusEquals(status, other.status) && nextRequestWaitMillis == other.nextRequestWaitMillis) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  @Override
  public final int hashCode() {
    int h = (EnumHelpers.statusHashCode(status) ^ 0xf4243) * 1000003;
    long wait = this.nextRequestWaitMillis;
    // The long is folded by XOR of its halves, e.g. wait 0x1_00000002 gives 1 ^ 0x100000002,
    // truncated to 3.
    return (int) (wait >>> 32 ^ wait) ^ h;
  }

  @Override
  public final String toString() {
    return "BackendResponse{status=" + EnumHelpers.statusName(status) + ", nextRequestWaitMillis=" + nextRequestWaitMillis + "}";
  }
}
