/*
 * Base class for the example host's tests. When the class loads, it starts a MockWebServer for
 * Feign to call as the downstream service and an auth-center process that serves a permission
 * file. It then points the Ribbon server lists of the clients auth and downstream at these two.
 * Subclasses sign tokens whose version matches that file and call the host over HTTP through
 * TestRestTemplate.
 */
package com.zw.example;

import com.fasterxml.jackson.databind.JsonNode;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import okhttp3.mockwebserver.MockWebServer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The example host run against loopback servers: the auth-center stand-in, started as the README
 * starts it, and a MockWebServer as the "downstream" service that Feign calls.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = WebEnvironment.RANDOM_PORT)
public abstract class LoopbackHost {

  /**
   * Shared by every test class; the requests it records stay queued until a test takes them.
   */
  protected static final MockWebServer DOWNSTREAM = new MockWebServer();
  /**
   * A temporary copy of the permission file, so appending codes never alters the file under stubs.
   */
  private static final Path PERMISSIONS;
  /**
   * A port found free by opening a socket on port 0 and closing it; the auth center binds to it
   * afterwards.
   */
  private static final int AUTH_PORT;
  /**
   * Replaced on each start, so the shutdown hook destroys whichever process is running last.
   */
  private static Process authCenter;

  static {
    try (ServerSocket socket = new ServerSocket(0)) {
      AUTH_PORT = socket.getLocalPort();
      PERMISSIONS = Files.createTempFile("permissions", ".txt");
      Files.copy(Paths.get("stubs/auth-center/permissions.txt"), PERMISSIONS,
          StandardCopyOption.REPLACE_EXISTING);
      DOWNSTREAM.start();
      startAuthCenter();
      // Destroys the auth center process when the JVM exits, since no test stops it for good.
      Runtime.getRuntime().addShutdownHook(new Thread(() -> authCenter.destroy()));
    } catch (Exception e) {
      // Any failure aborts class loading, so no test runs without its servers.
      throw new ExceptionInInitializerError(e);
    }
  }

  @Autowired
  protected TestRestTemplate rest;

  @DynamicPropertySource
  static void servers(DynamicPropertyRegistry registry) {
    // The suppliers are read when the context starts, after the static block has fixed both ports.
    registry.add("auth.ribbon.listOfServers", () -> "localhost:" + AUTH_PORT);
    registry.add("downstream.ribbon.listOfServers", () -> "localhost:" + DOWNSTREAM.getPort());
  }

  protected static void startAuthCenter() throws Exception {
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    // Runs AuthCenter.java as a single-file source program on the JVM running this test, passing
    // the port and the file. inheritIO sends its output to the test log.
    authCenter = new ProcessBuilder(java, "stubs/auth-center/AuthCenter.java",
        String.valueOf(AUTH_PORT), PERMISSIONS.toString()).inheritIO().start();
    // Polls the port every 100 ms until a connection succeeds. After 301 attempts, about 30
    // seconds, it rethrows the last error.
    for (int i = 0; ; i++) {
      try (Socket ignored = new Socket("127.0.0.1", AUTH_PORT)) {
        return;
      } catch (Exception e) {
        if (i == 300) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }

  protected static void stopAuthCenter() throws InterruptedException {
    authCenter.destroy();
    // Waits for the process to exit so that a later start can bind the same port.
    authCenter.waitFor();
  }

  /**
   * Adds a code at the end of the auth center's list, which gives it a new version.
   */
  protected static void addPermission(String code) throws Exception {
    // Appends UTF-8 text with a trailing newline, so readAllLines sees the code as its own last
    // line.
    Files.write(PERMISSIONS, (code + "\n").getBytes(StandardCharsets.UTF_8),
        StandardOpenOption.APPEND);
  }

  /**
   * The version that the auth center answers now.
   */
  protected static int version() throws Exception {
    // List.hashCode over the file's lines, the same value the auth center computes from the same
    // file, so tokens built here carry the version it reports.
    return Files.readAllLines(PERMISSIONS, StandardCharsets.UTF_8).hashCode();
  }

  /**
   * A token of the current version; authorities is the base64 bitmap over
   * stubs/auth-center/permissions.txt (order;, order;add, report;), high bit first.
   */
  protected static String token(String user, String authorities) throws Exception {
    // version() is read when the token is signed, so a token made before addPermission keeps the
    // old version.
    JWTClaimsSet claims = new JWTClaimsSet.Builder().claim("user_name", user)
        .claim("user_id", 1).claim("user_type", "").claim("organization_id", 7)
        .claim("version", version()).claim("authorities", authorities).build();
    SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims);
    // This key must equal example.jwt-secret, or ExampleApplication's decoder will not accept the
    // token.
    jwt.sign(new MACSigner("common-security-example-demo-secret"));
    return jwt.serialize();
  }

  /**
   * Calls the host with the token, a JSON body (or null) and header name, value pairs.
   */
  protected ResponseEntity<JsonNode> call(HttpMethod method, String path, String token,
      String body, String... headers) {
    HttpHeaders httpHeaders = new HttpHeaders();
    httpHeaders.setBearerAuth(token);
    httpHeaders.setContentType(MediaType.APPLICATION_JSON);
    // headers holds name and value pairs; an odd count throws ArrayIndexOutOfBoundsException on
    // the last name.
    for (int i = 0; i < headers.length; i += 2) {
      httpHeaders.add(headers[i], headers[i + 1]);
    }
    // TestRestTemplate does not throw on 4xx or 5xx, so tests can read both the status and the
    // error body.
    return rest.exchange(path, method, new HttpEntity<>(body, httpHeaders), JsonNode.class);
  }

  /**
   * Only the HTTP status of call, for checks that ignore the body.
   */
  protected int status(HttpMethod method, String path, String token, String body,
      String... headers) {
    return call(method, path, token, body, headers).getStatusCodeValue();
  }
}
