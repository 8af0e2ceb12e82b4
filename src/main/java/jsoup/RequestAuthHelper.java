/*
 * Both accessors for a request's RequestAuthenticator throw UnsupportedOperationException on every
 * call, so no authenticator can be set or read through them.
 */
package jsoup;

import org.jsoup.Connection;
import org.jsoup.helper.RequestAuthenticator;

public abstract class RequestAuthHelper {
  public static Connection.Request setAuthenticator(Connection.Request request, RequestAuthenticator authenticator) {
    throw new UnsupportedOperationException();
  }

  public static RequestAuthenticator getAuthenticator(Connection.Request request) {
    throw new UnsupportedOperationException();
  }
}
