/*
 * Wraps one MailMessage as a sendEmail request; AdminServiceHelper.sendEmail casts the request
 * back to this class to read it.
 */
package nlk.adminservice;

import nlk.dtservice.sendmail.MailMessage;

import us.ihmc.admintool.common.AdminServiceRequest;

/**
 * The "sendEmail" request: the mail to send.
 */
public class SendEmailRequest extends AdminServiceRequest {
    private MailMessage _message;

    public SendEmailRequest(MailMessage message) {
        super("sendEmail", "AdminService");
        _message = message;
    }

    public MailMessage getMailMessage() {
        return _message;
    }
}
