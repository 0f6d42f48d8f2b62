/*
 * Declares an empty public class with no fields or methods.
 */
package com.ralbevik.NoiseReduction;

public class CircleNoiseReductionActivity {
}
