package com.calvovia.mqbt.spec;

/**
 * The process attributes the check-up rules read. Strings are trimmed, and a null one becomes "".
 */
public class ProcessInfo {

	private String name;
	private int type;
	private String applicationId;
	private String environmentData;
	private String userData;

	public ProcessInfo(String name,
	                   int type,
	                   String applicationId,
	                   String environmentData,
	                   String userData) {
		this.name            = ChannelInfo.trim(name);
		this.type            = type;
		this.applicationId   = ChannelInfo.trim(applicationId);
		this.environmentData = ChannelInfo.trim(environmentData);
		this.userData        = ChannelInfo.trim(userData);
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the MQAT_ application type, e.g. 6 for UNIX, 9 or 11 for Windows
	 */
	public int getType() {
		return type;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getEnvironmentData() {
		return environmentData;
	}

	public String getUserData() {
		return userData;
	}
}
