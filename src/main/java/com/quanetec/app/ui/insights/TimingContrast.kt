package com.quanetec.app.ui.insights

/** Which way a timing comparison points: more or less. */
enum class TimingContrast { MORE, LESS }
