/*
 * Packs status conditions into one int: each setter ORs in its own power-of-two mask and each
 * is-method tests only that bit, so setting one condition never clears another. reset() zeroes
 * both fields, and isEmpty() ignores spare.
 */
package unnamed;

public final class BitFlags {

	public int flags = 0;
	public int spare;


	public BitFlags() {
		flags=0;
		spare = 0;
	}

	public final void reset() {flags=0;spare=0;}

	public final boolean isEmpty() {
	if (flags==0) return true;
	return false;
	}	

	public final void setPoorAccuracy() { flags |= (1); }
	public final boolean isPoorAccuracy() {
	// Masking isolates the single bit, e.g. flags 3 masked with 1 gives t 1, so this returns true
	// although the Slow bit is also set.
	int t= (flags&(1));
	if (t==(1))	return true;
	else return false;
	}

	public final void setSlow() { flags |= (2); }
	public final boolean isSlow() {
	int t= (flags&(2));
	if (t==(2))	return true;
	else return false;
	}

	public final void setNoBearing() { flags |= (4); }
	public final boolean isNoBearing() {
	int t= (flags&(4));
	if (t==(4))	return true;
	else return false;
	}

	public final void setOneBearing() { flags |= (8); }
	public final void setBearingsDiffer() { flags |= (16); }
	public final void setStaleBearing() { flags |= (32); }

	public final void setNoFix() { flags |= (128); }
	public final boolean isNoFix() {
	int t= (flags&(128));
	if (t==(128))	return true;
	else return false;
	}

	public final void setStationary() { flags |= (256); }
	public final void setAnalysisError() { flags |= (512); }
	public final void setSampleAdded() { flags |= (1024); }
}
