package com.aliyun.migration.workflow.migration.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;

public class BwmHttpClientUtil {

    /**
     * GETs the url with the given headers (null for none) and writes the body to the file. A failed
     * request or an answer other than 2xx throws, and the file is not kept.
     */
    public static void downloadFile(String url, Map<String, String> headers, File file) {
        // A malformed url throws IllegalArgumentException here, before any request is sent.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).GET();
        if (headers != null) {
            headers.forEach(request::header);
        }
        try {
            // A new client is built on each call. NORMAL follows redirects, except from https to
            // http.
            HttpResponse<byte[]> response = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build()
                .send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            // Any status outside 200 to 299 fails. For example, 404 / 100 gives 4.
            if (response.statusCode() / 100 != 2) {
                throw new IOException("下载失败，HTTP " + response.statusCode() + "：" + url);
            }
            // The file is written only after a 2xx answer, with the whole body in memory. Its
            // parent folder must already exist.
            Files.write(file.toPath(), response.body());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets callers still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("下载被中断：" + url, e);
        }
    }
}
