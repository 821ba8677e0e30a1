/*
 * Plain holder for an exhausted flag and a millisecond delay.
 */
package unnamed;

public final class RetryState {
    
    public boolean exhausted;
    public long delayMillis;
}
