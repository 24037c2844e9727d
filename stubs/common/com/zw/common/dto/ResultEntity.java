package com.zw.common.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stand-in for the maker's com.zw.common library, which no registry serves: the common answer of
 * every API, with only the members common-security calls.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ResultEntity<T> {

  static final int SUCCESS = 200;
  static final String SUCCESS_MESSAGE = "success";

  private int code;
  private String message;
  private T data;
  private String location;

  ResultEntity() {
  }

  ResultEntity(int code, String message, T data, String location) {
    this.code = code;
    this.message = message;
    this.data = data;
    this.location = location;
  }

  public static <T> ResultEntity<T> success(T data) {
    return new ResultEntity<>(SUCCESS, SUCCESS_MESSAGE, data, null);
  }

  public static <T> ResultEntity<T> failure() {
    return failure(500, "failure", null);
  }

  public static <T> ResultEntity<T> failure(int code, String msg, String location) {
    return new ResultEntity<>(code, msg, null, location);
  }

  public boolean succeed() {
    return code == SUCCESS;
  }

  public T getData() {
    return data;
  }
}
