package standin;

/** Stand-in store server: to be written. */
public final class StoreServer {

    private StoreServer() {
    }

    public static void start() {
    }
}
