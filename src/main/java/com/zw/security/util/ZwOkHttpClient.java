/*
 * Feign Client that passes every request and its options unchanged to Feign's OkHttp client, which
 * is built around the OkHttpClient given at construction. As a result, the settings of that
 * OkHttpClient apply to Feign calls.
 */
package com.zw.security.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;

import okhttp3.OkHttpClient;

/**
 * Feign 客户端，通过给定的 OkHttpClient 发送请求
 *
 */
public class ZwOkHttpClient implements Client {

    /**
     * objectMapper
     */
    private static ObjectMapper objectMapper;

    /**
     * 实际发送请求的客户端
     */
    private final feign.okhttp.OkHttpClient delegate;

    /**
     * Wraps the given client once; every later execute reuses the same wrapper.
     */
    public ZwOkHttpClient(OkHttpClient okHttpClient) {
        this.delegate = new feign.okhttp.OkHttpClient(okHttpClient);
    }

    public static void setObjectMapper(ObjectMapper objectMapper) {
        ZwOkHttpClient.objectMapper = objectMapper;
    }

    @Override
    public Response execute(Request request, Request.Options options) throws IOException {
        // Nothing is retried or mapped here. Statuses and IOExceptions from the delegate reach
        // Feign as they are.
        return delegate.execute(request, options);
    }
}
