/*
 * Empty class with no fields or methods.
 */
package com.zalretra.antigen;

public class LiteUtil {
}
