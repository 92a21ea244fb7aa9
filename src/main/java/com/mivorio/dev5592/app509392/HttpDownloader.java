/*
 * Static helpers for GET downloads: openConnection sends the request and rejects error statuses,
 * hasContentTypeIn checks the response's media type, and saveToFile streams the body to a file
 * while reporting progress through a ProgressCallback. The caller opens the connection first and
 * then passes it to saveToFile, which always disconnects it.
 */
package com.mivorio.dev5592.app509392;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

/**
 * Plain HTTP GET downloads for FileDownloader.
 */
public final class HttpDownloader {

  private HttpDownloader() {
  }

  /**
   * Told how a download goes. setTotalBytes comes first (0 when the server gives no length), then
   * getBufferSize, then reportProgress after each full buffer with the bytes written so far.
   * reportProgress returns true to stop the download.
   */
  public interface ProgressCallback {
    int getBufferSize();

    boolean reportProgress(long progress);

    void setTotalBytes(long totalBytes);
  }

  /**
   * Opens a GET request to spec and waits for the response. acceptHeader and headers may be null.
   * Redirects are followed. A response of 400 or above throws, with the status in the message,
   * for example "HTTP 404 Not Found".
   */
  public static HttpURLConnection openConnection(String spec, String acceptHeader, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
    URLConnection urlConnection = new URL(spec).openConnection();
    // Addresses with another scheme, such as file: or ftp:, give a connection that is not HTTP and
    // are refused here.
    if (!(urlConnection instanceof HttpURLConnection)) {
      throw new IOException("Not an HTTP address: " + spec);
    }
    HttpURLConnection connection = (HttpURLConnection) urlConnection;
    connection.setConnectTimeout(connectTimeout);
    connection.setReadTimeout(readTimeout);
    connection.setInstanceFollowRedirects(true);
    // The entries of headers are set after Accept, so an "Accept" key in headers replaces
    // acceptHeader.
    if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
    if (headers != null) {
      for (Map.Entry<String, String> header : headers.entrySet()) {
        connection.setRequestProperty(header.getKey(), header.getValue());
      }
    }
    // getResponseCode sends the request and blocks until the status line arrives or a timeout
    // fires.
    int code = connection.getResponseCode();
    if (code >= 400) {
      String message = connection.getResponseMessage();
      // The connection is closed before throwing, because the caller gets no connection back to
      // close.
      connection.disconnect();
      throw new IOException("HTTP " + code + (message != null ? " " + message : ""));
    }
    return connection;
  }

  /**
   * True when the response's content type, without its parameters, is one of mimeTypes (compared
   * without case). "text/html; charset=utf-8" matches "text/html".
   */
  public static boolean hasContentTypeIn(HttpURLConnection connection, Collection<String> mimeTypes) {
    String contentType = connection.getContentType();
    // A response with no Content-Type header matches nothing.
    if (contentType == null) return false;
    int semicolon = contentType.indexOf(';');
    if (semicolon >= 0) contentType = contentType.substring(0, semicolon);
    contentType = contentType.trim();
    for (String mimeType : mimeTypes) {
      // Null entries in mimeTypes are skipped rather than matched.
      if (mimeType != null && mimeType.equalsIgnoreCase(contentType)) return true;
    }
    return false;
  }

  /**
   * Writes the response body to file, creating or replacing it. When the callback stops the
   * download, or reading fails, the partly written file is deleted, so that a later download that
   * keeps existing files does not take it as complete.
   */
  public static void saveToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
    boolean complete = false;
    try {
      long total = connection.getContentLengthLong();
      // getContentLengthLong returns -1 when the length is unknown, and that is passed on as 0.
      callback.setTotalBytes(Math.max(total, 0));
      byte[] buffer = new byte[callback.getBufferSize()];
      long written = 0;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
        while (true) {
          // The buffer is filled before it is written, so progress is reported once a buffer.
          int filled = 0;
          int read = 0;
          // A read may return fewer bytes than asked, so this loop keeps reading until the buffer
          // is full or the stream ends; with a 4-byte buffer and a 10-byte body, progress is
          // reported at 4, 8 and 10.
          while (filled < buffer.length && (read = in.read(buffer, filled, buffer.length - filled)) != -1) {
            filled += read;
          }
          if (filled > 0) {
            out.write(buffer, 0, filled);
            written += filled;
            // Returning here skips complete = true, so the finally block deletes the file.
            if (callback.reportProgress(written)) return;
          }
          // read is -1 only when the stream has ended, and the part-filled buffer from that pass
          // has already been written above.
          if (read == -1) break;
        }
      }
      complete = true;
    } finally {
      connection.disconnect();
      if (!complete) file.delete();
    }
  }
}
