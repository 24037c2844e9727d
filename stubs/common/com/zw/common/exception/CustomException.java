package com.zw.common.exception;

/**
 * Stand-in for the maker's com.zw.common library, which no registry serves: a checked error.
 */
public class CustomException extends Exception {
}
