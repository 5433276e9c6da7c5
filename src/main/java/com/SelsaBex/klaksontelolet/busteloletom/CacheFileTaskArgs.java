/*
 * Immutable bundle that carries the service, the uri and the file path into one CacheFileTask; the
 * path goes out again in the DELETED broadcast.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

/**
 * What CacheFileTask needs: the service, the source uri and the path of its cached file.
 */
final class CacheFileTaskArgs {

    final AudioCacheService service;

    final String uri;

    final String path;

    CacheFileTaskArgs(AudioCacheService service, String uri, String path)
    {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }
}
