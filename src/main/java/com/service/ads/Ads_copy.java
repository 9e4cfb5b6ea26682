/*
 * Declares the public class Ads_copy, which has no fields or methods.
 */
package com.service.ads;

public class Ads_copy {
}
