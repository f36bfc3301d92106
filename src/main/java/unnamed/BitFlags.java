package unnamed;

/**
 * Bits are only ever set by OR; no method clears a single bit, so reset() is the only way back to
 * zero.
 */
public final class BitFlags {

	public int flags = 0;
	public int spare;


	public BitFlags() {
		flags=0;
		spare = 0;
	}

	public final void reset() {flags=0;spare=0;}

	/**
	 * Only flags is tested; a nonzero spare still counts as empty.
	 */
	public final boolean isEmpty() {
	if (flags==0) return true;
	return false;
	}	

	public final void setFlag1() { flags |= (1); }
	/**
	 * The mask isolates one bit, so other set bits never change the result.
	 */
	public final boolean isFlag1() {
	int t= (flags&(1));
	if (t==(1))	return true;
	else return false;
	}

	public final void setFlag2() { flags |= (2); }
	public final boolean isFlag2() {
	int t= (flags&(2));
	if (t==(2))	return true;
	else return false;
	}

	public final void setFlag4() { flags |= (4); }
	public final boolean isFlag4() {
	int t= (flags&(4));
	if (t==(4))	return true;
	else return false;
	}

	public final void setFlag8() { flags |= (8); }
	public final void setFlag16() { flags |= (16); }
	public final void setFlag32() { flags |= (32); }

	public final void setFlag128() { flags |= (128); }
	public final boolean isFlag128() {
	int t= (flags&(128));
	if (t==(128))	return true;
	else return false;
	}

	public final void setFlag256() { flags |= (256); }
	public final void setFlag512() { flags |= (512); }
	public final void setFlag1024() { flags |= (1024); }
}
