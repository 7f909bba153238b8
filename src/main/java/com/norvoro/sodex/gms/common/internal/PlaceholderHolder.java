/*
 * Empty package-private final class with no fields or methods.
 */
package com.norvoro.sodex.gms.common.internal;

final class PlaceholderHolder {
}
