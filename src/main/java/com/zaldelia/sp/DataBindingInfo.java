/*
 * Declares an empty public class with no fields or methods.
 */
package com.zaldelia.sp;

public class DataBindingInfo {
}
