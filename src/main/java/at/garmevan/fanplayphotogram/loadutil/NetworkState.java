/*
 * An immutable load state made of a status and an optional message. LOADED and LOADING are shared
 * instances, while each error call creates a new failed state with its message.
 */
package at.garmevan.fanplayphotogram.loadutil;

public class NetworkState {

    public static final NetworkState LOADED = new NetworkState(Status.SUCCESS, null);
    public static final NetworkState LOADING = new NetworkState(Status.RUNNING, null);

    public final Status status;
    public final String message;

    private NetworkState(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public static NetworkState error(String message) {
        return new NetworkState(Status.FAILED, message);
    }

    enum Status {
        RUNNING, SUCCESS, FAILED
    }

}
