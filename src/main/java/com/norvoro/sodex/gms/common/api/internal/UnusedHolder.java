/*
 * Empty package-private final class; it declares no fields or methods.
 */
package com.norvoro.sodex.gms.common.api.internal;

final class UnusedHolder {
}
