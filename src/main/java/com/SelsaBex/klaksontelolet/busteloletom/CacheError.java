/*
 * The values fall into three steps: loading (LOADING, then FRESH, STALE, NOT_FOUND, ERROR_LOADING
 * or CANCELLED_LOADING), expanding and saving. Each step has an in-progress value followed by its
 * outcomes.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

/**
 * A playlist manager's status, kept in its STATUS preference and sent in its broadcasts: the
 * step it is on, or how the last step ended.
 */
public enum CacheError {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
