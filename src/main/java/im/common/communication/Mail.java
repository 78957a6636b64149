/*
 * Builds a mail and sends it over SMTP unless a trap is set, in which case the trap keeps it. The
 * static trap field is read and written under the Mail class lock, while each trap's list has its
 * own lock. trap replaces any trap already set, and releaseTrap clears the field only if that trap
 * is still the current one.
 */
package im.common.communication;

import im.common.ProgramError;
import im.common.logs.Log;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * A mail, built as Mail.from(a).to(b).subject(s).body(html).sendHtml(). It goes over SMTP to the
 * host and port in the system properties mail.smtp.host and mail.smtp.port (localhost:25 by
 * default); a failure is logged, not thrown.
 */
public class Mail
{
	/**
	 * While set, mails are kept here instead of being sent.
	 */
	public static class MailTrap
	{
		private final List<Mail> _mails = new ArrayList<Mail>();

		private MailTrap()
		{
		}

		public synchronized int count()
		{
			return _mails.size();
		}

		public synchronized Mail first()
		{
			if(_mails.isEmpty())
				throw ProgramError.withMessage("No mail was trapped");
			return _mails.get(0);
		}

		/**
		 * Mails are sent again after this.
		 */
		public void releaseTrap()
		{
			// Takes the Mail class lock, the same one trap and sendHtml use for the field.
			synchronized(Mail.class)
			{
				// An older trap released after a newer one was set leaves the newer one in place.
				if(_trap == this)
					_trap = null;
			}
		}

		private synchronized void keep(Mail mail)
		{
			_mails.add(mail);
		}
	}

	@Nullable
	private static MailTrap _trap;

	public static Mail from(String sender)
	{
		return new Mail(sender);
	}

	public static synchronized MailTrap trap()
	{
		MailTrap trap = new MailTrap();
		// Replaces any earlier trap, and every mail sent from then on goes to this one.
		_trap = trap;
		return trap;
	}

	/**
	 * Null until to is called.
	 */
	@Nullable
	public String target;
	private final String _sender;
	private String _subject = "";
	private String _body = "";

	private Mail(String sender)
	{
		_sender = sender;
	}

	public Mail to(@Nullable String address)
	{
		target = address;
		return this;
	}

	public Mail subject(String subject)
	{
		_subject = subject;
		return this;
	}

	public Mail body(String html)
	{
		_body = html;
		return this;
	}

	public void sendHtml()
	{
		@Nullable MailTrap trap;
		synchronized(Mail.class)
		{
			// Read under the lock and used outside it, so keeping a mail does not hold the class
			// lock.
			trap = _trap;
		}
		if(trap != null)
		{
			trap.keep(this);
			return;
		}
		try
		{
			// The session takes the SMTP settings from the system properties at each send.
			MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
			message.setFrom(new InternetAddress(_sender));
			// Parses the target as a comma-separated address list; any exception from building or
			// sending the message is caught below.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(target));
			message.setSubject(_subject, "utf-8");
			message.setContent(_body, "text/html; charset=utf-8");
			Transport.send(message);
		}
		catch(Exception theException)
		{
			// Logged with the subject and target and not rethrown, so the caller does not learn
			// the mail was lost.
			Log.error(theException, "Unable to send the mail \"" + _subject + "\" to " + target);
		}
	}
}
