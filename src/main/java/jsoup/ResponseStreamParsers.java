/*
 * Reading a StreamParser from a response always throws UnsupportedOperationException here.
 */
package jsoup;

import org.jsoup.Connection;
import org.jsoup.parser.StreamParser;

public abstract class ResponseStreamParsers {
  public static StreamParser getStreamParser(Connection.Response response) {
    throw new UnsupportedOperationException();
  }
}
