package com.obvario.audiojack;

/**
 * Holds the state of the card in the slot and the reader's fixed limits that the ATR is read
 * against.
 */
final class CardStateMachine {

	/** The protocols that the reader supports, as PROTOCOL_T0 and PROTOCOL_T1 bits. */
	private final int protocols;
	private int state;
	/** The clock that the reader gives the card, in kHz. */
	private final int clock;
	/** The highest data rate that the reader takes, in bps. */
	private final int maxDataRate;
	/** The largest information field size that the reader takes. */
	private final int maxIfsd;

	/**
	 * @param protocols the protocols that the reader supports
	 * @param state the card state to start with
	 * @param defaultClock the clock that the reader gives the card, in kHz
	 * @param maxClock the highest clock, in kHz (the reader's clock does not change)
	 * @param dataRate the default data rate, in bps: the default clock divided by 372
	 * @param maxDataRate the highest data rate, in bps
	 * @param maxIfsd the largest information field size
	 */
	public CardStateMachine(int protocols, int state, int defaultClock, int maxClock, int dataRate,
			int maxDataRate, int maxIfsd) {
		this.protocols = protocols;
		this.state = state;
		this.clock = defaultClock;
		this.maxDataRate = maxDataRate;
		this.maxIfsd = maxIfsd;
	}

	public final int getState() {
		return state;
	}

	public final void setState(int state) {
		this.state = state;
	}

	public final int getProtocols() {
		return protocols;
	}

	public final int getClock() {
		return clock;
	}

	public final int getMaxDataRate() {
		return maxDataRate;
	}

	public final int getMaxIfsd() {
		return maxIfsd;
	}
}
