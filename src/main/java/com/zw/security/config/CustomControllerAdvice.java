/*
 * Turns exceptions raised by web requests into ResultEntity failure bodies that hold a status, a
 * message and a short source location. It also wraps the normal return values of com.zw controller
 * methods in a success ResultEntity. Spring picks the handler whose exception type is closest, so
 * the Throwable handler only gets what no other handler claims. Validation failures become
 * newline-joined messages through the two buildErrorMsg methods. Every location string comes from
 * defaultStackTrace or clbsStackTrace, which shorten class names through classNameConvert.
 */
package com.zw.security.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.github.pagehelper.Page;
import com.zw.common.dto.PageResultEntity;
import com.zw.common.dto.ResultEntity;
import com.zw.common.exception.BusinessException;
import com.zw.common.exception.CustomException;
import com.zw.common.exception.ErrorCodeMessage;
import com.zw.common.exception.ZwCommonException;
import com.zw.common.util.I18nUtil;

import java.lang.reflect.Field;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Path;
import javax.validation.ValidationException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.ConversionNotSupportedException;
import org.springframework.beans.TypeMismatchException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.lang.NonNull;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingPathVariableException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.async.AsyncRequestTimeoutException;
import org.springframework.web.multipart.support.MissingServletRequestPartException;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * API接口异常统一处理
 */
@RestControllerAdvice
public class CustomControllerAdvice implements ResponseBodyAdvice<Object> {
  private static final Logger log = LoggerFactory.getLogger(CustomControllerAdvice.class);

  /**
   * Package test used by supports: com.zw.order.controller matches, while com.zw.order.service and
   * packages outside com.zw do not.
   */
  private static final Pattern PATTERN_ZW = Pattern.compile("^com\\.zw\\..*controller.*$");
  /**
   * Message keys for a request value that Jackson could not convert; the specific key also
   * receives the field name.
   */
  private static final String PARAM_PARSE_ERROR_DEFAULT = "param.parse.error.default";
  private static final String PARAM_PARSE_ERROR_SPECIFIC = "param.parse.error.specific";
  private static final String DEFAULT_ERROR = "ZwCommonException.DEFAULT_ERROR";
  private static final String LOCATION_UNAVAILABLE = "Location unavailable";
  /**
   * Used only to serialize the success wrapper when the String converter writes the response.
   */
  @Autowired
  private ObjectMapper objectMapper;

  /**
   * Decides whether a field error carries a hand-written message. It reads the field named source
   * on ObjectError by reflection. If that holds a ConstraintViolation whose message template does
   * not contain constraints, the message is shown as is. If the field cannot be found or read, the
   * error takes the localized path instead.
   */
  private static boolean isNonDefaultMessageTemplate(FieldError error) {
    Object source;
    try {
      Field field = ObjectError.class.getDeclaredField("source");
      field.setAccessible(true);
      source = field.get(error);
    } catch (NoSuchFieldException | IllegalAccessException e) {
      return false;
    }
    return source instanceof ConstraintViolation &&
        !((ConstraintViolation<?>) source).getMessageTemplate().contains("constraints");
  }

