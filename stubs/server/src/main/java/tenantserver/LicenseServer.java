/*
 * Stand-in for the licence (auth-URL) server behind LicenseApi: OTP device registration and device
 * authentication. It always refuses, with the error body the client reads ({message, messageDetail});
 * nothing lets a device pass it.
 */
package tenantserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LicenseServer {
  private final HttpServer http;

  private LicenseServer(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", ex -> {
      ex.getRequestBody().readAllBytes();
      TenantServer.error(ex, 400, "registration_refused", "This device can't be registered: the licence server refused it.");
    });
  }

  /** Starts the stand-in on the given port (0 = a free one). */
  public static LicenseServer start(int port) throws IOException {
    LicenseServer server = new LicenseServer(port);
    server.http.start();
    return server;
  }

  public String url() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }
}
