package standin;

/**
 * Starts the stand-in servers that take the place of the outside world on this machine: the
 * store server (stores, Amazon's API, the maker's server, images) and the mail server. Their
 * host names are mapped to 127.0.0.1 by stubs/hosts. Started once per JVM, by the tests that
 * need them and by the README's start command.
 */
public final class StandIns {

    private static boolean started;

    private StandIns() {
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        StoreServer.start();
        MailServer.start();
        started = true;
    }
}
