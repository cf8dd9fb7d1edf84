/*
 * Holds one channel's attributes, fixed when it is built. The constructor trims each string, and
 * the getters then return those values. Strings are never null after construction, and the numeric
 * fields are kept as given.
 */
package com.calvovia.mqbt.spec;

/**
 * The channel attributes the check-up rules read. Strings are trimmed, and a null one becomes "".
 */
public class ChannelInfo {

	private String name;
	private String transmissionQueue;
	private String mcaUser;
	private String securityExit;
	private int type;
	private int maxMessageLength;
	private String sslCipher;

	public ChannelInfo(String name,
	                   String transmissionQueue,
	                   String mcaUser,
	                   String securityExit,
	                   int type,
	                   int maxMessageLength,
	                   String sslCipher) {
		this.name              = trim(name);
		this.transmissionQueue = trim(transmissionQueue);
		this.mcaUser           = trim(mcaUser);
		this.securityExit      = trim(securityExit);
		this.type              = type;
		this.maxMessageLength  = maxMessageLength;
		this.sslCipher         = trim(sslCipher);
	}

	/**
	 * Package-private and shared with ProcessInfo so both trim the same way; for example " CH1 "
	 * becomes "CH1" and null becomes "", so a getter never returns null.
	 */
	static String trim(String s) {
		return (s == null) ? "" : s.trim();
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the MQCHT_ channel type, e.g. 7 for a server-connection channel
	 */
	public int getType() {
		return type;
	}

	public String getTransmissionQueue() {
		return transmissionQueue;
	}

	public int getMaxMessageLength() {
		return maxMessageLength;
	}

	public String getSecurityExit() {
		return securityExit;
	}

	public String getSslCipher() {
		return sslCipher;
	}

	public String getMcaUser() {
		return mcaUser;
	}
}
