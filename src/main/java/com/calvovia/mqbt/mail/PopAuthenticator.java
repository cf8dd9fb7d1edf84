package com.calvovia.mqbt.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * This is a helper class used for authenticating the POP3 session with username and password.
 */
class PopAuthenticator extends Authenticator {

	/**
	 * Credentials are read from the owner at call time, not copied here.
	 */
	final Pop3Receiver owner;

	PopAuthenticator(Pop3Receiver thisParent) {
		super();
		owner = thisParent;
	}

	public PasswordAuthentication getPasswordAuthentication() {
		String username = owner.username;
		String password = owner.password;

		return new PasswordAuthentication(username, password);
	}
}
