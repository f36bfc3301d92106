/*
 * Records a wall-clock start time and reports expiry once more than five minutes (300000 ms) have
 * passed; the public running flag is kept, but isExpired() never reads it.
 */
package unnamed;

/**
Timer that expires five minutes after being started,
using <code>System.currentTimeMillis()</code>.
*/
public final class ExpiringTimer {
	private long startTime = 0;
	public boolean running = false;

	/** Constructor.  Start flag cleared */
	public ExpiringTimer() {
		super();
		startTime = 0;
		running = false;
	}
	public final void reset() {
		this.startTime = 0;
		this.running = false;
	}
	public final void start() {
		this.startTime = System.currentTimeMillis();
		this.running = true;
	}
	public final void stop() {
		this.running = false;
	}
	public final boolean isExpired() {
		// Zero means reset or never started; stop() keeps startTime, so expiry is still reported
		// after a stop.
		if (startTime == 0) return false;
		boolean expired = false;
		long now = System.currentTimeMillis();
		long five_minutes = 1000 * 60 * 5;
		if (now > (startTime + five_minutes))
			expired = true;
		return expired;
	}
}
