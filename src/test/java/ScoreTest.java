/*
 * Starts the score server on a free port and checks that postAndFetch overwrites the arrays it is
 * given with the top four of all scores sent so far, and returns false once nothing listens.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ScoreTest {

    @Test
    public void theOnlineTableMergesWhatIsSent() throws Exception {
        Phone.start();
        // Binding to port 0 gets a free port from the system; closing the socket leaves that port
        // for the server.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        HttpServer server = ScoreServer.start(port);
        try {
            String address = "http://localhost:" + port + "/scores";
            String[] names = { "ANA", "BO", "CY", "DI" };
            int[] scores = { 500, 300, 200, 100 };
            assertTrue(ScoreClient.postAndFetch(names, scores, address, Phone.midlet, Phone.screen));
            assertArrayEquals(new String[] { "ANA", "BO", "CY", "DI" }, names);
            String[] second = { "ACE", "BEAT", "CLAP", "DRUM" };
            int[] secondScores = { 400, 350, 200, 100 };
            assertTrue(ScoreClient.postAndFetch(second, secondScores, address, Phone.midlet, Phone.screen));
            // The merge keeps the four best of both posts: ANA 500 and BO 300 from the first post,
            // with ACE 400 and BEAT 350 from the second.
            assertArrayEquals(new String[] { "ANA", "ACE", "BEAT", "BO" }, second);
            assertArrayEquals(new int[] { 500, 400, 350, 300 }, secondScores);
        } finally {
            server.stop(0);
        }
        // With the server stopped, the same address fails, and the call returns false rather than
        // throwing.
        assertFalse("nothing listens", ScoreClient.postAndFetch(new String[] { "X" }, new int[] { 1 },
                "http://localhost:" + port + "/scores", Phone.midlet, Phone.screen));
    }
}
