package com.zw.common.exception;

/**
 * Stand-in for the maker's com.zw.common library, which no registry serves: a known error, with
 * its code and the exception that reports it.
 */
public interface ErrorCodeMessage {

  int code();

  BusinessException build();
}
