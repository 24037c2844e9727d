package com.zw.common.util;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * Stand-in for the maker's com.zw.common library, which no registry serves: messages of the
 * classpath bundle i18n/messages, in the current locale.
 */
public final class I18nUtil {

  private static final ResourceBundleMessageSource MESSAGES = new ResourceBundleMessageSource();

  static {
    MESSAGES.setBasename("i18n/messages");
    MESSAGES.setDefaultEncoding("UTF-8");
  }

  private I18nUtil() {
  }

  public static String getMessage(String code, Object... args) {
    return MESSAGES.getMessage(code, args, LocaleContextHolder.getLocale());
  }

  public static String getMessageOrDefault(String code, String defaultMessage, Object... args) {
    return MESSAGES.getMessage(code, args, defaultMessage, LocaleContextHolder.getLocale());
  }
}
