/*
 * Exposes a static init flag that starts true and that nothing in this class changes.
 */
package nlk.dtservice;

/**
 * The discussion thread service's init status, which SendMailService needs too.
 */
public class DiscussionThreadService {
    private static boolean initStatus = true;

    public static boolean getInitStatus() {
        return initStatus;
    }
}