  /**
   * Writes one line per field error, then one per global error. A custom message is copied as is.
   * Otherwise the field label and the error code are looked up through I18nUtil; an empty label
   * falls back to [field]: and an empty code text falls back to the default message.
   */
  private static String buildErrorMsg(BindingResult ex) {
    StringBuilder builder = new StringBuilder();
    for (FieldError error : ex.getFieldErrors()) {
      String defaultMessage = error.getDefaultMessage();
      if (isNonDefaultMessageTemplate(error)) {
        builder.append(defaultMessage).append("\n");
        continue;
      }

      // Drops the first error argument and passes the rest to the code's message, so arguments [a,
      // 5, 10] give [5, 10]; zero or one argument gives none.
      Object[] arguments = error.getArguments();
      Object[] args;
      if (null == arguments || arguments.length <= 1) {
        args = new Object[0];
      } else {
        args = new Object[arguments.length - 1];
        System.arraycopy(arguments, 1, args, 0, args.length);
      }

      String field = I18nUtil.getMessageOrDefault(error.getField(), "");
      String code = I18nUtil.getMessageOrDefault(error.getCode(), "", args);
      if (StringUtils.isEmpty(field)) {
        builder.append("[").append(error.getField()).append("]: ");
      } else {
        builder.append(field);
      }
      builder.append(StringUtils.isEmpty(code) ? defaultMessage : code).append("\n");
    }

    for (ObjectError error : ex.getGlobalErrors()) {
      builder.append(error.getDefaultMessage()).append("\n");
    }
    // Removes the final newline, so x newline y newline becomes x newline y; an empty builder
    // gives an empty string.
    return builder.length() > 1 ? builder.substring(0, builder.length() - 1) : builder.toString();
  }

  /**
   * Writes each violation as [property] followed by its message, one per line, without a final
   * newline.
   */
  private static String buildErrorMsg(ConstraintViolationException ex) {
    StringBuilder builder = new StringBuilder();
    for (ConstraintViolation<?> item : ex.getConstraintViolations()) {
      String property = "";
      Path path = item.getPropertyPath();
      if (null != path) {
        // For a path such as save.arg0.name the label is name; a null path leaves the brackets
        // empty.
        for (Path.Node n : path) { //NOSONAR 只保留最后一个字段
          property = n.getName();
        }
      }

      builder.append("[").append(property).append("]")
          .append(item.getMessage()).append("\n");
    }
    return builder.length() > 1 ? builder.substring(0, builder.length() - 1) : builder.toString();
  }

  /**
   * Wraps only when the method is declared in a package matching PATTERN_ZW, the Jackson or String
   * converter writes the body, and the return type is not already a ResultEntity, which prevents
   * double wrapping. A parameter with no method, such as a constructor's, is never wrapped.
   */
  @Override
  public boolean supports(@NonNull MethodParameter returnType,
      @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
    List<Class<? extends AbstractHttpMessageConverter<?>>> supportedConverterTypes =
        Arrays.asList(MappingJackson2HttpMessageConverter.class,
            StringHttpMessageConverter.class);
    Class<?> ignoredReturnType = ResultEntity.class;

    return Optional.ofNullable(returnType.getMethod())
        .filter(o -> PATTERN_ZW.matcher(o.getDeclaringClass().getPackage().getName()).matches())
        .isPresent()
        && supportedConverterTypes.contains(converterType)
        && !ignoredReturnType.isAssignableFrom(returnType.getParameterType());
  }

  @Override
  public Object beforeBodyWrite(Object body,
      @NonNull MethodParameter returnType,
      @NonNull MediaType selectedContentType,
      @NonNull Class<? extends HttpMessageConverter<?>> selectedConverterType,
      @NonNull ServerHttpRequest request,
      @NonNull ServerHttpResponse response) {
    // The String converter can only write a String, so the wrapper is serialized here and the
    // content type is switched to JSON; if serialization fails, the unwrapped body is returned.
    if (StringHttpMessageConverter.class.equals(selectedConverterType)) {
      response.getHeaders().setContentType(MediaType.APPLICATION_JSON);
      try {
        body = objectMapper.writeValueAsString(ResultEntity.success(body));
      } catch (JsonProcessingException e) {
        log.error("处理字符串出参异常[body={}], {}", body, e);
      }
      return body;
    }

    // A PageHelper Page becomes a paged result; any other body, null included, becomes a plain
    // success result.
    return body instanceof Page ? PageResultEntity.pageSuccess((Page<?>) body)
        : ResultEntity.success(body);
  }

