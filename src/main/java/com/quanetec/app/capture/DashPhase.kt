package com.quanetec.app.capture

/**
 * The phase of a dash, named for what was seen on screen.
 */
enum class DashPhase {
    /** No dash on screen. */
    IDLE,

    /** A delivery is on screen. */
    DELIVERING,

    /** The dash is paused. */
    PAUSED,
    ;

    companion object {
        /**
         * One transition function, so the truth table is testable without anything Android in the
         * way. Delivering wins over paused, paused over idle; with none seen the phase stays.
         */
        fun next(current: DashPhase, delivering: Boolean, paused: Boolean, idle: Boolean): DashPhase = when {
            // Order sets the priority: with delivering and paused both true, the phase is
            // DELIVERING.
            delivering -> DELIVERING
            paused -> PAUSED
            idle -> IDLE
            else -> current
        }
    }
}
