package fi.iki.elonen;

import android.content.Context;

/**
 * NanoHTTPD bound to the loopback address, handing serving exceptions to a listener.
 */
public class NanoHttp extends NanoHTTPD {

    public interface NanoHTTPDListener {
        void onException(Exception ex);
    }

    private final NanoHTTPDListener listener;

    public NanoHttp(int port, Context context, NanoHTTPDListener listener) {
        super("127.0.0.1", port);
        this.listener = listener;
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            return super.serve(session);
        } catch (Exception e) {
            listener.onException(e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "SERVER INTERNAL ERROR");
        }
    }
}
