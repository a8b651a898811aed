// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.utils.email;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends one HTML mail over SMTP (javax.mail) with attachments. The sender address is the SMTP user; AUTH is used
 * only when the password is not empty, STARTTLS only when enabled.
 */
public class EmailUtilities {
	private final String _host;
	private final int _port;
	private final String _from;
	private final String _password;
	private List<String> _to = new ArrayList<String>();
	private List<String> _cc = new ArrayList<String>();
	private String _subject = "";
	private String _message = "";
	private List<String> _attachments = new ArrayList<String>();
	private String _priority = "3";
	private boolean _tls = false;

	public EmailUtilities(String host, int port, String from, String password) {
		_host = host;
		_port = port;
		_from = from;
		_password = password;
	}

	private static List<String> addresses(String[] list) {
		List<String> result = new ArrayList<String>();
		if (list != null)
			for (String a : list)
				if (a != null && !a.trim().isEmpty())
					result.add(a.trim());
		return result;
	}

	public EmailUtilities setTo(String[] to) {
		_to = addresses(to);
		return this;
	}

	public EmailUtilities setCc(String[] cc) {
		_cc = addresses(cc);
		return this;
	}

	public EmailUtilities setSubject(String subject) {
		_subject = subject;
		return this;
	}

	public EmailUtilities setMessage(String message) {
		_message = message;
		return this;
	}

	public EmailUtilities addAttachments(String[] files) {
		if (files != null)
			for (String f : files)
				_attachments.add(f);
		return this;
	}

	public EmailUtilities setPriorityHigh() {
		_priority = "1";
		return this;
	}

	public EmailUtilities setPriorityMedium() {
		_priority = "3";
		return this;
	}

	public EmailUtilities setPriorityLow() {
		_priority = "5";
		return this;
	}

	public EmailUtilities enableTLS() {
		_tls = true;
		return this;
	}

	public EmailUtilities disableTLS() {
		_tls = false;
		return this;
	}

	public void Send() throws MessagingException {
		Properties props = new Properties();
		props.put("mail.smtp.host", _host);
		props.put("mail.smtp.port", String.valueOf(_port));
		props.put("mail.smtp.starttls.enable", String.valueOf(_tls));
		boolean auth = _password != null && !_password.isEmpty();
		props.put("mail.smtp.auth", String.valueOf(auth));
		Session session = auth ? Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(_from, _password);
			}
		}) : Session.getInstance(props);

		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(_from));
		for (String a : _to)
			msg.addRecipient(Message.RecipientType.TO, new InternetAddress(a));
		for (String a : _cc)
			msg.addRecipient(Message.RecipientType.CC, new InternetAddress(a));
		msg.setSubject(_subject, "UTF-8");
		msg.setSentDate(new Date());
		msg.setHeader("X-Priority", _priority);

		MimeMultipart body = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setContent(_message == null ? "" : _message, "text/html; charset=UTF-8");
		body.addBodyPart(text);
		for (String path : _attachments) {
			File file = new File(path);
			if (!file.isFile())
				throw new IllegalArgumentException("Attachment " + path + " is not a file!");
			MimeBodyPart part = new MimeBodyPart();
			part.setDataHandler(new DataHandler(new FileDataSource(file)));
			part.setFileName(file.getName());
			body.addBodyPart(part);
		}
		msg.setContent(body);
		Transport.send(msg);
	}
}
