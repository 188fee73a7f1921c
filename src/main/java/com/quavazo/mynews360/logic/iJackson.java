/*
 * Generic over the result type T that each implementation builds from the parser.
 */
package com.quavazo.mynews360.logic;

import com.fasterxml.jackson.core.JsonParser;

/**
 * Builds a result from a streamed Jackson parser (see Download.streamAsJackson).
 */
public interface iJackson<T>
{
    T parseFromJackson(JsonParser parser);
}
