package com.zw.common.exception;

import com.zw.common.util.I18nUtil;

import org.springframework.http.HttpStatus;

/**
 * Stand-in for the maker's com.zw.common library, which no registry serves: the common errors,
 * their messages read under "ZwCommonException.&lt;constant&gt;".
 */
public enum ZwCommonException implements ErrorCodeMessage {
  DEFAULT_ERROR(500, HttpStatus.INTERNAL_SERVER_ERROR),
  PERMISSION_DENIED(403, HttpStatus.FORBIDDEN),
  SQL_INTEGRITY_CONSTRAINT_VIOLATION(409, HttpStatus.CONFLICT);

  private final int code;
  private final HttpStatus httpStatus;

  ZwCommonException(int code, HttpStatus httpStatus) {
    this.code = code;
    this.httpStatus = httpStatus;
  }

  @Override
  public int code() {
    return code;
  }

  @Override
  public BusinessException build() {
    String key = getDeclaringClass().getSimpleName() + "." + name();
    return new BusinessException(code, httpStatus, I18nUtil.getMessage(key));
  }
}
