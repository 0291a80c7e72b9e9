/*
 * An immutable plain-text mail: sender, recipient, subject and body. It is Serializable so it can
 * travel inside a ServiceRequest or a SendEmailRequest. No field is checked, so any of them may be
 * null.
 */
package nlk.dtservice.sendmail;

import java.io.Serializable;

/**
 * A plain text mail.
 */
public class MailMessage implements Serializable {
    private String _from;
    private String _to;
    private String _subject;
    private String _text;

    public MailMessage(String from, String to, String subject, String text) {
        _from = from;
        _to = to;
        _subject = subject;
        _text = text;
    }

    public String getFrom() {
        return _from;
    }

    public String getTo() {
        return _to;
    }

    public String getSubject() {
        return _subject;
    }

    public String getText() {
        return _text;
    }
}
