/*
 * Posts a table of names and scores to an HTTP address and overwrites the same arrays with the
 * table the server returns; a separate helper opens a URL through the platform. The request body
 * is an int row count followed by a UTF name and an int score for each row, and the response is
 * read in the same row layout. Any Exception closes the streams and returns false, while an Error
 * is rethrown after closing.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class ScoreClient {
  /**
   * Returns platformRequest's result, or false if it throws; in MIDP, true means the MIDlet must
   * exit before the request is served.
   */
  public static final boolean openUrl(String url) {
    boolean success = false;
    try {
      success = gameMIDlet.instance.platformRequest(url);
    } catch (Exception ignored) {
    }
    return success;
  }

  /**
   * Both arrays must be non-empty; the row count comes from names, so scores must be at least as
   * long.
   */
  public static final boolean postAndFetch(String[] names, int[] scores, String address, MIDlet midlet, Displayable out) {
    if (names.length < 1 || scores.length < 1) {
      return false;
    }
    int rowsNum = names.length;
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bo);
    try {
      dos.writeInt(rowsNum);
      for (int row = 0; row < rowsNum; row++) {
        dos.writeUTF(names[row]);
        dos.writeInt(scores[row]);
      }
      dos.close();
    } catch (IOException ignored) {}
    byte[] body = bo.toByteArray();
    HttpConnection hc = null;
    OutputStream os = null;
    DataInputStream is = null;
    try {
      hc = (HttpConnection) Connector.open(address, Connector.READ_WRITE, true);
      hc.setRequestMethod(HttpConnection.POST);
      hc.setRequestProperty("Connection", "close");
      hc.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
      hc.setRequestProperty("Accept-Language", "en");
      hc.setRequestProperty("Accept", "*/*");
      hc.setRequestProperty("Content-Language", "en-US");
      hc.setRequestProperty("Content-Length", Integer.toString(body.length));
      os = hc.openOutputStream();
      os.write(body);
      os.close();
      os = null;
      if ((is = hc.openDataInputStream()) != null) {
      	// Reads exactly as many rows as were sent; a short response ends in an exception and
      	// false, with the rows read before it already overwritten.
      	for (int row = 0; row < rowsNum; row++) {
      		names[row] = is.readUTF();
      		scores[row] = is.readInt();
      	}
        is.close();
        is = null;
      }
      hc.close();
    } catch (Exception err) {
      { if (is != null) {
            try {
            	is.close();
            } catch (Exception ignored) {}
        }
        if (os != null) {
            try {
            	os.close();
            } catch (Exception ignored) {}
        }
        if (hc != null) {
            try {
                hc.close();
            } catch (Exception ignored) {}
        }
      }
      return false;
    }
    catch (Error err) {
      if (is != null) {
        try {
          is.close();
        } catch (Exception ignored) {}
      }
      if (os != null) {
        try {
          os.close();
        } catch (Exception ignored) {}
      }
      if (hc != null) {
        try {
          hc.close();
        } catch (Exception ignored) {}
      }
      throw err;
    }
    if (is != null) {
      try {
        is.close();
      } catch (Exception ignored) {}
    }
    return true;
  }
}
