/*
 * getStreamType ignores its context and always returns StreamType.STREAM, that enum's only
 * constant.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.Context;

/**
 * How the screens play remote tracks. The app plays them one way: streamed.
 */
final class PodcastPreferences {

    static StreamType getStreamType(Context context) {
        return StreamType.STREAM;
    }
}
