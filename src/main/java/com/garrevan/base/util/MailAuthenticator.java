/*
 * Supplies the stored user name and password to JavaMail when an SMTP server asks for
 * authentication.
 */
package com.garrevan.base.util;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/** 
 * 用户身份验证器,
 * 由于需要发邮件身份验证
 * 继承Authenticator,用于传递用户名密码. 
 */ 
public class MailAuthenticator extends Authenticator { 
	String username = null; 
	String password = null; 

	/** 
	 * 采用系统默认的用户身份. 
	 */ 
	public MailAuthenticator() { 
	} 

	/** 
	 * 
	 * @param username 
	 *            邮件发送者用户名. 
	 * @param password 
	 *            邮件发送者密码. 
	 */ 
	public MailAuthenticator(String username, String password) { 
		this.username = username; 
		this.password = password; 
	} 

	/** 
	 * 连接smtp服务器发送邮件时提供用户名和密码. 
	 */ 
	@Override
	protected PasswordAuthentication getPasswordAuthentication() { 
		// With the no-argument constructor, both values stay null.
		return new PasswordAuthentication(username, password); 
	} 
}
