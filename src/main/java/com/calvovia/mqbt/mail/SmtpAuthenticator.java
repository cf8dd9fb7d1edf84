package com.calvovia.mqbt.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * This is a helper class used for authenticating the SMTP session with username and password.
 */
class SmtpAuthenticator extends Authenticator {
	/**
	 * Credentials are read from the sender at call time, not copied here.
	 */
	final SmtpSender owner;

	SmtpAuthenticator(SmtpSender sender) {
		super();
		owner = sender;
	}

	public PasswordAuthentication getPasswordAuthentication() {
		String username = owner.username;
		String password = owner.password;

		return new PasswordAuthentication(username, password);
	}
}
