/*
 * Declares an empty public class with no fields or methods.
 */
package com.ralbevik.EQ;

public class Equalizer {
}