  /**
   * Handling Biz exceptions.
   */
  @ExceptionHandler(BusinessException.class)
  public ResultEntity<?> handle(HttpServletResponse resp, BusinessException ex) {
    // The status comes from the exception itself, and the location is taken one frame higher
    // through clbsStackTrace.
    resp.setStatus(ex.getHttpStatus().value());

    String location = clbsStackTrace(ex);
    log.error("Business error: [{}]{}, location: {}", ex.getCode(), ex.getMessage(), location);
    return ResultEntity.failure(ex.getCode(), ex.getMessage(), location);
  }

  /**
   * Handling custom exceptions.
   */
  @ExceptionHandler(CustomException.class)
  @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
  public ResultEntity<?> handle(CustomException ex) {
    String location = defaultStackTrace(ex);
    log.error("Checked error: {}, location: {}", ex.getMessage(), location);
    return ResultEntity.failure(HttpStatus.INTERNAL_SERVER_ERROR.value(), ex.getMessage(),
        location);
  }

  /**
   * Handling Bean Validation Invalid exception.
   *
   * @param ex the method argument not valid exception
   * @return error
   */
  @ExceptionHandler(MethodArgumentNotValidException.class)
  @ResponseStatus(HttpStatus.BAD_REQUEST)
  public ResultEntity<?> handle(MethodArgumentNotValidException ex) {
    log.error("Validation error: {}", ex.getMessage());
    String msg = buildErrorMsg(ex.getBindingResult());
    return ResultEntity.failure(HttpStatus.BAD_REQUEST.value(), msg, defaultStackTrace(ex));
  }

  @ExceptionHandler(BindException.class)
  @ResponseStatus(HttpStatus.BAD_REQUEST)
  public ResultEntity<?> handle(BindException ex) {
    log.error("Validation error: {}", ex.getMessage());
    String msg = buildErrorMsg(ex.getBindingResult());
    return ResultEntity.failure(HttpStatus.INTERNAL_SERVER_ERROR.value(), msg,
        defaultStackTrace(ex));
  }

  /**
   * Handling JSR-303 Validation failed exception.
   *
   * @param ex the constraint violation exception
   * @return error
   */
  @ExceptionHandler(ConstraintViolationException.class)
  @ResponseStatus(HttpStatus.BAD_REQUEST)
  public ResultEntity<?> handle(ConstraintViolationException ex) {
    log.error("Validation error: {}", ex.getMessage());
    String msg = buildErrorMsg(ex);
    return ResultEntity.failure(HttpStatus.BAD_REQUEST.value(), msg, defaultStackTrace(ex));
  }

  /**
   * Handling Bad request exceptions.
   */
  @ExceptionHandler({
      HttpMessageNotReadableException.class,
      ValidationException.class,
      ServletRequestBindingException.class
  })
  @ResponseStatus(HttpStatus.BAD_REQUEST)
  public ResultEntity<?> handleRequestError(Exception ex) {
    String msg;
    // When Jackson could not convert a value, the message names the rejected value and, if the
    // path is known, its first field. For abc sent for a numeric field age, the specific message
    // gets abc and age. Any other cause gives the fixed text Bad request.
    if (ex.getCause() instanceof InvalidFormatException) {
      InvalidFormatException cause = (InvalidFormatException) ex.getCause();
      Object value = cause.getValue();
      msg = CollectionUtils.isNotEmpty(cause.getPath())
          ? I18nUtil.getMessage(PARAM_PARSE_ERROR_SPECIFIC, value,
          cause.getPath().get(0).getFieldName())
          : I18nUtil.getMessage(PARAM_PARSE_ERROR_DEFAULT, value);
    } else {
      msg = "Bad request.";
    }

    String location = defaultStackTrace(ex);
    log.error("Request error: {}, location: {}", ex.getMessage(), location);
    return ResultEntity.failure(HttpStatus.BAD_REQUEST.value(), msg, location);
  }

