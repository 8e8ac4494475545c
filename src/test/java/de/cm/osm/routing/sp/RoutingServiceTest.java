/*
 * Starts the SOAP routing service on a free local port and posts sp requests to it by hand,
 * checking the raw XML answers for a found path and for an unknown target.
 */
package de.cm.osm.routing.sp;

import static org.junit.Assert.assertTrue;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.TestMap;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;

public class RoutingServiceTest {

    /**
     * Posts a hand-written SOAP envelope for the sp operation and returns the response body as
     * text, so the test matches on the XML itself.
     */
    private String sp(int port, int source, int target) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/RoutingService").openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        OutputStream os = con.getOutputStream();
        os.write(("<S:Envelope xmlns:S='http://schemas.xmlsoap.org/soap/envelope/'><S:Body>"
                + "<ns2:sp xmlns:ns2='http://sp.routing.osm.cm.de/'><source>" + source + "</source><target>" + target
                + "</target></ns2:sp></S:Body></S:Envelope>").getBytes());
        os.close();
        return new String(con.getInputStream().readAllBytes());
    }

    @Test
    public void answersShortestPathsOverSoap() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket closes again before the
        // service takes that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        RoutingService.startService(new Config(new String[] {"cmd=serve", "sp.service.domport=http://127.0.0.1:" + port,
                new File(TestMap.built(), "osm.2po").getPath()}));
        // node 1 to node 7: ways 101, 111, 105 and 104 backwards
        String answer = sp(port, 1, 3);
        assertTrue(answer, answer.contains("<return>1, 16, 7, 6</return>"));
        // The test map has no vertex 99, and the answer carries an empty return.
        answer = sp(port, 1, 99);
        assertTrue(answer, answer.contains("<return></return>"));
    }
}
