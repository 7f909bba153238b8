/*
 * Adds no members to BaseClientBuilder, so every behavior comes from that parent class.
 */
package com.norvoro.sodex.gms.common.api.internal;

public class ApiClientBuilder extends BaseClientBuilder {
}
