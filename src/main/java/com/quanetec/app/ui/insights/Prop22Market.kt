/*
 * Markets a set of deliveries can be judged to be in; UNKNOWN when no stored address gives a
 * state.
 */
package com.quanetec.app.ui.insights

enum class Prop22Market { CALIFORNIA, ELSEWHERE, UNKNOWN }
