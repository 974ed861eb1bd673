/*
 * Declares an empty class with no fields or methods.
 */
package com.galratra.webcom;

public class MyParser
{
}
