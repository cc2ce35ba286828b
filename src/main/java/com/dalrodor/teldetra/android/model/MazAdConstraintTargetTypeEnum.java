package com.dalrodor.teldetra.android.model;

/**
 * Kinds of target an ad request can be narrowed to (sent as its target). The app narrows no
 * request, so no kind is named.
 */
public enum MazAdConstraintTargetTypeEnum {
}
