// Stand-in for the vendor's auth platform that unlocks RYUGCUpload's options. It is a licence
// check, so this stand-in answers every request with a refusal. Start it with
// RefusingAuthServer.main [port]; RYUGCUploadUtils finds it through its server setting.
package com.garviren.tencentugcupload.auth;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class RefusingAuthServer {
    /** The path and body of the last request, as the server log shows it. */
    public static volatile String lastRequest;

    private RefusingAuthServer() {
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            lastRequest = exchange.getRequestURI().getPath() + " " + body;
            System.out.println("auth server: refused " + lastRequest);
            byte[] answer = "{\"code\":403,\"msg\":\"not authorized\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18090);
        System.out.println("auth server: refusing every request on port " + server.getAddress().getPort());
    }
}