  /**
   * Handling Bad request exceptions.
   */
  @ExceptionHandler({
      IllegalArgumentException.class,
      MissingPathVariableException.class,
      MissingServletRequestPartException.class,
      MissingServletRequestParameterException.class,
      TypeMismatchException.class
  })
  @ResponseStatus(HttpStatus.BAD_REQUEST)
  public ResultEntity<?> handle(Exception ex) {
    // The exception's own message is sent back to the caller unchanged.
    String location = defaultStackTrace(ex);
    log.error("Bad request: {}, location: {}", ex.getMessage(), location);
    return ResultEntity.failure(HttpStatus.BAD_REQUEST.value(), ex.getMessage(), location);
  }

  /**
   * Handling Not Found exceptions.
   */
  @ExceptionHandler(NoHandlerFoundException.class)
  @ResponseStatus(HttpStatus.NOT_FOUND)
  public ResultEntity<?> handle(NoHandlerFoundException ex) {
    log.error("Not Found: {}", ex.getMessage());
    return ResultEntity.failure(HttpStatus.NOT_FOUND.value(), ex.getMessage(), defaultStackTrace(ex));
  }

  /**
   * Handling Method Not Allowed exceptions.
   */
  @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
  @ResponseStatus(HttpStatus.METHOD_NOT_ALLOWED)
  public ResultEntity<?> handle(HttpRequestMethodNotSupportedException ex) {
    log.error("Method Not Allowed: {}", ex.getMessage());
    return ResultEntity.failure(HttpStatus.METHOD_NOT_ALLOWED.value(), ex.getMessage(),
        defaultStackTrace(ex));
  }

  /**
   * Handling Not acceptable exceptions.
   */
  @ExceptionHandler(HttpMediaTypeNotAcceptableException.class)
  @ResponseStatus(HttpStatus.NOT_ACCEPTABLE)
  public ResultEntity<?> handle(HttpMediaTypeNotAcceptableException ex) {
    log.error("Not Acceptable: {}", ex.getMessage());
    return ResultEntity.failure(HttpStatus.NOT_ACCEPTABLE.value(), ex.getMessage(),
        defaultStackTrace(ex));
  }

  /**
   * Handling Unsupported media type exceptions.
   */
  @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
  @ResponseStatus(HttpStatus.UNSUPPORTED_MEDIA_TYPE)
  public ResultEntity<?> handle(HttpMediaTypeNotSupportedException ex) {
    log.error("Unsupported Media Type: {}", ex.getMessage());
    return ResultEntity.failure(HttpStatus.UNSUPPORTED_MEDIA_TYPE.value(), ex.getMessage(),
        defaultStackTrace(ex));
  }

  /**
   * Handling internal server exceptions.
   */
  @ExceptionHandler({
      ConversionNotSupportedException.class,
      HttpMessageNotWritableException.class
  })
  @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
  public ResultEntity<?> handle(RuntimeException ex) {
    // Logs the full stack trace, where the handlers above log only the message.
    log.error(HttpStatus.INTERNAL_SERVER_ERROR.toString(), ex);
    return ResultEntity.failure(HttpStatus.INTERNAL_SERVER_ERROR.value(), ex.getMessage(),
        defaultStackTrace(ex));
  }

  /**
   * Handling Service Unavailable exceptions.
   */
  @ExceptionHandler(AsyncRequestTimeoutException.class)
  @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
  public ResultEntity<?> handle(AsyncRequestTimeoutException ex) {
    log.error("Service Unavailable: {}", ex.getMessage());
    return ResultEntity.failure(HttpStatus.SERVICE_UNAVAILABLE.value(), ex.getMessage(),
        defaultStackTrace(ex));
  }

  /**
   * Handling unexpected server exceptions.
   *
   * @param ex the exception
   * @return the exception response context
   */
  @ExceptionHandler(Throwable.class)
  @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
  public ResultEntity<?> handle(Throwable ex) {
    // Logs the full trace; the body's message is the localized generic error text, never the
    // exception's own message.
    log.error("Unexpected error", ex);
    return extractDetails(ex);
  }

