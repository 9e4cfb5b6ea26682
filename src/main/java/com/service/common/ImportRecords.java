/*
 * Declares an empty public class with no fields or methods.
 */
package com.service.common;

public class ImportRecords
{
}
