/*
 * Declares an empty class with no fields or methods.
 */
package com.quanomex.ihealth;

public class DataEverydayActivity {
}
