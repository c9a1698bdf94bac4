/*
 * Declares an empty class with no fields or methods.
 */
package com.prilatia.brainfriend.mobile.android;

public class BfMobileAppPlugin  {
}
