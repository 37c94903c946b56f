package standin;

/** Stand-in mail server: to be written. */
public final class MailServer {

    private MailServer() {
    }

    public static void start() {
    }
}
