package com.ixdefen.common;

/**
 * The kind of stream a video view plays.
 */
public enum VideoUrlType {
    RTSP,
    RTP
}
