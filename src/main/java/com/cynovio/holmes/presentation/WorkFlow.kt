/*
 * Enumerates two named workflow variants; declaration order fixes each constant's ordinal.
 */
package com.cynovio.holmes.presentation

enum class WorkFlow {
    IREPORT, MPOWER
}
