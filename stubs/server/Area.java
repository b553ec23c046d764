// Part of the stand-in for the app's REST server (see ApiServer): one group of endpoints.
package server;

public interface Area {
    /** Answers the request, or returns null when the path isn't this area's. */
    Reply handle(Request request) throws Exception;
}
