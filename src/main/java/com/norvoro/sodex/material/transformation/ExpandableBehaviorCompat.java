package com.norvoro.sodex.material.transformation;

/**
 * Declares no members of its own; all behaviour comes from its superclass.
 */
public class ExpandableBehaviorCompat extends c.h.a.c.g.e.a_2 {
}
