/*
 * Declares an empty class with no fields or methods.
 */
package com.velmerex.consumption;

public class JobSchedulerService
{
}
