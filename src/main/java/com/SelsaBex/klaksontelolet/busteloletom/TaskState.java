/*
 * The jobs go from PENDING through RUNNING to FINISHED or FAILED, and once CANCELLED their moveTo
 * refuses every later state.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

/**
 * The state of a playlist file job or a playlist expansion. CANCELLED may be set from another
 * thread; the job checks it between its steps.
 */
public enum TaskState {
    PENDING,
    RUNNING,
    FINISHED,
    FAILED,
    CANCELLED
}
