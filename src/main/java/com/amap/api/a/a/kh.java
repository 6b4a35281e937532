/*
 * Declares an empty final class kh with no fields or methods.
 */
package com.amap.api.a.a;

public final class kh {
}
