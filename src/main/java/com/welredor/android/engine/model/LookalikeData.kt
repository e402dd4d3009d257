package com.welredor.android.engine.model

/** The workspace's lookalike segments, handed to the query engine. */
data class LookalikeData(val lookalikes: List<String>)
