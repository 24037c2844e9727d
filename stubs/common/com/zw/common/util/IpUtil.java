package com.zw.common.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the maker's com.zw.common library, which no registry serves: the client's address.
 */
public final class IpUtil {

  private IpUtil() {
  }

  /**
   * The first X-Forwarded-For entry, else the remote address.
   */
  public static String getIpAddress(HttpServletRequest request) {
    String forwarded = request.getHeader("X-Forwarded-For");
    return StringUtils.isBlank(forwarded) ? request.getRemoteAddr()
        : forwarded.split(",")[0].trim();
  }
}
