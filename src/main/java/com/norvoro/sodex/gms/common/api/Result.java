package com.norvoro.sodex.gms.common.api;

/**
 * The outcome of an API call; Status is its own Result.
 */
public interface Result {
    Status getStatus();
}