  /**
   * Walks the cause chain and stops at its end, at a throwable already seen (so a cyclic chain
   * cannot loop forever), or at the first throwable that checkKnownErr recognizes. For a
   * RuntimeException caused by a SQLIntegrityConstraintViolationException, the second step matches
   * and that code is used; with no match the code is 500. The location always comes from the outer
   * exception.
   */
  private static ResultEntity<?> extractDetails(Throwable ex) {
    List<Throwable> list = new ArrayList<>();
    ErrorCodeMessage codeMsg = null;

    Throwable err = ex;
    while (null != err && !list.contains(err)
        && null == (codeMsg = checkKnownErr(err))) { // NOSONAR
      list.add(err);
      err = err.getCause();
    }

    int code = null == codeMsg ? HttpStatus.INTERNAL_SERVER_ERROR.value() : codeMsg.code();
    return ResultEntity.failure(code, I18nUtil.getMessage(DEFAULT_ERROR), defaultStackTrace(ex));
  }

  /**
   * Only SQL integrity constraint violations map to their own error code; every other throwable
   * gives null.
   */
  private static ErrorCodeMessage checkKnownErr(Throwable err) {
    if (err instanceof SQLIntegrityConstraintViolationException) {
      return ZwCommonException.SQL_INTEGRITY_CONSTRAINT_VIOLATION;
    }
    return null;
  }

  public static String defaultStackTrace(Throwable ex) {
    try {
      if (ex == null) {
        return LOCATION_UNAVAILABLE;
      }
      StackTraceElement stack = ex.getStackTrace()[0];
      if (stack == null) {
        return LOCATION_UNAVAILABLE;
      }
      return classNameConvert(stack.getClassName()) + ":" + stack.getLineNumber();
    } catch (Exception e) {
      return LOCATION_UNAVAILABLE;
    }
  }

  /**
   * Like defaultStackTrace, but reads the frame at index 1, the caller of the top frame. A null
   * throwable or a trace with fewer than two frames throws inside the try and gives Location
   * unavailable.
   */
  public static String clbsStackTrace(Throwable ex) {
    try {
      StackTraceElement stack = ex.getStackTrace()[1];
      if (stack == null) {
        return LOCATION_UNAVAILABLE;
      }
      return classNameConvert(stack.getClassName()) + ":" + stack.getLineNumber();
    } catch (Exception e) {
      return LOCATION_UNAVAILABLE;
    }
  }

  /**
   * Abbreviates a class name: first letter of each package segment, then the
   * upper-case letters of the simple class name.
   *
   * @param fullClassName fully qualified class name
   * @return abbreviated class name
   */
  private static String classNameConvert(String fullClassName) {
    StringBuilder builder = new StringBuilder();
    // Index just past the last dot, so the package keeps its trailing dot. A name with no dot
    // gives 0 and an empty package; its single empty segment makes the append below throw, and
    // both callers catch that.
    int classNameIndex = fullClassName.lastIndexOf(".") + 1;
    String packageName = fullClassName.substring(0, classNameIndex);
    String[] packageNameArr = packageName.split("\\.");
    for (String pn : packageNameArr) {
      // Keeps the first letter of each package segment, so com.zw.security.config becomes c.z.s.c.
      // followed by the class letters.
      builder.append(pn, 0, 1).append(".");
    }

    String className = fullClassName.substring(classNameIndex);
    // Keeps only ASCII upper-case letters: ControllerAop gives CA, so the result is c.z.s.c.CA,
    // and a nested name such as Outer$Inner gives OI.
    for (char classNameChar : className.toCharArray()) {
      if (classNameChar >= 'A' && classNameChar <= 'Z') {
        builder.append(classNameChar);
      }
    }

    return builder.toString();
  }

}
