/*
 * Android Handler subclass with no overrides, so every message gets the default handling.
 */
package com.norvoro.sodex.gms.common.api.internal;

import android.os.Handler;

final class EmptyHandler extends Handler {}
