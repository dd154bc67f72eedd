/*
 * Holds two flags: whether to record and whether analysis fell back.
 */
package com.daltatra.edge

data class MotionGateDecision(val record: Boolean, val analysisFallback: Boolean)
