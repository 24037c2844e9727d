/*
 * Checks, through real HTTP calls to the example host, that controller answers come back as a
 * ResultEntity JSON object with code, message, data and location. It also checks that validation,
 * parsing, method, permission and server errors are turned into that same shape, with their codes.
 */
package com.zw.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * Answers and errors in the ResultEntity shape.
 */
class AdviceTest extends LoopbackHost {

  @Test
  void answersAreWrappedOnce() throws Exception {
    String token = token("alice", "wA==");
    assertThat(call(GET, "/orders", token, null).getBody().get("data").asText())
        .isEqualTo("orders of alice");
    // A Page return value becomes a page answer. data holds the rows, and total, pageNum and
    // pageSize come from the Page: here 5, 2 and the controller's fixed size of 2.
    JsonNode page = call(GET, "/orders/page?pageNum=2", token, null).getBody();
    assertThat(page.get("data").get(0).asText()).isEqualTo("order-2");
    assertThat(page.get("total").asLong()).isEqualTo(5);
    assertThat(page.get("pageNum").asInt()).isEqualTo(2);
    assertThat(page.get("pageSize").asInt()).isEqualTo(2);
    // A ResultEntity returned by the controller is not wrapped again, so data is the string itself
    // and not a nested object.
    assertThat(call(GET, "/probe/entity", token, null).getBody().get("data").asText())
        .isEqualTo("as is");
  }

  @Test
  void badRequestsAreAnsweredWithTheirReason() throws Exception {
    String token = token("alice", "wA==");
    // An empty name and an amount of 0 break @NotBlank and @Min(1) on Order, and the message names
    // each failing field in brackets.
    JsonNode invalid = expect(400, POST, "/orders", token, "{\"name\":\"\",\"amount\":0}");
    assertThat(invalid.get("code").asInt()).isEqualTo(400);
    assertThat(invalid.get("message").asText()).contains("[name]: ", "[amount]: ");
    // A value that cannot be read as an int gets a fixed sentence naming both the value and the
    // field.
    assertThat(expect(400, POST, "/orders", token, "{\"name\":\"pen\",\"amount\":\"abc\"}")
        .get("message").asText()).isEqualTo("Cannot parse the value [abc] of the field [amount].");
    // The missing required pageNum parameter on this unchecked endpoint also answers 400, with the
    // parameter named in the message.
    assertThat(expect(400, GET, "/orders/page", token, null).get("message").asText())
        .contains("pageNum");
    // /orders has no DELETE mapping, so the method is refused with 405, and the code mirrors the
    // status.
    assertThat(expect(405, DELETE, "/orders", token, null).get("code").asInt()).isEqualTo(405);
  }

  @Test
  void serverSideErrorsKeepTheirCodes() throws Exception {
    // bob's authorities do not grant the add operation that POST /orders asks for, so the
    // permission check refuses with 403.
    JsonNode denied = expect(403, POST, "/orders", token("bob", "gA=="),
        "{\"name\":\"pen\",\"amount\":1}");
    assertThat(denied.get("code").asInt()).isEqualTo(403);
    assertThat(denied.get("message").asText()).isEqualTo("Permission denied.");
    // the frame that threw, not the one that built the exception
    assertThat(denied.get("location").asText()).startsWith("c.z.s.c.CA:");
    // A getter that throws while the answer is written still yields a 500 in the common shape.
    assertThat(expect(500, GET, "/probe/unwritable", token("alice", ""), null).get("code").asInt())
        .isEqualTo(500);
    // The HTTP status stays 500 while the code is 409 and the message is generic; the thrown
    // exception wraps an SQL integrity violation as its cause.
    JsonNode sql = expect(500, GET, "/probe/sql", token("alice", ""), null);
    assertThat(sql.get("code").asInt()).isEqualTo(409);
    assertThat(sql.get("message").asText()).isEqualTo("System error, please try again later.");
  }

  /**
   * Asserts the HTTP status before returning the body, so a wrong status fails here and not later
   * on a missing field.
   */
  private JsonNode expect(int status, HttpMethod method, String path, String token, String body) {
    ResponseEntity<JsonNode> response = call(method, path, token, body);
    assertThat(response.getStatusCodeValue()).isEqualTo(status);
    return response.getBody();
  }
}
