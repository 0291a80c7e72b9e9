/*
 * Runs one delivery on a pool thread. A failure is only printed to standard error, so neither the
 * pool thread nor the requester sees it.
 */
package nlk.dtservice.sendmail;

/**
 * Sends one message with the service's SendMail, on a pool thread.
 */
public class SendMailTask implements Runnable {
    private SendMailService _service;
    private MailMessage _message;

    public SendMailTask(SendMailService service, MailMessage message) {
        _service = service;
        _message = message;
    }

    public void run() {
        try {
            _service.getSendMail().send(_message);
        } catch (Exception e) {
            System.err.println("[SENDMAIL] Error: sending to " + _message.getTo() + " failed: " + e);
        }
    }
}
