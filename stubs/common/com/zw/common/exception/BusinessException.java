package com.zw.common.exception;

import org.springframework.http.HttpStatus;

/**
 * Stand-in for the maker's com.zw.common library, which no registry serves: an expected error,
 * answered with its own status and code.
 */
public class BusinessException extends RuntimeException {

  private final int code;
  private final HttpStatus httpStatus;

  public BusinessException(int code, HttpStatus httpStatus, String message) {
    super(message);
    this.code = code;
    this.httpStatus = httpStatus;
  }

  public int getCode() {
    return code;
  }

  public HttpStatus getHttpStatus() {
    return httpStatus;
  }
}
